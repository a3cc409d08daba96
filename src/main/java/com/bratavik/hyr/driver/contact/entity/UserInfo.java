/*
 * Holds a user or organization record from the hyr_user table, the same table OwnTruck maps, keyed
 * here by orgcode. Values arrive one at a time through the setters, all at once through the
 * 22-argument constructor, or by copying another instance with setUserInfo. Most fields are
 * strings, including flags and counts, so callers convert them; checkstatus is an int and the two
 * truck-show flags are bytes. No method validates or converts any value.
 */
package com.bratavik.hyr.driver.contact.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.framework.swordfish.db.annotation.Transient;

import java.io.Serializable;

@Table(name = "hyr_user")
public class UserInfo
        implements Serializable {
    /**
     * orgcode is the key column; setUserInfo overwrites it along with the other copied fields, so
     * copying from another user changes which record this object stands for.
     */
    @Id(column = "orgcode")
    @NoAutoIncrement
    private String orgcode;
    private String orgname;
    private String phone;
    private String id_card;
    private String id_card_status;
    private String sign;
    private String is_favourite;
    private String type;
    private String status;
    private String message;
    private String company_type;
    private String company_type_name;
    private String city;
    private String city_name;
    private String activetime;
    private String about;
    @Transient
    private int checkstatus;
    private String is_push;
    private String teamTotal;
    private String unreadmsgnum;
    private String allTotal;
    private String isauth;
    /**
     * Stored as bytes, unlike the string flags above; the constructor never sets these two, so
     * after it they are 0 until set or copied.
     */
    private byte is_teamtruckshow;
    private byte is_alltruckshow;

    /**
     * Leaves every String field null, and checkstatus and the two byte flags at 0.
     */
    public UserInfo() {
    }


    /**
     * Assigns 22 fields in declaration order, skipping the two byte flags; arguments are stored as
     * given with no null or format check, so passing null for orgcode yields an object without a
     * key.
     */
    public UserInfo(String orgcode, String orgname, String phone, String id_card, String id_card_status,
                    String sign, String is_favourite, String type, String status, String message,
                    String company_type, String company_type_name, String city, String city_name,
                    String activetime, String about, int checkstatus, String is_push, String teamTotal,
                    String unreadmsgnum, String allTotal, String isauth) {
        this.orgcode = orgcode;
        this.orgname = orgname;
        this.phone = phone;
        this.id_card = id_card;
        this.id_card_status = id_card_status;
        this.sign = sign;
        this.is_favourite = is_favourite;
        this.type = type;
        this.status = status;
        this.message = message;
        this.company_type = company_type;
        this.company_type_name = company_type_name;
        this.city = city;
        this.city_name = city_name;
        this.activetime = activetime;
        this.about = about;
        this.checkstatus = checkstatus;
        this.is_push = is_push;
        this.teamTotal = teamTotal;
        this.unreadmsgnum = unreadmsgnum;
        this.allTotal = allTotal;
        this.isauth = isauth;
    }

    /**
     * 设置 <code>userInfo</code> 的值
     *
     * @param userInfo
     */
    public void setUserInfo(UserInfo userInfo) {

        // Copies 23 of the 24 fields from userInfo into this object, leaving checkstatus
        // unchanged; a null argument throws NullPointerException at this first getter, before
        // anything is assigned. Passing this object itself leaves it as it was.
        this.orgcode = userInfo.getOrgcode();
        this.orgname = userInfo.getOrgname();
        this.phone = userInfo.getPhone();
        this.id_card = userInfo.getId_card();
        this.id_card_status = userInfo.getId_card_status();
        this.sign = userInfo.getSign();
        this.is_favourite = userInfo.getIs_favourite();
        this.type = userInfo.getType();
        this.status = userInfo.getStatus();
        this.message = userInfo.getMessage();
        this.company_type = userInfo.getCompany_type();
        this.company_type_name = userInfo.getCompany_type_name();
        this.city = userInfo.getCity();
        this.city_name = userInfo.getCity_name();
        this.activetime = userInfo.getActivetime();
        this.about = userInfo.getAbout();
        this.is_push = userInfo.getIs_push();
        this.teamTotal = userInfo.getTeamTotal();
        this.unreadmsgnum = userInfo.getUnreadmsgnum();
        this.allTotal = userInfo.getAllTotal();
        this.isauth = userInfo.getIsauth();
        // The byte flags are copied here although the constructor cannot set them, so this method
        // takes them over from another instance in one call.
        this.is_teamtruckshow = userInfo.getIs_teamtruckshow();
        this.is_alltruckshow = userInfo.getIs_alltruckshow();
    }

    public String getOrgcode() {
        return orgcode;
    }

    public void setOrgcode(String orgcode) {
        this.orgcode = orgcode;
    }

    public String getOrgname() {
        return orgname;
    }

    public void setOrgname(String orgname) {
        this.orgname = orgname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getId_card() {
        return id_card;
    }

    public void setId_card(String id_card) {
        this.id_card = id_card;
    }

    public String getId_card_status() {
        return id_card_status;
    }

    public void setId_card_status(String id_card_status) {
        this.id_card_status = id_card_status;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getIs_favourite() {
        return is_favourite;
    }

    public void setIs_favourite(String is_favourite) {
        this.is_favourite = is_favourite;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCompany_type() {
        return company_type;
    }

    public void setCompany_type(String company_type) {
        this.company_type = company_type;
    }

    public String getCompany_type_name() {
        return company_type_name;
    }

    public void setCompany_type_name(String company_type_name) {
        this.company_type_name = company_type_name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public String getActivetime() {
        return activetime;
    }

    public void setActivetime(String activetime) {
        this.activetime = activetime;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    /**
     * Returns whatever was set through the constructor or setCheckstatus, since neither
     * setUserInfo nor the table mapping of the other fields touches it.
     */
    public int getCheckstatus() {
        return checkstatus;
    }

    public void setCheckstatus(int checkstatus) {
        this.checkstatus = checkstatus;
    }

    public String getIs_push() {
        return is_push;
    }

    public void setIs_push(String is_push) {
        this.is_push = is_push;
    }

    public String getTeamTotal() {
        return teamTotal;
    }

    public void setTeamTotal(String teamTotal) {
        this.teamTotal = teamTotal;
    }

    /**
     * teamTotal, unreadmsgnum and allTotal hold counts as strings; a caller wanting the number
     * must parse "3" into 3 and handle null or non-numeric text itself.
     */
    public String getUnreadmsgnum() {
        return unreadmsgnum;
    }

    public void setUnreadmsgnum(String unreadmsgnum) {
        this.unreadmsgnum = unreadmsgnum;
    }

    public String getAllTotal() {
        return allTotal;
    }

    public void setAllTotal(String allTotal) {
        this.allTotal = allTotal;
    }

    public String getIsauth() {
        return isauth;
    }

    public void setIsauth(String isauth) {
        this.isauth = isauth;
    }

    /**
     * Returns the raw byte with no mapping to boolean, so the caller decides how a value such as 0
     * or 1 is read.
     */
    public byte getIs_teamtruckshow() {
        return is_teamtruckshow;
    }

    public void setIs_teamtruckshow(byte is_teamtruckshow) {
        this.is_teamtruckshow = is_teamtruckshow;
    }

    /**
     * Same as the team flag: the value is only ever set by setIs_alltruckshow or setUserInfo, and
     * is 0 otherwise.
     */
    public byte getIs_alltruckshow() {
        return is_alltruckshow;
    }

    public void setIs_alltruckshow(byte is_alltruckshow) {
        this.is_alltruckshow = is_alltruckshow;
    }



}
