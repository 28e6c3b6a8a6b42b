/*
 * Stores Fee payment rows and computes totals and reports from them. The per-account and
 * per-channel sums count only charged rows within a half-open finishTime window, and turn a null
 * SQL sum into 0. The three list methods that take date strings open and commit their own
 * transaction on the inherited session, while the other methods begin none themselves.
 */
package com.xy.server.account.dao;

import com.xy.db.hibernateDAO.GenericHibernateDAO;
import com.xy.server.account.bean.Fee;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Transaction;

public class FeeDAO extends GenericHibernateDAO<Fee,Integer> {

	/**
	 * Orders newest first by createTime. getLatestFee(String) caps the result at one row, so it
	 * returns the most recent fee on the channel, whether charged or not.
	 */
	protected static final String GETLASTESTFEE="from Fee b where b.channel=:channel order by b.createTime desc";
	protected static final String GETMONTHSUM = "select sum(b.amount) from Fee b where b.channel =:channel and b.charged = true and b.finishTime >=:beginTime and b.finishTime < :endTime";
	/**
	 * Sums amount over every charged fee of the account whose channel starts with either literal
	 * prefix, with no date limit.
	 */
	protected static final String GETCHINARUNCHARGE = "select sum(b.amount) from Fee b where b.accountId = :id and b.charged = true and (b.channel like 'CHINARUN%' or b.channel like 'YEEPAY%')";
	protected static final String GETACCOUNTSUM = "select sum(b.money) from Fee b where b.accountId = :id and b.charged = true and b.channel= :channel and b.finishTime >= :beginTime and b.finishTime < :endTime";

	private final Logger log = Logger.getLogger(FeeDAO.class);

	public void add(Fee fee){
		this.getSession().save(fee);
	}
	
	public void update(Fee fee) {
		this.getSession().update(fee);
	}

	public Fee getFee(int id){
		return (Fee)getSession().get(Fee.class, new Integer(id));
	}
	
	public Fee getLatestFee(String channel){
		Query query = getSession().createQuery(GETLASTESTFEE);
		
		
		query.setString("channel", channel);
		
		// First result 0 and a maximum of 1 return only the newest row, and an empty list means
		// the channel has no fee.
		query.setFirstResult(0);
		query.setMaxResults(1);
		
		List l = query.list();
		if(l == null || l.size() == 0){
			return null;
		}
		return (Fee)l.get(0);
	}
	
	public Fee getLatestFee(int accountID,String game){
		Query query = getSession().createQuery("from Fee b where b.accountId=:accountId and b.charged = 1 and b.partition like :game order by b.finishTime desc");
		
		query.setInteger("accountId", accountID);
		// The game text may sit anywhere in partition: game abc matches both partition abc1 and
		// partition xabc.
		query.setString("game", "%" + game + "%");
		
		query.setFirstResult(0);
		query.setMaxResults(1);
		
		List l = query.list();
		if(l == null || l.size() == 0){
			return null;
		}
		return (Fee)l.get(0);
	}
	
	public int getMonthSum(String channel){
		Calendar cal  = Calendar.getInstance();
		cal.setTime(new Date());
		// Moves the calendar to midnight on day 1 of the current month, in the default time zone.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
		
		Query query = getSession().createQuery(GETMONTHSUM);
		query.setString("channel", channel);
		query.setTimestamp("beginTime", cal.getTime());
		// The end bound is the first instant of the next month, so a call in March covers March 1
		// up to April 1, and Calendar rolls December over into January of the next year.
		cal.add(Calendar.MONTH, 1);
		query.setTimestamp("endTime", cal.getTime());
		
		// sum() over no rows yields null, which maps to 0 below. intValue keeps only the low 32
		// bits of a larger Long total.
		Long ret = (Long)query.uniqueResult();
		if(ret != null){
			return ret.intValue();
		}else{
			return 0;
		}
		
	}
	
	public int getChinarunCharge(int accountID){
		Query query = getSession().createQuery(GETCHINARUNCHARGE);
		query.setInteger("id", accountID);
		Long ret = (Long)query.uniqueResult();
		if(ret != null){
			return ret.intValue();
		}else{
			return 0;
		}
	}
	public int getAccountSum(int accountID, String channel, Date from, Date to){
		Query query = getSession().createQuery(GETACCOUNTSUM);
		query.setInteger("id", accountID);
		query.setString("channel", channel);
		query.setTimestamp("beginTime", from);
		query.setTimestamp("endTime", to);
		
		Long ret = (Long)query.uniqueResult();
		if(ret != null){
			return ret.intValue();
		}else{
			return 0;
		}		

	}
	
	/**
	 * Returns {count, money sum, amount sum / 100} for charged fees with positive money in [from,
	 * to) whose id is at most maxFeeID. A null partition drops the partition filter; any other
	 * value is matched as a prefix.
	 */
	public int[] getAccountChargeInfo(int accountID, Date from, Date to, int maxFeeID, String partition){
		String sql = "select count(b.id), sum(b.money), sum(b.amount) from Fee b where b.accountId = :id and b.charged = true and b.money > 0 and b.finishTime >= :beginTime and b.finishTime < :endTime and b.id <= :maxid";
		if(partition != null){
			sql += " and b.partition like :partition";
		}
		
		Query query = getSession().createQuery(sql);
		query.setInteger("id", accountID);
		query.setTimestamp("beginTime", from);
		query.setTimestamp("endTime", to);
		query.setInteger("maxid", maxFeeID);
		if(partition != null){
			query.setString("partition", partition + "%");
		}
		Object[] ret = (Object[])query.uniqueResult();
		if(ret != null){
			// Each null aggregate becomes 0, and the amount is integer-divided by 100, so 1999
			// becomes 19.
			return new int[]{ret[0] != null ? ((Long)ret[0]).intValue() : 0, ret[1] != null ? ((Long)ret[1]).intValue() : 0, ret[2] != null ? (int)(((Long)ret[2]).longValue() / 100) : 0};
		}else{
			return new int[]{0, 0, 0};
		}		
		
		
	}
	
