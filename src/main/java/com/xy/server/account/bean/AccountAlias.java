/*
 * Maps one row of tbl_accountalias through JPA annotations. accountID holds the id of the Account
 * this alias leads to, and the database's identity column fills in the alias's own id on insert.
 */
package com.xy.server.account.bean;

import com.xy.net.util.PasswordCipher;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A second name that leads to an account (a phone number, or "type:name" of a third-party login).
 * The password is kept through PasswordCipher.
 */
@Entity
@Table(name = "tbl_accountalias")
public class AccountAlias {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private int id;

	@Column(name = "name", nullable = false, unique = true)
	private String name;

	@Column(name = "password")
	private String password;

	@Column(name = "accountid", nullable = false)
	private int accountID;

	@Column(name = "nickname")
	private String nickName;

	@Column(name = "createtime")
	private Date createTime;

	/**
	 * JPA uses this constructor to build the object when it loads a row, and it leaves every field
	 * empty.
	 */
	public AccountAlias() {
	}

	/**
	 * Sets createTime to the current moment, and password should already be in the cipher form
	 * that getPasswordDec decrypts.
	 */
	public AccountAlias(String name, String password, int accountID, String nickName) {
		this.name = name;
		this.password = password;
		this.accountID = accountID;
		this.nickName = nickName;
		this.createTime = new Date();
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public String getPasswordDec() {
		return PasswordCipher.decrypt(password);
	}

	public int getAccountID() {
		return accountID;
	}

	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
