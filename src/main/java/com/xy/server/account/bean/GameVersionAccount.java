/*
 * Hibernate entity for tbl_gameversionaccount, one row per account and game version. The caller
 * builds the key, and the constructor stamps createTime with the server clock.
 */
package com.xy.server.account.bean;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The first login of an account with a game version; the id is game version + "_" + account id.
 */
@Entity
@Table(name = "tbl_gameversionaccount")
public class GameVersionAccount {

	/**
	 * Caller-built string key; a duplicate id breaks the primary key on insert.
	 */
	@Id
	@Column(name = "id")
	private String id;

	@Column(name = "accountid", nullable = false)
	private int accountId;

	@Column(name = "name")
	private String name;

	@Column(name = "gameversion")
	private String gameVersion;

	@Column(name = "ip")
	private String ip;

	@Column(name = "createtime")
	private Date createTime;

	public GameVersionAccount() {
	}

	/**
	 * createTime is the moment of construction, not of the database insert.
	 */
	public GameVersionAccount(String id, int accountId, String name, String gameVersion, String ip) {
		this.id = id;
		this.accountId = accountId;
		this.name = name;
		this.gameVersion = gameVersion;
		this.ip = ip;
		this.createTime = new Date();
	}
}
