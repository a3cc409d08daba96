/*
 * Describes one shipment offered for bidding: load time, route by city code and name, required
 * vehicle, goods, the bidding countdown, contacts, creator and flags on the current bid. Its state
 * is only these private fields, each read and written through a getter and a setter with no logic,
 * so values pass through exactly as set. The framework Table annotation ties the class to the
 * hyr_exchange table name. Numeric fields default to zero and object fields to null until set.
 */
package com.bratavik.hyr.driver.bid.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 标的物实体
 */
@Table(name = "hyr_exchange")
public class Exchange {
	/**
	 * A text identifier with nothing here to generate it, so it stays null until a caller sets it.
	 */
	private String id;

	private String orgname; 

	private String company_type; 

	private String company_type_name;

	/**
	 * Held as a string like createtime, so no date format is enforced or parsed.
	 */
	private String loadtime;

	/**
	 * The code and fromcity_name are independent fields, and setting one leaves the other
	 * unchanged, so callers must update both to keep them matching; the same holds for the other
	 * code and name pairs below.
	 */
	private String fromcity; // ,320100

	private String fromcity_name; // 装货城市名称 ,南京市

	private String fromarea; // 装货区域

	private String tocity; // 卸货城市 ,320200

	private String tocity_name; // 卸货城市名称 ,无锡市

	private String toarea; // 卸货区域

	private String length; // 清单长度单位 ,2

	/**
	 * A byte flag, whereas isWinBid, isCanWinBid and isCanSendTask are strings, so flags in this
	 * class are read in two different ways; an unset byte reads as 0.
	 */
	private byte ismulti; // 是否多点经营 ,0

	private String carriagetype; // 车辆类型 ,2

	private String carriagetype_name; // 车辆名称 ,面包车

	private String subcarriagetype; // 车长类型

	private String subcarriagetype_name; // 车长类型名称 ,9.6米

	/**
	 * Primitive floats cannot be null, so an absent volume or weight reads as 0.0 and looks the
	 * same as a real zero; float also holds decimals only approximately, so 0.1 is not stored
	 * exactly.
	 */
	private float volume; // 货物体积

	private float weight; // 货物重量 ,0

	private String goodstype; // 货物类型 ,11

	private String goodstype_name; // 货物种类 ,机械

	private byte isreceipt; 

	/**
	 * An unset value reads as 0, so a record that was never filled in cannot be told apart from
	 * one whose countdown is exactly zero.
	 */
	private int seconds; // 离投标结束时间还有多少秒，-表示投标已结束

	private int remaining_seconds; // 投标结束状态下，该clearance结束后下一个clearance离开始时间还有多少秒。这样可以是竞价进入下一轮或者后续这个线路的所有物流都不再竞价了。

	private String contact;

	private String phone;

	private String tel;

	/**
	 * Status and type are bare ints with no constants or checks in this class, so any int,
	 * negative included, is stored.
	 */
	private int status; 
	
	private int type; 

	/**
	 * A float, while BidInfo keeps its price as a string, so comparing the two needs a parse; an
	 * unset value reads as 0.0.
	 */
	private float last_price; // 当前上次报价

	/**
	 * Any int is accepted, including negatives, and an unset count reads as 0.
	 */
	private int operatin_count; // 车源继续报价次数（总次数-该订单已报价次数）

	private String remark; // 备注,双方均可编辑

	private String createtime; // 创建时间

	private String createuser; 

	private String createuser_name;

	/**
	 * A text flag that is null until set; this class does not define what its values mean.
	 */
	private String isWinBid; // 竞标是否成功

	private String transittime; // 运输时效
	
	private String isCanWinBid; //是否允许车主竞标 （0没有参与竞标;1参与竞标)
	
	private String isCanSendTask; //是否允许车主发起任务  （0不允许 ; 1允许;)

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrgname() {
		return orgname;
	}

