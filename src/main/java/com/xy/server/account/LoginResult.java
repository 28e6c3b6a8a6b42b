/*
 * Immutable holder bundling an account entity, its login info, partition balance and last login
 * time returned by a login. The phone is copied from the entity at construction, so later changes
 * to the entity's phone are not reflected and a null entity makes the constructor throw.
 */
package com.xy.server.account;

import com.xy.server.account.bean.LoginInfo;
import com.xy.server.account.bean.PartitionBalance;

import java.util.Date;

public class LoginResult {

	private AccountEntity ae;
	
	private LoginInfo info;
	
	private PartitionBalance partitionBalance;
	
	private Date lastLoginTime;
	
	private String phone;
	
	public LoginResult(AccountEntity ae, LoginInfo info, PartitionBalance partitionBalance, Date lastLoginTime){
		this.ae = ae;
		this.info = info;
		this.partitionBalance = partitionBalance;
		this.lastLoginTime = lastLoginTime;
		this.phone = ae.getPhone();
	}

	public AccountEntity getAccountEntity(){
		return ae;
	}
	
	public LoginInfo getLoginInfo(){
		return info;
	}

	public PartitionBalance getPartitionBalance(){
		return partitionBalance;
	}
	
	public Date getLastLoginTime(){
		return lastLoginTime;
	}
	public String getPhone()
	{
		return this.phone;
	}
}
