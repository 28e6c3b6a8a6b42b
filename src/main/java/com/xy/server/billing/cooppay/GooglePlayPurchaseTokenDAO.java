/*
 * Reads and writes GooglePlayPurchaseToken rows through the inherited Hibernate session, with one
 * committed transaction per call. getByOrderID gives null for no match or any failure, and create
 * prints and rolls back a failure without rethrowing.
 */
package com.xy.server.billing.cooppay;

import com.xy.db.hibernateDAO.GenericHibernateDAO;

import org.hibernate.Query;
import org.hibernate.Transaction;

/**
 * Each method runs in its own transaction, as Order_CoopPayDAO does.
 */
public class GooglePlayPurchaseTokenDAO extends GenericHibernateDAO<GooglePlayPurchaseToken, Integer>
{
	public GooglePlayPurchaseToken getByOrderID(String orderID)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
			Query query = this.getSession().createQuery("from GooglePlayPurchaseToken d where d.orderID = :id");
			query.setParameter("id", orderID);
			// uniqueResult throws when more than one row has this order id, so duplicates also end
			// in the catch and give null.
			GooglePlayPurchaseToken ret = (GooglePlayPurchaseToken)query.uniqueResult();
			tx.commit();
			return ret;
		}catch(Exception ex)
		{
			tx.rollback();
			return null;
		}
	}

	public void create(GooglePlayPurchaseToken data)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
			this.getSession().save(data);
			tx.commit();
		}catch(Exception ex)
		{
			ex.printStackTrace();
			tx.rollback();
		}
	}
}
