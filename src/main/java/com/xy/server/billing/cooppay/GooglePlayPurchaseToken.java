/*
 * Hibernate entity for tbl_googleplay_purchasetoken. It stores one order's purchase token with a
 * generated id and a creation time set by the caller. It has only setters, so the code here only
 * writes it.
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
 * The purchase token of a charged Google Play order.
 */
@Entity
@Table(name = "tbl_googleplay_purchasetoken")
public class GooglePlayPurchaseToken implements Serializable {

	/**
	 * Assigned by the database identity column on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private int id;

	@Column(name = "orderid")
	private String orderID;

	/**
	 * Tokens up to 1024 characters fit; the column is sized explicitly rather than left at the
	 * default length.
	 */
	@Column(name = "purchasetoken", length = 1024)
	private String purchaseToken;

	@Column(name = "createtime")
	private Date createTime;

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
