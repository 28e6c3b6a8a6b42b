/*
 * Fetches GameVersionAccount rows by string id and saves or updates them through the inherited
 * Hibernate session.
 */
package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.GVChannelAccount;
import com.xy.server.account.bean.GameVersionAccount;

import org.hibernate.Query;

public class GameVersionAccountDAO extends GenericHibernateDAO<GVChannelAccount, Integer> {
	
	private static final String GETACCOUNTBYID ="from GameVersionAccount a where a.id=:id";
	
	/**
	 * Returns null when no GameVersionAccount has this id.
	 */
	public GameVersionAccount getGameVersionAccountById(String id){
		Query query = getSession().createQuery(GETACCOUNTBYID);
		query.setString("id", id);
		return (GameVersionAccount)query.uniqueResult();
	}
	
	public void create(GameVersionAccount gameVersionAccount){
		// save assigns the identifier and schedules the insert for the session's next flush.
		getSession().save(gameVersionAccount);
	}
	
	public void update(GameVersionAccount gameVersionAccount){
		getSession().update(gameVersionAccount);
	}

}
