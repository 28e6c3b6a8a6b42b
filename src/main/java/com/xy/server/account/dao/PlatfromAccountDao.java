/*
 * Looks up PlatfromAccount rows by name and saves new ones through the inherited Hibernate
 * session.
 */
package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.PlatfromAccount;

import org.hibernate.Query;

public class PlatfromAccountDao extends GenericHibernateDAO<PlatfromAccount, Integer>{
	
	/**
	 * Returns null when the name is unknown.
	 */
	public PlatfromAccount getAccountByName(String name) {
		Query query = getSession().createQuery("from PlatfromAccount a where a.name=:name");
		query.setString("name", name);
		// uniqueResult throws rather than choosing one if more than one account shares the name.
		return (PlatfromAccount)query.uniqueResult();
	}
	
	public void create(PlatfromAccount account){
		getSession().save(account);
	}

}
