/*
 * Looks up, inserts and updates AccountAlias rows through the Hibernate session supplied by
 * GenericHibernateDAO. Lookups go either by alias name, expecting at most one match, or by owning
 * account id, returning every alias of that account.
 */
package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.AccountAlias;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

public class AccountAliasDAO extends GenericHibernateDAO<AccountAlias, Integer> {
	

	private static final String GETBYNAME = "from AccountAlias a where a.name=:name";
	public AccountAlias getAccountAliasByName(String name){
		
		
		Query  query = getSession().createQuery(GETBYNAME);
		
		
		query.setParameter("name", name);
		
		// uniqueResult gives null when no alias has this name and throws if more than one row
		// matches.
		return (AccountAlias)query.uniqueResult();
	}
	
	private static final String GETBYACCOUNTID = "from AccountAlias a where a.accountID = :id";
	public List<AccountAlias> queryAccountAlias(int accountID){
		
		
		Query  query = getSession().createQuery(GETBYACCOUNTID);
		
		query.setParameter("id", accountID);
		List l = query.list();

		// Copying into a fresh typed list means callers always get a non-null list, which is empty
		// when the account has no aliases.
		List<AccountAlias> ret = new ArrayList<AccountAlias>();
		if(l != null){
			ret.addAll(l);
		}
		return ret;
	}
	
	public void create(AccountAlias account){
		getSession().save(account);
	}
	
	public void update(AccountAlias account){
		getSession().update(account);
	}
	
}
