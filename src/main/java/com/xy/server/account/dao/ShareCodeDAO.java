/*
 * Saves ShareCode rows and reads them by code, by userdid, or all at once into a map keyed by
 * code.
 */
package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.ShareCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;

public class ShareCodeDAO extends GenericHibernateDAO<ShareCode, Integer> {
	private String GETSHARECODE = "from ShareCode a where a.code=:code";
	private String GETSHARECODEBYID = "select a.ptid from ShareCode a where a.userdid=:userdid";
	private String GETALLSHARECODE = " from ShareCode";
	
	
	
	public void create(ShareCode sharecode){
		getSession().save(sharecode);
	}
	
	public ShareCode getShareCode(String code){
		Query query = getSession().createQuery(GETSHARECODE);
		query.setString("code", code);
		// Returns null when no row has this code, and throws if more than one does.
		return (ShareCode)query.uniqueResult();
				
	}
	/**
	 * Selects only ptid, one per row of the given userdid. Returns null when no row matches.
	 */
	public String[] getShareCodeByUserid(int userid){
		Query query = getSession().createQuery(GETSHARECODEBYID);
		query.setInteger("userdid", userid);
		List<String> list = query.list();
		// toArray with an array sized to the list fills that array with every ptid in query order.
		return list.isEmpty() ? null : list.toArray(new String[list.size()]);
	}
	
	public Map<String, ShareCode> getAllUseCode(){
		Map<String, ShareCode> map = new HashMap<String, ShareCode>();
		Query query = getSession().createQuery(GETALLSHARECODE);
		List<ShareCode> list = query.list();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				ShareCode sharecode = list.get(i);
				// The map is keyed by code, so if two rows share a code, the later one in list
				// order replaces the earlier one.
				map.put(sharecode.getCode(), sharecode);
			}
		}
		return map;
	}
}
