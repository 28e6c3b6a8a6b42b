/*
 * Hibernate entity for tbl_platfromaccount, holding a unique name and a stored password.
 * getPasswordDec passes the stored value through PasswordCipher.decrypt, so it returns the clear
 * form.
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
 * A platform account (sic "Platfrom"), found by name; the password is kept through PasswordCipher.
 */
@Entity
@Table(name = "tbl_platfromaccount")
public class PlatfromAccount {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private int id;

	/**
	 * Unique, so inserting a second account with the same name fails on the constraint.
	 */
	@Column(name = "name", nullable = false, unique = true)
	private String name;

	@Column(name = "password")
	private String password;

	@Column(name = "createtime")
	private Date createTime;

	public PlatfromAccount() {
	}

	/**
	 * The password is stored exactly as passed; getPasswordDec later decrypts it, so the caller
	 * passes a value that PasswordCipher.decrypt accepts.
	 */
	public PlatfromAccount(String name, String password) {
		this.name = name;
		this.password = password;
		this.createTime = new Date();
	}

	public int getId() { return id; }
	public String getPasswordDec() { return PasswordCipher.decrypt(password); }
}
