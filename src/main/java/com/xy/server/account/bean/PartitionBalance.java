/*
 * JPA entity for tbl_partition: a balance row keyed by an id plus a partition name. It embeds
 * Balance fields and stores creation and last-payment times. Its BalanceDetail is stored in the
 * detail column through a custom Hibernate type.
 */
package com.xy.server.account.bean;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "tbl_partition")
public class PartitionBalance implements Serializable {

	public static final String DEFAULT_PARTITION = "";
	
	/**
	 * Composite key, so the same id can have one row per partition.
	 */
	@EmbeddedId
	private PartitionBalanceKey key;
	
	@Embedded
	private Balance balance;
	
	@Column(name = "createtime")
	private Date createTime;
	
	@Column(name = "lastpaytime")
	private Date lastPayTime;

	/**
	 * The named class maps the BalanceDetail object to and from the single detail column.
	 */
	@Type(type = "com.xy.server.account.bean.BalanceDetailType")
	@Column(name = "detail")
	private BalanceDetail detail; 
	
	public PartitionBalanceKey getKey() {
		return key;
	}

	public void setKey(PartitionBalanceKey key) {
		this.key = key;
	}

	public Balance getBalance() {
		return balance;
	}

	public void setBalance(Balance balance) {
		this.balance = balance;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getLastPayTime() {
		return lastPayTime;
	}

	public void setLastPayTime(Date lastPayTime) {
		this.lastPayTime = lastPayTime;
	}

	public BalanceDetail getDetail() {
		return detail;
	}

	public void setDetail(BalanceDetail detail) {
		this.detail = detail;
	}
	
}
