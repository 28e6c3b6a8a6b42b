/*
 * Fetches GVChannelAccount rows by string id and saves or updates them through the inherited
 * Hibernate session. A lookup returns null when no row matches and throws if several do.
 */
package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.GVChannelAccount;

import org.hibernate.Query;

public class GVChannelAccountDAO extends GenericHibernateDAO<GVChannelAccount, Integer> {
	
	private static final String GETACCOUNTBYID ="from GVChannelAccount a where a.id=:id";
	
	public GVChannelAccount getGVChannelAccountById(String id){
		Query query = getSession().createQuery(GETACCOUNTBYID);
		query.setString("id", id);
		return (GVChannelAccount)query.uniqueResult();
	}
	
	public void create(GVChannelAccount gvChannelAccount){
		getSession().save(gvChannelAccount);
	}
	
	public void update(GVChannelAccount gvChannelAccount){
		getSession().update(gvChannelAccount);
	}

}
