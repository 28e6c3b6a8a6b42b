/*
 * Records Buy rows and ranks spending per account, partition and player over a half-open time
 * window. The summed price is turned into whole units of 100 and returned as strings.
 */
package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.Buy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;

public class BuyDAO extends GenericHibernateDAO<Buy, Integer> {
	
	public void create(Buy buy){
		getSession().save(buy);
	}
	public List<String[]> getConsumeStatistics(Date startTime, Date endTime, String partitionPrefix, int maxCount){
		List<String[]> ret = new ArrayList<String[]>();
		
		// Rows are grouped per account, partition and player and sorted by the fifth column, the
		// price sum, in descending order, so setMaxResults below keeps only the top maxCount
		// spenders.
		Query query = getSession().createQuery("select accountId, partition, playerId, playerName, sum(price) from Buy where buyTime >= :startTime and buyTime < :endTime and partition like :partitionPrefix group by accountId, partition, playerId order by 5 desc");
		
		query.setTimestamp("startTime", startTime);
		query.setTimestamp("endTime", endTime);
		query.setString("partitionPrefix", partitionPrefix + "%");
		query.setMaxResults(maxCount);
		List list = query.list();
		for(int i = 0;i < list.size();i++){
			Object[] row = (Object[])list.get(i);
			
			String[] row2 = new String[5];
			row2[0] = row[0].toString();
			row2[1] = row[1].toString();
			row2[2] = row[2].toString();
			row2[3] = row[3].toString();
			double consume = Double.parseDouble(row[4].toString());
			// The summed price is divided by 100 and truncated toward zero: a sum of 1250 gives
			// 12.
			int yuanbao = (int)(consume / 100);
			row2[4] = String.valueOf(yuanbao);
			ret.add(row2);
		}
		return ret;
	}

}
