/*
 * Lists, inserts and updates AccountRoleChannel rows through the inherited Hibernate session.
 * Lookups keep only rows flagged exist = 1 for one game version and account id.
 */
package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.AccountRoleChannel;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

public class AccountRoleChannelDAO extends GenericHibernateDAO<AccountRoleChannel, Integer>  {


	/**
	 * Rows whose exist flag is anything other than 1 are filtered out in the query, so callers of
	 * getAccountRoleChannelByCGA never see them.
	 */
	private static final String GETACCOUNTBYCGGVA_ID ="from AccountRoleChannel a where a.gameVersion=:gameVersion and a.accountId=:accountId and a.exist = 1";
	@SuppressWarnings("rawtypes")
	public List<AccountRoleChannel> getAccountRoleChannelByCGA(String gameVersion, int accId){
		
		Query query = getSession().createQuery(GETACCOUNTBYCGGVA_ID);
		query.setString("gameVersion", gameVersion);
		query.setInteger("accountId", accId);
		
		List l = query.list();
		// The result is always non-null and is empty when nothing matches.
		List<AccountRoleChannel> ret = new ArrayList<AccountRoleChannel>();
		for(int i = 0;l != null && i < l.size();i++){
			ret.add((AccountRoleChannel)l.get(i));
		}
		return ret;
	}
	
	public void create(AccountRoleChannel accountRoleChannel){
		getSession().save(accountRoleChannel);
	}
	
	public void update(AccountRoleChannel accountRoleChannel){
		getSession().update(accountRoleChannel);
	}
}
