/*
 * Hibernate entity for tbl_wxsharecode, linking one gift code to a WeChat openid.
 */
package com.xy.server.account.bean;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A gift code handed to a WeChat user (openid).
 */
@Entity
@Table(name = "tbl_wxsharecode")
public class WxShareCode {

	/**
	 * The code itself is the key, so each code has at most one row.
	 */
	@Id
	@Column(name = "code")
	private String code;

	@Column(name = "openid")
	private String openid;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}
}
