/*
 * Saves WxShareCode rows, fetches one by openid, and loads the whole table into a map keyed by
 * each row's code.
 */
package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.WxShareCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;

public class WxShareCodeDAO extends GenericHibernateDAO<WxShareCode, Integer> {
	private String GETSHARECODE = "from WxShareCode a where a.openid=:openid";
	private String GETALLSHARECODE = "from WxShareCode";

	public void create(WxShareCode sharecode) {
		getSession().save(sharecode);
	}

	public WxShareCode getShareCode(String openid) {
		Query query = getSession().createQuery(GETSHARECODE);
		query.setString("openid", openid);
		// The query runs once for this null check and again for the returned value.
		if (query.uniqueResult() == null) {
			return null;
		}
		return (WxShareCode) query.uniqueResult();

	}

	public Map<String, WxShareCode> getWxcode() {
		Map<String, WxShareCode> map = new HashMap<String, WxShareCode>();
		Query query = getSession().createQuery(GETALLSHARECODE);
		List<WxShareCode> list = query.list();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				WxShareCode code = list.get(i);
				// Keys come from code, not openid, so a later row with the same code overwrites an
				// earlier one in the map.
				map.put(code.getCode(), code);
			}
		}
		return map;
	}
}
