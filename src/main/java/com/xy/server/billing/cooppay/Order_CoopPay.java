/*
 * Maps one row of tbl_order_cooppay to a Hibernate entity, with one field per column. Because @Id
 * sits on a field, Hibernate reads and writes the fields directly. Columns without a getter, such
 * as partner, userName or status, are still loaded and saved, and the accessors serve only Java
 * callers.
 */
package com.xy.server.billing.cooppay;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An order of a payment partner (Ali, WX, ITUNES, GOOGLE, or a direct-charge channel):
 * status 0 when created, 1 once charged.
 */
@Entity
@Table(name = "tbl_order_cooppay")
public class Order_CoopPay implements Serializable {

	/**
	 * The database assigns the key on insert as an identity column, so a new order holds 0 here
	 * until Hibernate saves it and writes the generated value back.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private int id;

	@Column(name = "partner")
	private String partner;

	@Column(name = "orderid")
	private String orderID;

	@Column(name = "accountid")
	private int accountID;

	@Column(name = "username")
	private String userName;

	@Column(name = "createtime")
	private Date createTime;

	@Column(name = "notifytime")
	private Date notifyTime;

	/**
	 * Kept as a plain int with no range check, so any value a caller sets is stored unchanged.
	 */
	@Column(name = "status")
	private int status;

	@Column(name = "money")
	private int money;

	@Column(name = "imoney")
	private int imoney;

	@Column(name = "gamecode")
	private int gameCode;

	@Column(name = "feeid")
	private int feeID;

	@Column(name = "currency")
	private String currency;

	/**
	 * The backticks make Hibernate quote the column name in the SQL it generates, so the name is
	 * taken as an identifier rather than a keyword, while the Java field stays partition.
	 */
	@Column(name = "`partition`")
	private String partition;

	@Column(name = "channel")
	private String channel;

	@Column(name = "clientid")
	private String clientID;

	@Column(name = "model")
	private String model;

	@Column(name = "appid")
	private String appID;

	@Column(name = "productid")
	private String productID;

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public int getAccountID() {
		return accountID;
	}

	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setNotifyTime(Date notifyTime) {
		this.notifyTime = notifyTime;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public int getImoney() {
		return imoney;
	}

	public void setImoney(int imoney) {
		this.imoney = imoney;
	}

	public int getGameCode() {
		return gameCode;
	}

	public void setGameCode(int gameCode) {
		this.gameCode = gameCode;
	}

	public void setFeeID(int feeID) {
		this.feeID = feeID;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getPartition() {
		return partition;
	}

	public void setPartition(String partition) {
		this.partition = partition;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}
}
