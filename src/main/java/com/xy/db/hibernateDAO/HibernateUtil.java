package com.xy.db.hibernateDAO;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The one SessionFactory of a program, built from hibernate.cfg.xml on the class path.
 */
public class HibernateUtil {

	private static SessionFactory sessionFactory;

	/**
	 * The factory is built on the first call only. If building throws, the field stays null and
	 * the next call tries again.
	 */
	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null)
			sessionFactory = new Configuration().configure().buildSessionFactory();
		return sessionFactory;
	}
}
