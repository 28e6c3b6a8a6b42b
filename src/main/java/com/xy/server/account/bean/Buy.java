/*
 * Hibernate entity for tbl_buy, one row per purchase. BillingIfServlet's logBuy command fills it
 * from request parameters and passes it to AccountService.saveBuy. Apart from getPlayerName, it
 * exposes only setters, so the code here only writes it. The detail column goes through
 * BalanceDetailType as text.
 */
package com.xy.server.account.bean;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * One purchase paid from a balance; detail holds the charges the price was taken from.
 */
@Entity
@Table(name = "tbl_buy")
public class Buy {

	/**
	 * Assigned by the database identity column on insert; it stays 0 until then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private int id;

	@Column(name = "accountid", nullable = false)
	private int accountId;

	/**
	 * Backquotes make Hibernate quote the name, because PARTITION is a reserved word in some SQL
	 * dialects such as MySQL.
	 */
	@Column(name = "`partition`")
	private String partition;

	@Column(name = "price", nullable = false)
	private int price;

	@Column(name = "playerid", nullable = false)
	private int playerId;

	@Column(name = "playername")
	private String playerName;

	@Column(name = "playerlevel", nullable = false)
	private int playerLevel;

	@Column(name = "itemid", nullable = false)
	private int itemId;

	@Column(name = "itemname")
	private String itemname;

	/**
	 * The extrainfo column is held in the field spelled exraInfo, with the setter setExraInfo.
	 */
	@Column(name = "extrainfo")
	private String exraInfo;

	/**
	 * logBuy sets this to the server's current time, not to a time sent by the caller.
	 */
	@Column(name = "buytime")
	private Date buyTime;

	@Column(name = "itemcount", nullable = false)
	private int itemCount;

	/**
	 * Stored as double, but logBuy parses the money parameter as an integer, so values from that
	 * path are whole numbers.
	 */
	@Column(name = "money", nullable = false)
	private double money;

	/**
	 * logBuy never sets detail, so that path leaves it null and BalanceDetailType writes SQL NULL.
	 */
	@Type(type = "com.xy.server.account.bean.BalanceDetailType")
	@Column(name = "detail")
	private BalanceDetail detail;

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public void setPartition(String partition) {
		this.partition = partition;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setPlayerId(int playerId) {
		this.playerId = playerId;
	}

	public String getPlayerName() {
		return playerName;
	}

	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}

	public void setPlayerLevel(int playerLevel) {
		this.playerLevel = playerLevel;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public void setItemname(String itemname) {
		this.itemname = itemname;
	}

	public void setExraInfo(String exraInfo) {
		this.exraInfo = exraInfo;
	}

	public void setBuyTime(Date buyTime) {
		this.buyTime = buyTime;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public void setMoney(double money) {
		this.money = money;
	}

	public void setDetail(BalanceDetail detail) {
		this.detail = detail;
	}
}
