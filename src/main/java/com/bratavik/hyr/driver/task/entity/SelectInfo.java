/*
 * One option on a selection screen that can travel in a Bundle or Intent either as Parcelable or
 * as Serializable. Only status has a setter; index, id and name are fixed at construction.
 */
package com.bratavik.hyr.driver.task.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

// 选择页的一个选项
public class SelectInfo implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    private int index; // 在选项列表中的位置
    private String id;
    private String name;
    private int status; // 1 选中，0 未选

    public SelectInfo(int index, String id, String name, int status) {
        this.index = index;
        this.id = id;
        this.name = name;
        this.status = status;
    }

    public int getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is int, string, string, int; createFromParcel reads in that same order,
        // so changing one side means changing the other.
        dest.writeInt(index);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(status);
    }

    public static final Creator<SelectInfo> CREATOR = new Creator<SelectInfo>() {
        @Override
        public SelectInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads run as index, id, name,
            // status.
            return new SelectInfo(in.readInt(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public SelectInfo[] newArray(int size) {
            return new SelectInfo[size];
        }
    };
}
