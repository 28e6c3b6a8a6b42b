/*
 * Hibernate entity for tbl_fee and a Serializable value. BillingIfServlet sends a Fee to the
 * billing server through Const.objectToString (Java serialization in Base64). A new Fee starts
 * uncharged with createTime set. finish marks it charged and stamps finishTime.
 */
package com.xy.server.account.bean;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A charge order: amount goes into a balance of the account's partition when the fee is charged.
 */
@Entity
@Table(name = "tbl_fee")
public class Fee implements Serializable {
	/**
	 * Fixed so that a Fee serialized by one build can still be read by another while the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until Hibernate inserts the row through the identity column.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private int id;

	@Column(name = "accountid", nullable = false)
	private int accountId;

	@Column(name = "amount", nullable = false)
	private int amount;

	@Column(name = "channel")
	private String channel;

	@Column(name = "`partition`")
	private String partition;

	@Column(name = "money", nullable = false)
	private int money;

	@Column(name = "currency")
	private String currency;

	@Column(name = "channelcode")
	private String channelCode;

	@Column(name = "roleid")
	private String roleId;

	@Column(name = "name")
	private String name;

	@Column(name = "lv")
	private String lv;

	@Column(name = "job")
	private String job;

	@Column(name = "gameversion")
	private String gameVersion;

	/**
	 * false from construction until finish runs; a primitive, so it is never null.
	 */
	@Column(name = "charged", nullable = false)
	private boolean charged;

	@Column(name = "createtime")
	private Date createTime;

	@Column(name = "finishtime")
	private Date finishTime;

	public Fee() {
	}

	/**
	 * Leaves charged false and finishTime null; id comes from the database.
	 */
	public Fee(int accountId, int amount, String channel, String partition, int money, String currency,
			String channelCode, String roleId, String name, String lv, String job, String gameVersion) {
		this.accountId = accountId;
		this.amount = amount;
		this.channel = channel;
		this.partition = partition;
		this.money = money;
		this.currency = currency;
		this.channelCode = channelCode;
		this.roleId = roleId;
		this.name = name;
		this.lv = lv;
		this.job = job;
		this.gameVersion = gameVersion;
		this.createTime = new Date();
	}

	/**
	 * Marks the fee charged now.
	 */
	public void finish() {
		// No guard against a fee that is already charged: a second call keeps charged true and
		// overwrites finishTime.
		charged = true;
		finishTime = new Date();
	}

	public int getId() {
		return id;
	}

	public int getAccountId() {
		return accountId;
	}

	public int getAmount() {
		return amount;
	}

	public String getChannel() {
		return channel;
	}

	public String getPartition() {
		return partition;
	}

	public int getMoney() {
		return money;
	}

	public String getCurrency() {
		return currency;
	}

	public boolean isCharged() {
		return charged;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public Date getFinishTime() {
		return finishTime;
	}
}
