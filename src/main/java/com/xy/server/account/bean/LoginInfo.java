package com.xy.server.account.bean;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The latest login of an account (id = account id): the source (game server) it came through,
 * its partition and time; serviceId is null after the logout from that source.
 */
@Entity
@Table(name = "tbl_logininfo")
public class LoginInfo {

	/**
	 * Not generated: the id is the account id passed to LoginInfo(int), so an account has at most
	 * one row.
	 */
	@Id
	@Column(name = "id")
	private int id;

	@Column(name = "serviceid")
	private String serviceId;

	@Column(name = "`partition`")
	private String partition;

	@Column(name = "logintime")
	private Date loginTime;

	public LoginInfo() {
	}

	/**
	 * Only the key is set; serviceId, partition and loginTime stay null until their setters run.
	 */
	public LoginInfo(int id) {
		this.id = id;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setPartition(String partition) {
		this.partition = partition;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}
}
