/*
 * Reads and writes Account rows through the inherited Hibernate session. It can fetch a whole
 * account by id, fetch only id and password by name, save or update an account, and list the names
 * of accounts created in a time window.
 */
package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.Account;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;

public class AccountDAO extends GenericHibernateDAO<Account, Integer> {
	
	private static final String GETACCOUNTBYID ="from Account a where a.id=:id";
	
	public Account getAccountById(int id){
		
		Query query = getSession().createQuery(GETACCOUNTBYID);
		query.setInteger("id", id);
		
		Account account = (Account)query.uniqueResult();
		
		return account;
	}
	//查用户信息
	private static final String GETACCOUNTINFOBYNAME = "select a.id, a.password from Account a where a.name=:name";
	public Object[] getAccountInfoByName(String name){
		
		Query query = getSession().createQuery(GETACCOUNTINFOBYNAME);
		query.setString("name", name);
		
		// A two-column projection comes back as an Object[] of {id, password}, or null when no
		// account has this name.
		Object[] account = (Object[])query.uniqueResult();
		
		return account;
	}
	
	public void create(Account account){
		getSession().save(account);
	}
	
	public void update(Account account){
		getSession().update(account);
	}
	
	public List<String> getNewAccounts(Date from, Date to){

		// The window is half-open, so an account created exactly at to falls into the next window,
		// not this one.
		String sql = "select a.name from Account a where a.createTime >= :from and a.createTime < :to";
		Query query = getSession().createQuery(sql);
		query.setTimestamp("from", from);
		query.setTimestamp("to", to);
		List l = query.list();
		List<String> ret = new ArrayList<String>();
		for(int i = 0;l != null && i < l.size();i++){
			ret.add((String)l.get(i));
		}
		return ret;
	}
	
	
}
