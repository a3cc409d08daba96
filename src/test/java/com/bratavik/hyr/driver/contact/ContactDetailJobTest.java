/*
 * Opens ContactDetailActivity for one organisation code and checks the profile fields once the
 * detail has loaded. It then toggles message shielding three times through the 更多 popup and checks
 * that the menu label follows the server and the order of is_push values sent. Finally it opens
 * OwnTrucksActivity from the truck-count view and reads its length and type tables. Small helpers
 * read a TextView, drive the popup, collect is_push values and flatten table rows.
 */
package com.bratavik.hyr.driver.contact;

import static com.bratavik.hyr.driver.contact.ContactListJobTest.await;
import static com.bratavik.hyr.driver.contact.ContactListJobTest.count;
import static com.bratavik.hyr.driver.contact.ContactListJobTest.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bratavik.hyr.driver.JobSupport;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.contact.ui.ContactDetailActivity;
import com.bratavik.hyr.driver.contact.ui.OwnTrucksActivity;
import com.bratavik.hyr.stub.ApiServer;
import com.bratavik.hyr.stub.StubApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** 人脉详情：资料、屏蔽/取消屏蔽消息、自有车辆分布 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class ContactDetailJobTest {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the 更多 menu and returns its only item after checking its label. */
    static void menu(Activity a, String item) throws InterruptedException {
        a.findViewById(R.id.iv_more).performClick();
        // The popup is reached as the latest popup window the application shows. Exactly one item
        // is asserted, so a menu with extra or missing entries fails here.
        ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_pop_menu);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(item, lv.getAdapter().getItem(0));
        // The item is clicked by position 0 with no row view.
        lv.performItemClick(null, 0, 0);
    }

    /** is_push values the server received, in order. */
    static List<String> pushes() {
        List<String> l = new ArrayList<>();
        for (ApiServer.Call c : StubApplication.api.calls())
            if (c.method().endsWith("relationPushStatus")) l.add(c.data().get("is_push").getAsString());
        return l;
    }

    static List<String> rows(TableLayout t) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < t.getChildCount(); i++) {
            ViewGroup r = (ViewGroup) t.getChildAt(i);
            // Child 0 of each row is skipped; children 1 and 2 are joined with a space, for
            // example "9.6米 2".
            l.add(((TextView) r.getChildAt(1)).getText() + " " + ((TextView) r.getChildAt(2)).getText());
        }
        return l;
    }

    @Test
    public void detailShieldAndOwnTrucks() throws Exception {
        JobSupport.signIn();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ContactDetailActivity.class)
                .putExtra("orgcode", "ORG1005").putExtra("source", "101");
        Activity detail = Robolectric.buildActivity(ContactDetailActivity.class, in).setup().get();
        // The detail loads asynchronously, so this waits for the name before the other fields are
        // read directly.
        await("北京捷达车队", () -> text(detail, R.id.tv_plate));
        assertEquals("车多线广", text(detail, R.id.tv_sign));
        assertEquals("自有车辆四台", text(detail, R.id.tv_about));
        assertEquals("3 辆", text(detail, R.id.tv_own_truck_owner));
        assertEquals("4 辆", text(detail, R.id.tv_own_truck_all));

        // 屏蔽后重新取详情，菜单按服务端的 is_push 变成“取消屏蔽”；再点回到“屏蔽消息”
        menu(detail, "屏蔽消息");
        // Two relationShow calls means the initial load plus the re-fetch after shielding. The
        // dialog being gone means that fetch has finished, so the menu is rebuilt before it is
        // opened again.
        waitFor(() -> count("relationShow") == 2 && !ShadowDialog.getLatestDialog().isShowing());
        menu(detail, "取消屏蔽");
        waitFor(() -> count("relationShow") == 3 && !ShadowDialog.getLatestDialog().isShowing());
        menu(detail, "屏蔽消息");
        // Shield sends is_push "0" and unshield sends "1", so three toggles give 0, 1, 0.
        await(asList("0", "1", "0"), ContactDetailJobTest::pushes);

        detail.findViewById(R.id.own_truck_number).performClick();
        // The truck screen is built from the intent the detail started when the count was clicked.
        Activity trucks = Robolectric.buildActivity(OwnTrucksActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        TableLayout length = trucks.findViewById(R.id.tblayout_length), type = trucks.findViewById(R.id.tblayout_type);
        await(asList("9.6米 2", "13米 1"), () -> rows(length));
        // The type table is read once the length table has filled, without a separate wait.
        assertEquals(asList("厢式 2", "高栏 1"), rows(type));
    }
}