	public void setOrgname(String orgname) {
		this.orgname = orgname;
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

	public String getLoadtime() {
		return loadtime;
	}

	public void setLoadtime(String loadtime) {
		this.loadtime = loadtime;
	}

	public String getFromcity() {
		return fromcity;
	}

	public void setFromcity(String fromcity) {
		this.fromcity = fromcity;
	}

	public String getFromcity_name() {
		return fromcity_name;
	}

	public void setFromcity_name(String fromcity_name) {
		this.fromcity_name = fromcity_name;
	}

	public String getFromarea() {
		return fromarea;
	}

	public void setFromarea(String fromarea) {
		this.fromarea = fromarea;
	}

	public String getTocity() {
		return tocity;
	}

	public void setTocity(String tocity) {
		this.tocity = tocity;
	}

	public String getTocity_name() {
		return tocity_name;
	}

	public void setTocity_name(String tocity_name) {
		this.tocity_name = tocity_name;
	}

	public String getToarea() {
		return toarea;
	}

	public void setToarea(String toarea) {
		this.toarea = toarea;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public byte getIsmulti() {
		return ismulti;
	}

	public void setIsmulti(byte ismulti) {
		this.ismulti = ismulti;
	}

	public String getCarriagetype() {
		return carriagetype;
	}

	public void setCarriagetype(String carriagetype) {
		this.carriagetype = carriagetype;
	}

	public String getCarriagetype_name() {
		return carriagetype_name;
	}

	public void setCarriagetype_name(String carriagetype_name) {
		this.carriagetype_name = carriagetype_name;
	}

	public String getSubcarriagetype() {
		return subcarriagetype;
	}

	public void setSubcarriagetype(String subcarriagetype) {
		this.subcarriagetype = subcarriagetype;
	}

	public String getSubcarriagetype_name() {
		return subcarriagetype_name;
	}

	public void setSubcarriagetype_name(String subcarriagetype_name) {
		this.subcarriagetype_name = subcarriagetype_name;
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public String getGoodstype() {
		return goodstype;
	}

	public void setGoodstype(String goodstype) {
		this.goodstype = goodstype;
	}

	public String getGoodstype_name() {
		return goodstype_name;
	}

	public void setGoodstype_name(String goodstype_name) {
		this.goodstype_name = goodstype_name;
	}

	public byte getIsreceipt() {
		return isreceipt;
	}

	public void setIsreceipt(byte isreceipt) {
		this.isreceipt = isreceipt;
	}

	public int getSeconds() {
		return seconds;
	}

	/**
	 * Stores the value as given with no clamping, so callers decide how negative or zero counts
	 * are handled.
	 */
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public int getRemaining_seconds() {
		return remaining_seconds;
	}

	public void setRemaining_seconds(int remaining_seconds) {
		this.remaining_seconds = remaining_seconds;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public float getLast_price() {
		return last_price;
	}

	public void setLast_price(float last_price) {
		this.last_price = last_price;
	}

	public int getOperatin_count() {
		return operatin_count;
	}

	public void setOperatin_count(int operatin_count) {
		this.operatin_count = operatin_count;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getCreateuser() {
		return createuser;
	}

	public void setCreateuser(String createuser) {
		this.createuser = createuser;
	}

	public String getCreateuser_name() {
		return createuser_name;
	}

	public void setCreateuser_name(String createuser_name) {
		this.createuser_name = createuser_name;
	}

	public String getIsWinBid() {
		return isWinBid;
	}

	public void setIsWinBid(String isWinBid) {
		this.isWinBid = isWinBid;
	}

	public String getTransittime() {
		return transittime;
	}

	public void setTransittime(String transittime) {
		this.transittime = transittime;
	}
	
	public String getIsCanWinBid() {
		return isCanWinBid;
	}

	/**
	 * Accepts any string, null included; the values listed in the field comment are not enforced.
	 */
	public void setIsCanWinBid(String isCanWinBid) {
		this.isCanWinBid = isCanWinBid;
	}

	public String getIsCanSendTask() {
		return isCanSendTask;
	}

	/**
	 * Likewise accepts any string, so values other than the two in the field comment are stored
	 * unchanged.
	 */
	public void setIsCanSendTask(String isCanSendTask) {
		this.isCanSendTask = isCanSendTask;
	}
	
}
