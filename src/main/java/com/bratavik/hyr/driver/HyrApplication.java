/*
 * Application entry point that, at start, copies a bundled database into app storage and publishes
 * itself through a static field. It then turns on text saving, installs the crash handler and
 * starts first-run data syncs. The current user is held in memory, with saved preferences as the
 * fallback.
 */
package com.bratavik.hyr.driver;

import android.app.Application;

import com.bratavik.hyr.driver.common.crash.HyrCrashHandler;
import com.bratavik.hyr.driver.common.utils.CitySyncHelper;
import com.bratavik.hyr.driver.common.utils.DictSyncHelper;
import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.bratavik.hyr.driver.common.utils.SaveTxtUtils;
import com.bratavik.hyr.driver.main.entity.User;
import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class HyrApplication extends Application {
	public static HyrApplication hyrApplication;

	public  static  boolean isCooperating=true;

	private User user;

	@Override
	public void onCreate() {
		super.onCreate();
		//复制数据库文件
		copyDatabaseToMobileMemory();
		hyrApplication = this;
		SaveTxtUtils.save=true;
		HyrCrashHandler.getInstance().init(this);

		syncData();
	}
	private void copyDatabaseToMobileMemory() {
		String DATABASES_DIR="/data/data/com.bratavik.hyr.manager/databases";
		String DATABASE_NAME="hyr2.0_sys";
		File dir = new File(DATABASES_DIR);
		if (!dir.exists()) {
			try {
				dir.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		File file = new File(dir, DATABASE_NAME);
		// The copy happens only when the file is absent, so an existing database is never
		// overwritten on later launches.
		if (!file.exists()) {
			try {
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();

				InputStream inputStream = this.getBaseContext().getResources()
						.openRawResource(R.raw.hyr2);

				// The whole raw resource is read into one buffer sized by available() and written
				// out in a single call.
				int length = inputStream.available();

				byte[] buffer = new byte[length];
				new DataInputStream(inputStream).readFully(buffer);
				inputStream.close();
				FileOutputStream fout = new FileOutputStream(file);
				fout.write(buffer);
				fout.close();
			} catch (Exception e) {
				e.printStackTrace();
				// 没复制完整就删掉，下次启动再复制
				file.delete();
			}
		}
	}

	public static HyrApplication getApplication() {
		return hyrApplication;
	}

	public void setUser(User user){
		this.user=user;
	}

	/**
	 * Prefers a user set through setUser. Otherwise it parses the JSON saved under key_user_json
	 * on every call without caching it, and returns null when parsing throws.
	 */
	public User getCurrentUser(){
		User user = null;
               if(this.user==null){
				String userJson = PrefUtils.getStringPreference(this,
						"hyr_driver", "key_user_json", "");

				try {
					user = new Gson().fromJson(userJson,
							User.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				user=this.user;
			}
		return user;
	}

	/**
	 * 程序启动时同步数据，这里主要同步字典表和城市数据
	 */
	private void syncData() {
		// A stored value below zero, including the -1 default for an absent key, starts the
		// dictionary sync. The city sync is checked the same way, independently.
		int sync = PrefUtils.getIntPreference(this, "hyr_driver", "key_sys_dict_sync", -1);
		if (sync < 0) {
			DictSyncHelper.syncDictList(this);
		}

		sync = PrefUtils.getIntPreference(this, "hyr_driver", "key_sys_city_sync", -1);
		if (sync < 0) {
			CitySyncHelper.syncCityDict(this);
		}

	}
}
