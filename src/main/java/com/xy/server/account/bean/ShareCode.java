package com.xy.server.account.bean;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A gift code redeemed by a user. The user id field is named userdid, the property name that
 * ShareCodeDAO's HQL uses; its accessors are getUserid/setUserid as ShareCodeService calls them.
 */
@Entity
@Table(name = "tbl_sharecode")
public class ShareCode {

	@Id
	@Column(name = "code")
	private String code;

	/**
	 * An int column, not a Date; the value is stored as given.
	 */
	@Column(name = "createtime", nullable = false)
	private int createtime;

	@Column(name = "userid", nullable = false)
	private int userdid;

	@Column(name = "ptid")
	private String ptid;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getCreatetime() {
		return createtime;
	}

	public void setCreatetime(int createtime) {
		this.createtime = createtime;
	}

	public int getUserid() {
		return userdid;
	}

	public void setUserid(int userid) {
		this.userdid = userid;
	}

	public String getPtid() {
		return ptid;
	}

	public void setPtid(String ptid) {
		this.ptid = ptid;
	}
}
