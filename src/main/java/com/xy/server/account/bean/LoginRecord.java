/*
 * Hibernate entity for tbl_loginrecord, an append-only log. Each login adds a new row with a
 * database-generated id, the account, its name, the partition and the time. It has only setters.
 */
package com.xy.server.account.bean;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One row per login, written by LoginRecordDAO.addRecord.
 */
@Entity
@Table(name = "tbl_loginrecord")
public class LoginRecord {

	/**
	 * Generated by the database identity column, so rows are never updated by key here.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private int id;

	@Column(name = "accountid", nullable = false)
	private int accountId;

	@Column(name = "accountname")
	private String accountName;

	@Column(name = "logintime")
	private Date loginTime;

	/**
	 * Quoted with backquotes because PARTITION is reserved in some SQL dialects.
	 */
	@Column(name = "`partition`")
	private String partition;

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	public void setPartition(String partition) {
		this.partition = partition;
	}
}
