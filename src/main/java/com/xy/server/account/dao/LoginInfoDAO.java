package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.LoginInfo;

/**
 * Hibernate DAO for LoginInfo rows (one per account, keyed by account id).
 */
public class LoginInfoDAO extends GenericHibernateDAO<LoginInfo, Integer> {
}
