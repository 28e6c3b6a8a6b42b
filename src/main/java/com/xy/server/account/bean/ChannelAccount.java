/*
 * Hibernate entity for tbl_channelaccount, one row per account and channel. The caller builds the
 * string key, and the constructor stamps the creation time.
 */
package com.xy.server.account.bean;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The first login of an account through a channel; the id is channel + "_" + account id.
 */
@Entity
@Table(name = "tbl_channelaccount")
public class ChannelAccount {

	/**
	 * The caller supplies this key; saving a second row with the same id breaks the primary key.
	 */
	@Id
	@Column(name = "id")
	private String id;

	@Column(name = "accountid", nullable = false)
	private int accountId;

	@Column(name = "name")
	private String name;

	@Column(name = "channel")
	private String channel;

	@Column(name = "ip")
	private String ip;

	@Column(name = "createtime")
	private Date createTime;

	public ChannelAccount() {
	}

	/**
	 * createTime is taken from the server clock at construction, not at insert.
	 */
	public ChannelAccount(String id, int accountId, String name, String channel, String ip) {
		this.id = id;
		this.accountId = accountId;
		this.name = name;
		this.channel = channel;
		this.ip = ip;
		this.createTime = new Date();
	}
}
