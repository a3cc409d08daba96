/*
 * Parcelable, serializable city entity stored by the ORM, linked to its province through a foreign
 * key. Identity rests on the id string alone, and the parcel writes fields in the same order the
 * constructor takes them.
 */
package com.bratavik.hyr.driver.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavik.framework.swordfish.db.annotation.Foreign;
import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

import java.io.Serializable;

// 市（系统库），所属省存在列 pid
@Table(name = "hyr_city")
public class City implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @NoAutoIncrement
    private String id;
    private String type; // CitySyncHelper.CITY_TYPE_*
    private String name;
    private String xnum; // 排序

    /**
     * Stored as the province id in column pid; DbUtils.load turns that value back into a Province
     * with findById.
     */
    @Foreign(column = "pid", foreign = "id")
    public Province province;

    /**
     * DbUtils.load instantiates entities through this declared no-arg constructor.
     */
    public City() {
    }

    public City(String id, String type, String name, String xnum, Province province) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.xnum = xnum;
        this.province = province;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // A city with a null id equals nothing, not even itself, and hashes to 0.
        return o instanceof City && id != null && id.equals(((City) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(xnum);
        // CREATOR must keep reading in the order id, type, name, xnum, province to match these
        // writes.
        dest.writeParcelable(province, flags);
    }

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel in) {
            return new City(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readParcelable(Province.class.getClassLoader()));
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
}
