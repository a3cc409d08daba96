/*
 * Transport task stored in table hyr_task under the server id. Field names follow the JSON keys,
 * while some accessors use camel case, such as getStatusCode for status_code and getTransitTime
 * for transittime. Setters exist only for status, load and finish times, lateness, updater fields
 * and photo count; all other fields are read-only here.
 */
package com.bratavik.hyr.driver.task.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;
import com.google.gson.annotations.SerializedName;

// 任务（用户库；taskList / taskShow 的 JSON）
@Table(name = "hyr_task")
public class Task {

    @Id
    @NoAutoIncrement
    private String id;
    /**
     * A missing value stays at the int default 0, which this scheme counts as in transit.
     */
    private int status_code; // 0/1 在途，10 已提货，2 司机完成，3 手工结束
    private String fromcity; // 城市 id
    private String tocity;
    private String fromcityname;
    private String tocityname;
    private String fromaddress;
    private String toaddress;
    private String createtime; // yyyy-MM-dd HH:mm:ss
    private String truckloadtime;
    private String finishtime;
    /**
     * Also 0 when absent, which can't be told apart from not late.
     */
    private int latertime; // 晚到秒数
    /**
     * Accepts either JSON key; if both appear, Gson keeps the one it reads last.
     */
    @SerializedName(value = "transittime", alternate = {"transitTime"})
    private String transittime; // 运输时效（小时）
    private int photos; // 图片数
    private String truckid;
    private String carnum;
    private String carrier;
    private String shipper;
    private String phone;
    private String remark;
    private String exchange_id;
    private String updateuser;
    private String updateusername;

    public String getId() {
        return id;
    }

    public int getStatusCode() {
        return status_code;
    }

    /**
     * Changes only this object; writing it to the table or notifying an ITaskItemListener is up to
     * the caller.
     */
    public void setStatusCode(int status_code) {
        this.status_code = status_code;
    }

    public String getCreatetime() {
        return createtime;
    }

    public String getFinishtime() {
        return finishtime;
    }

    public void setFinishtime(String finishtime) {
        this.finishtime = finishtime;
    }

    public String getTruckloadtime() {
        return truckloadtime;
    }

    public void setTruckloadtime(String truckloadtime) {
        this.truckloadtime = truckloadtime;
    }

    public int getLatertime() {
        return latertime;
    }

    public void setLatertime(int latertime) {
        this.latertime = latertime;
    }

    public void setUpdateuser(String updateuser) {
        this.updateuser = updateuser;
    }

    public String getUpdateusername() {
        return updateusername;
    }

    public void setUpdateusername(String updateusername) {
        this.updateusername = updateusername;
    }

    public int getPhotos() {
        return photos;
    }

    public void setPhotos(int photos) {
        this.photos = photos;
    }

    public String getPhone() {
        return phone;
    }

    public String getExchange_id() {
        return exchange_id;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getShipper() {
        return shipper;
    }

    public String getCarnum() {
        return carnum;
    }

    public String getFromcityname() {
        return fromcityname;
    }

    public String getTocityname() {
        return tocityname;
    }

    public String getFromaddress() {
        return fromaddress;
    }

    public String getToaddress() {
        return toaddress;
    }

    /**
     * Hours as the raw string, null if absent; parse it before doing arithmetic.
     */
    public String getTransitTime() {
        return transittime;
    }

    public String getRemark() {
        return remark;
    }

    public String getTruckid() {
        return truckid;
    }
}
