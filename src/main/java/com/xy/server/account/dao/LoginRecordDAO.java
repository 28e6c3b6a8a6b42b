/*
 * Writes one LoginRecord per login, stamped with the current time. It does so only after enableLog
 * has been called, and until then addRecord does nothing.
 */
package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.LoginInfo;
import com.xy.server.account.bean.LoginRecord;

import java.util.Date;

public class LoginRecordDAO extends GenericHibernateDAO<LoginInfo, Integer> {
	
	/**
	 * The flag is static, so one switch covers every caller in the JVM, and no method turns it off
	 * again.
	 */
	private static boolean enabled = false;
	public static void enableLog(){
		enabled = true;
	}
	
	public static void addRecord(int accountID, String accountName, String partition){
		if(!enabled){
			return;
		}
		LoginRecord lr = new LoginRecord();
		lr.setAccountId(accountID);
		lr.setAccountName(accountName);
		lr.setLoginTime(new Date());
		lr.setPartition(partition);
		
		new LoginRecordDAO().getSession().save(lr);
	}
}
