/*
 * Maps one row of tbl_account through JPA annotations: each field is a column, the database's
 * identity column fills in the id on insert, and the embedded Balance is stored as the abalance
 * and bbalance columns of the same row. Callers fill the plain fields through setters. The
 * password field holds the cipher form, and getPasswordDec turns it back into plain text on each
 * call.
 */
package com.xy.server.account.bean;

import com.xy.net.util.PasswordCipher;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An account. The password is kept through PasswordCipher; status 0 is normal, any other value
 * bans the account until banTime (null: no end). balance mirrors the default partition's balance.
 */
@Entity
@Table(name = "tbl_account")
public class Account implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * There is no setter, so a new object keeps 0 here until the persistence provider writes the
	 * generated key after the insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private int id;

	/**
	 * The database rejects a row without a name and a second account with the same name.
	 */
	@Column(name = "name", nullable = false, unique = true)
	private String name;

	@Column(name = "password")
	private String password;

	@Column(name = "createtime")
	private Date createTime;

	/**
	 * A primitive int that cannot be null, so a newly built account starts at 0, the normal state.
	 */
	@Column(name = "status", nullable = false)
	private int status;

	@Column(name = "bantime")
	private Date banTime;

	@Column(name = "banreason")
	private String banReason;

	@Column(name = "phone")
	private String phone;

	@Column(name = "channel")
	private String channel;

	@Column(name = "creategamecode")
	private String createGameCode;

	@Column(name = "version")
	private String version;

	@Column(name = "versionpatch")
	private String versionPatch;

	@Column(name = "model")
	private String model;

	/**
	 * Starts at 0/0, so a new account has a balance without calling setBalance, and its two parts
	 * go into the same row as the account.
	 */
	@Embedded
	private Balance balance = new Balance();

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Decrypts the stored value on every call and caches nothing, so setPassword has to be given
	 * the cipher form that this method reverses.
	 */
	public String getPasswordDec() {
		return PasswordCipher.decrypt(getPassword());
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getBanTime() {
		return banTime;
	}

	public void setBanTime(Date banTime) {
		this.banTime = banTime;
	}

	public String getBanReason() {
		return banReason;
	}

	public void setBanReason(String banReason) {
		this.banReason = banReason;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getCreateGameCode() {
		return createGameCode;
	}

	public void setCreateGameCode(String createGameCode) {
		this.createGameCode = createGameCode;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersionPatch() {
		return versionPatch;
	}

	public void setVersionPatch(String versionPatch) {
		this.versionPatch = versionPatch;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public Balance getBalance() {
		return balance;
	}

	public void setBalance(Balance balance) {
		this.balance = balance;
	}
}
