/*
 * Parcelable, serializable province entity stored by the ORM, which City references by its id.
 * Equality and hash use only the id, and the parcel carries all five fields in a fixed order.
 */
package com.bratavik.hyr.driver.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

import java.io.Serializable;

// 省（系统库）
@Table(name = "hyr_province")
public class Province implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @NoAutoIncrement
    private String id;
    private String areacode; // 大区
    private String name;
    private String abbreviation;
    private String xnum; // 排序

    public Province() {
    }

    /**
     * Sets only three fields; abbreviation and xnum come from the setters, or are assigned
     * directly when the object is read back from a parcel.
     */
    public Province(String id, String areacode, String name) {
        this.id = id;
        this.areacode = areacode;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setXnum(String xnum) {
        this.xnum = xnum;
    }

    @Override
    public boolean equals(Object o) {
        // A null id never compares equal, so two provinces that both lack an id differ even when
        // their other fields match.
        return o instanceof Province && id != null && id.equals(((Province) o).id);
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
        // CREATOR reads back in exactly this order: three strings into the constructor, then
        // abbreviation and xnum.
        dest.writeString(id);
        dest.writeString(areacode);
        dest.writeString(name);
        dest.writeString(abbreviation);
        dest.writeString(xnum);
    }

    public static final Creator<Province> CREATOR = new Creator<Province>() {
        @Override
        public Province createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three readString calls take id,
            // areacode and name in that order.
            Province p = new Province(in.readString(), in.readString(), in.readString());
            p.abbreviation = in.readString();
            p.xnum = in.readString();
            return p;
        }

        @Override
        public Province[] newArray(int size) {
            return new Province[size];
        }
    };
}
