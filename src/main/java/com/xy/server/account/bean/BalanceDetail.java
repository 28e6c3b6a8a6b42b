/*
 * Holds an ordered list of ChargeInfo records and converts it to and from text, joining each
 * record's comma form with semicolons. addCharge appends a charge or folds it into an existing
 * one. consume takes imoney from the front of the list, oldest first, and returns the portions it
 * used. merge appends another detail's records and reorders them by charge time. clone and merge
 * copy records field by field, so the result shares no ChargeInfo objects with the source.
 */
package com.xy.server.account.bean;

import java.util.ArrayList;
import java.util.List;

public class BalanceDetail {
	
	/**
	 * Order matters: consume always draws from index 0.
	 */
	protected List<ChargeInfo> chargeInfos = new ArrayList<ChargeInfo>();
	
	/**
	 * Keeps the given list itself, so later changes to that list show up here.
	 */
	public void setInfo(List<ChargeInfo> chargeInfos){
		this.chargeInfos = chargeInfos;
	}

	@Override
	public BalanceDetail clone(){
		BalanceDetail ret = new BalanceDetail();
		for (int i = 0; i < chargeInfos.size(); i++){
			ChargeInfo oldInfo = chargeInfos.get(i);
			ChargeInfo newInfo = new ChargeInfo();
			newInfo.channel = oldInfo.channel;
			newInfo.currency = oldInfo.currency;
			newInfo.money = oldInfo.money;
			newInfo.imoney = oldInfo.imoney;
			newInfo.chargeTime = oldInfo.chargeTime;
			ret.chargeInfos.add(newInfo);
		}
		return ret;
	}
	
	@Override
	public boolean equals(Object o){
		if (o == null || !(o instanceof BalanceDetail)){
			return false;
		}
		BalanceDetail oo = (BalanceDetail)o;
		if (chargeInfos.size() != oo.chargeInfos.size()){
			return false;
		}
		for (int i = 0; i < chargeInfos.size(); i++){
			ChargeInfo info1 = chargeInfos.get(i);
			ChargeInfo info2 = oo.chargeInfos.get(i);
			// channel and currency are compared with equals, so both must be non-null in this
			// record.
			if (!info1.channel.equals(info2.channel) || !info1.currency.equals(info2.currency) || info1.money != info2.money || info1.imoney != info2.imoney || info1.chargeTime != info2.chargeTime){
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chargeInfos.size(); i++){
			if (i > 0){
				sb.append(';');
			}
			chargeInfos.get(i).toString(sb);
		}
		return sb.toString();
	}
	
	/**
	 * Clears existing records first; null leaves the list empty, and empty segments such as the
	 * middle one in "x;;y" are skipped.
	 */
	public void parse(String src){
		chargeInfos.clear();
		if (src == null){
			return;
		}
		String[] secs = src.split(";");
		for (int i = 0; i < secs.length; i++){
			if (secs[i].length() == 0){
				continue;
			}
			ChargeInfo cinfo = new ChargeInfo();
			cinfo.parse(secs[i]);
			chargeInfos.add(cinfo);
		}
	}
	
	public boolean isEmpty(){
		return chargeInfos.size() == 0;
	}
	
	/**
	 * A charge with both amounts zero is ignored, and a blank currency becomes CNY. A charge with
	 * money 0 is added into the first record with money 0 and the same channel and currency, which
	 * also refreshes that record's time. So (ch,CNY,0,50) plus addCharge(ch,"",0,30) gives
	 * (ch,CNY,0,80); any other charge becomes a new record.
	 */
	public void addCharge(String channel, String currency, double money, long imoney){
		if (money == 0 && imoney == 0){
			return;
		}
		if (currency == null || currency.length() == 0){
			currency = "CNY";
		}
		if (money == 0){
			for (int i = 0; i < chargeInfos.size(); i++){
				ChargeInfo cinfo = chargeInfos.get(i);
				if (cinfo.money == 0 && cinfo.channel.equals(channel) && cinfo.currency.equals(currency)){
					cinfo.imoney += imoney;
					cinfo.chargeTime = (int)(System.currentTimeMillis() / 1000);
					return;
				}
			}
		}
		ChargeInfo cinfo = new ChargeInfo();
		cinfo.channel = channel;
		cinfo.currency = currency;
		cinfo.money = money;
		cinfo.imoney = imoney;
		cinfo.chargeTime = (int)(System.currentTimeMillis() / 1000);
		chargeInfos.add(cinfo);
			
	}
	
	/**
	 * Fully used records are removed and returned whole, and the last one is split in proportion.
	 * With a head record of money 6 and imoney 60, consume(20) returns money 2 and imoney 20,
	 * leaving money 4 and imoney 40. If imoney exceeds the total, every record is returned and the
	 * shortfall is not reported.
	 */
	public List<ChargeInfo> consume(long imoney){
		if (imoney == 0){
			return new ArrayList<ChargeInfo>();
		}
		List<ChargeInfo> ret = new ArrayList<ChargeInfo>();
		int i = 0;
		while (imoney > 0 && i < chargeInfos.size()){
			ChargeInfo cinfo = chargeInfos.get(i);
			ChargeInfo newInfo = new ChargeInfo();
			newInfo.channel = cinfo.channel;
			newInfo.currency = cinfo.currency;
			newInfo.chargeTime = cinfo.chargeTime;
			if (cinfo.imoney <= imoney){
				newInfo.money = cinfo.money;
				newInfo.imoney = cinfo.imoney;
				ret.add(newInfo);
				imoney -= cinfo.imoney;
				// i never changes from 0, so this removes the record just read.
				chargeInfos.remove(0);
				continue;
			} else {
				newInfo.imoney = imoney;
				newInfo.money = imoney * cinfo.money / cinfo.imoney;
				ret.add(newInfo);
				cinfo.money -= newInfo.money;
				cinfo.imoney -= imoney;
				break;
			}
		}
		return ret;
	}
	
	public void merge(BalanceDetail oo){
		for (int i = 0; i < oo.chargeInfos.size(); i++){
			ChargeInfo cinfo = oo.chargeInfos.get(i);
			ChargeInfo newInfo = new ChargeInfo();
			newInfo.channel = cinfo.channel;
			newInfo.currency = cinfo.currency;
			newInfo.money = cinfo.money;
			newInfo.imoney = cinfo.imoney;
			newInfo.chargeTime = cinfo.chargeTime;
			chargeInfos.add(newInfo);
		}
		// Exchange sort by ascending chargeTime; records with equal times may change their
		// relative order.
		for (int i = 0; i < chargeInfos.size() - 1; i++){
			for (int j = i + 1; j < chargeInfos.size(); j++){
				ChargeInfo info1 = chargeInfos.get(i);
				ChargeInfo info2 = chargeInfos.get(j);
				if (info2.chargeTime < info1.chargeTime){
					chargeInfos.set(i, info2);
					chargeInfos.set(j, info1);
				}
			}
		}
	}

	/**
	 * Adds money across all records regardless of currency.
	 */
	public double getTotalMoney(){
		double totalMoney = 0;
		for (int i = 0; i < chargeInfos.size(); i++){
			totalMoney += chargeInfos.get(i).money;
		}
		return totalMoney;
	}
}