	/**
	 * Lists every fee whose finishTime, formatted by date_format as year/month/day text, lies
	 * between the two strings inclusive. The comparison is textual, so both strings need the same
	 * zero-padded four-digit-year form for text order to match date order.
	 */
	public List getMultiDayList(String StartDate,String EndDate) {
		 Transaction tx = null;
		 try{
			 log.info("[QueryFeeDao] getMultiDayList获取到的时间为 ："+" StartDate = " + StartDate + " EndDate= " +EndDate);
			 // Opens its own transaction and commits it after reading. Any exception is logged,
			 // rolled back and turned into a null return instead of being thrown.
			 tx = getSession().beginTransaction();
			 Query query=getSession().createQuery("from Fee f where date_format(f.finishTime,'%Y/%m/%d') >= :from and date_format(f.finishTime,'%Y/%m/%d') <= :to");
			 query.setParameter("from", StartDate);
			 query.setParameter("to", EndDate);
			 List multiDayLists = query.list();
			 log.info("[QueryFeeDao] 查询后list的大小 = "+ multiDayLists.size());
		     tx.commit();
		     return multiDayLists; 
		 }catch(Exception ex){
			 log.info("[QueryFeeDao] 异常 ： "+ex) ;
			 tx.rollback();
			 return null;
		    }
		 }
	
	/**
	 * Works like getMultiDayList but matches one day string exactly, in the same year/month/day
	 * text form.
	 */
	public List getSingleDayList(String EndDate) {
		 Transaction tx = null;
		 try{
			 log.info("[QueryFeeDao] getMultiDayList获取到的时间为 ："+" EndDate= " +EndDate);
			 tx = getSession().beginTransaction();
			 Query query=getSession().createQuery("from Fee f where date_format(f.finishTime,'%Y/%m/%d') = :finishtime");
			 query.setParameter("finishtime", EndDate);
			 List singleDayList = query.list();
			 log.info("[QueryFeeDao] 查询后list的大小 = "+ singleDayList.size());
		     tx.commit();
		     return singleDayList;
		 }catch(Exception ex){
			 log.info("[QueryFeeDao] 异常 ： "+ex) ;
			 tx.rollback();
			 return null;
		    }
		 }
	
	public List getListByCardId(String CardId) {
		 Transaction tx = null;
		 try{
			 log.info("[QueryFeeDao] 查询卡号  CardId = "+CardId);
			 tx = getSession().beginTransaction();
			 // channel is matched as a substring, so any fee whose channel contains CardId
			 // anywhere is returned.
			 Query query=getSession().createQuery ("from Fee f where f.channel like :cardId");
			 query.setString("cardId", "%" + CardId + "%");
			 List list = query.list();
			 log.info("[QueryFeeDao] 查询后list的大小 = "+ list.size());
			 tx.commit();
			 return list;
		 }catch(Exception ex){
			 log.info("[QueryFeeDao] 异常 ： "+ex) ;
			 tx.rollback();
			 return null;
		    }
		 }
	
	/**
	 * For one account, groups fees with positive money in [startTime, endTime) whose partition
	 * starts with partitionPrefix. It yields one row per partition, {partition, count, money sum,
	 * amount sum}, as strings.
	 */
	public List<String[]> getPartitionChargeSum(int accountID, Date startTime, Date endTime, String partitionPrefix){
		List<String[]> ret = new ArrayList<String[]>();
		
		Query query = getSession().createQuery("select partition, count(id), sum(money), sum(amount) from Fee where accountId = " + 
				accountID + " and money > 0 and finishTime >= :startTime and finishTime < :endTime and partition like :partitionPrefix group by partition");
		
		query.setTimestamp("startTime", startTime);
		query.setTimestamp("endTime", endTime);
		query.setString("partitionPrefix", partitionPrefix + "%");
		
		List list = query.list();
		
		for(int i = 0;i < list.size();i++){
			Object[] row = (Object[])list.get(i);
			String[] row2 = new String[4];
			row2[0] = (String)row[0];
			row2[1] = row[1].toString();
			row2[2] = row[2].toString();
			row2[3] = row[3].toString();
			ret.add(row2);
		}
		return ret;
	}
	
	public List<String[]> getChargeStatistics(Date startTime, Date endTime, String partitionPrefix, int maxCount){
		List<String[]> ret = new ArrayList<String[]>();
		
		// Ranks top payers by money sum descending, breaking ties by the earlier last payment, and
		// trims the list to maxCount rows. The fourth column only drives the ordering and is not
		// copied out.
		Query query = getSession().createQuery("select accountId, partition, sum(money), max(finishTime) from Fee where finishTime >= :startTime and finishTime < :endTime and partition like :partitionPrefix and money > 0 group by accountId, partition order by 3 desc, 4 asc");
		
		query.setTimestamp("startTime", startTime);
		query.setTimestamp("endTime", endTime);
		query.setString("partitionPrefix", partitionPrefix + "%");
		query.setMaxResults(maxCount);
		List list = query.list();
		for(int i = 0;i < list.size();i++){
			Object[] row = (Object[])list.get(i);
			String[] row2 = new String[3];
			row2[0] = row[0].toString();
			row2[1] = row[1].toString();
			// The sum is parsed as a double and truncated to an int, so the string carries no
			// fractional part.
			row2[2] = String.valueOf((int)Double.parseDouble(row[2].toString()));
			ret.add(row2);
		}
		return ret;
	}
}
