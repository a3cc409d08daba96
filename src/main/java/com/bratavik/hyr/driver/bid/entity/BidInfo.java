/*
 * Holds one bid record as plain mutable properties: the bidder's organisation and contact, the
 * quoted price and time, and the vehicle used. Each getter returns its field as last set, with no
 * parsing, checks or defaults beyond null.
 */
package com.bratavik.hyr.driver.bid.entity;

/**
 * 
 * @description：司机竞标信息实体
 */

public class BidInfo {
	private String orgname;

	private String company_type; // 公司类型

	private String company_type_name; // 公司类型

	/**
	 * Kept as text, like price and dealtime, so whatever form the caller stores comes back
	 * unchanged, and nothing here checks that it is a valid flag.
	 */
	private String isWinBid;

	private String price;// 价格

	private String phone; // 联系手机号码

	private String user_type; // 用户类型

	private String dealtime; // 竞价时间

	private String carnum; // 车牌号

	/**
	 * The type code and its display name are set separately, and nothing keeps the pair in step.
	 */
	private String carriagetype;

	private String carriagetype_name;

	/**
	 * Stored as a string here and in Exchange, unlike that class's numeric volume and weight.
	 */
	private String length;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUser_type() {
		return user_type;
	}

	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDealtime() {
		return dealtime;
	}

	public void setDealtime(String dealtime) {
		this.dealtime = dealtime;
	}

	public String getCarnum() {
		return carnum;
	}

	public void setCarnum(String carnum) {
		this.carnum = carnum;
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

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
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

	public String getIsWinBid() {
		return isWinBid;
	}

	/**
	 * Accepts any string, null included, and stores it as given.
	 */
	public void setIsWinBid(String isWinBid) {
		this.isWinBid = isWinBid;
	}
	
	
}
