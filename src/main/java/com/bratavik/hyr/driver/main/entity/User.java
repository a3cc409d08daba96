/*
 * Driver profile read from the login response; apart from team_orgname, which has the only setter,
 * every field is read-only here. Dictionary ids, measurements and city lists stay raw strings, so
 * callers resolve or parse them themselves.
 */
package com.bratavik.hyr.driver.main.entity;

// 登录返回的用户信息（Gson），缓存在 pref key_user_json
public class User {
    private String id; // 用户 id（app_key）
    private String token; // 签名密钥
    private String orgcode; // 司机机构号
    private String phone;
    private String realname;
    private String carnum; // 车牌号
    private String id_card;
    private String length; // 车长字典 id
    private String carriagetype; // 车厢类型字典 id
    private String weight;
    private String volume;
    private String truck_owner;
    private String truck_owner_phone;
    private String oftencity; // 常跑城市 id，逗号分隔
    private String infortrunk;
    private String team_orgname; // 所属车队
    /**
     * Stays null unless the response contains an organ object, so check it before calling getSign.
     */
    private Org organ;

    public String getOrgcode() {
        return orgcode;
    }

    public String getPhone() {
        return phone;
    }

    public String getRealname() {
        return realname;
    }

    public String getCarnum() {
        return carnum;
    }

    public String getId_card() {
        return id_card;
    }

    public String getLength() {
        return length;
    }

    public String getCarriagetype() {
        return carriagetype;
    }

    public String getWeight() {
        return weight;
    }

    public String getVolume() {
        return volume;
    }

    public String getTruck_owner() {
        return truck_owner;
    }

    public String getTruck_owner_phone() {
        return truck_owner_phone;
    }

    public String getOftencity() {
        return oftencity;
    }

    public String getInfortrunk() {
        return infortrunk;
    }

    public String getTeam_orgname() {
        return team_orgname;
    }

    /**
     * The only in-place change this class supports; the object still has to be written back to the
     * cached JSON for the change to persist.
     */
    public void setTeam_orgname(String team_orgname) {
        this.team_orgname = team_orgname;
    }

    public Org getOrgan() {
        return organ;
    }
}
