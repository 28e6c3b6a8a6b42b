/*
 * Fetches ChannelAccount rows by their string id, returning null when none matches, and saves or
 * updates them through the inherited Hibernate session.
 */
package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.ChannelAccount;

import org.hibernate.Query;

public class ChannelAccountDAO extends GenericHibernateDAO<ChannelAccount, Integer> {
	
	private static final String GETACCOUNTBYID ="from ChannelAccount a where a.id=:id";
	
	public ChannelAccount getChannelAccountById(String id){
		Query query = getSession().createQuery(GETACCOUNTBYID);
		// The id is bound with setString, so the caller passes it as text.
		query.setString("id", id);
		return (ChannelAccount)query.uniqueResult();
	}
	
	public void create(ChannelAccount channelAccount){
		getSession().save(channelAccount);
	}
	
	public void update(ChannelAccount channelAccount){
		getSession().update(channelAccount);
	}

}
