/*
 * JPA entity for one row of tbl_accountrolechannel: a role with its account id, channel, game
 * version, server id and an exist flag, exposed through plain getters and setters.
 */
package com.xy.server.account.bean;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "tbl_accountrolechannel")
public class AccountRoleChannel implements Serializable{

	/**
	 * roleid is the primary key, so there is one row per role.
	 */
	@Id
	@Column(name = "roleid")
	private int roleId;
	
	@Column(name = "accountid", nullable = false)
	private int accountId;
	
	@Column(name = "channel", nullable = false)
	private String channel;
	
	@Column(name = "gameversion", nullable = false)
	private String gameVersion;
	
	@Column(name = "serverid", nullable = false)
	private int serverId;
	
	/**
	 * New instances start at 1 unless the flag is set otherwise; the column rejects null.
	 */
	@Column(name = "exist", nullable = false)
	private byte exist = 1;

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getGameVersion() {
		return gameVersion;
	}

	public void setGameVersion(String gameVersion) {
		this.gameVersion = gameVersion;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public byte getExist() {
		return exist;
	}

	public void setExist(byte exist) {
		this.exist = exist;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}
	
	
}
