/*
 * Reads, updates and bulk-deletes PartitionBalance rows, which are keyed by a composite key of
 * account id and partition. A lookup with the full key returns one row, and a lookup with only the
 * id returns the rows for every partition of that account.
 */
package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.PartitionBalance;

import java.util.List;

import org.hibernate.Query;

public class PartitionBalanceDAO extends GenericHibernateDAO<PartitionBalance, Integer> {
	
	
	public PartitionBalance getPartitionBalance(int id, String partition) {
		String sql = "from PartitionBalance pb where pb.key.id = :id and pb.key.partition = :partition";
		Query query = getSession().createQuery(sql);
		query.setParameter("id", id);
		query.setParameter("partition", partition);
		PartitionBalance ret = (PartitionBalance)query.uniqueResult();
		return ret;
	}

	public List<PartitionBalance> getPartitionBalance(int id){
		String sql = "from PartitionBalance pb where pb.key.id = :id";
		Query query = getSession().createQuery(sql);
		query.setParameter("id", id);
		List<PartitionBalance> list = (List<PartitionBalance>)query.list();
		return list;
	}
	
	public void update(PartitionBalance partitionBalance) {		
		this.getSession().update(partitionBalance);
	}
	
	public void deletePartition(String partition) {
		// A bulk HQL delete runs directly in the database and removes that partition's rows for
		// every account id. It bypasses the session, so PartitionBalance objects already loaded
		// there keep their old state.
		String sql = "delete from PartitionBalance pb where pb.key.partition = :partition";
		Query query = getSession().createQuery(sql);
		query.setParameter("partition", partition);
		query.executeUpdate();
	}
	
}
