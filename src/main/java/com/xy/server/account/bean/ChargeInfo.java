/*
 * One charge record with public fields, written and read as
 * "channel,currency,money,imoney,chargeTime".
 */
package com.xy.server.account.bean;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class ChargeInfo {
	
	/**
	 * Up to four decimals with no trailing zeros, so 6.0 prints "6" and 1.23456 prints "1.2346".
	 */
	private static DecimalFormat moneyFormat = new DecimalFormat("#.####");
	
	/**
	 * Fallback time for records whose text has only four fields; it stays 0 if parsing the fixed
	 * timestamp fails.
	 */
	private static int initTime = 0;
	
	static {
		try{
			// Parsed in the JVM's default time zone.
			initTime = (int)(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2015-03-01 00:00:00").getTime() / 1000);
		} catch (Exception e){
			initTime = 0;
		}
	}
	
	public String channel;
	
	public String currency;
	
	public double money;
	
	public long imoney;
	
	public int chargeTime;
	
	public void toString(StringBuilder out){
		out.append(channel);
		out.append(',');
		out.append(currency);
		out.append(',');
		// DecimalFormat is not thread-safe and moneyFormat is shared by every charge
		synchronized (moneyFormat) {
			out.append(moneyFormat.format(money));
		}
		out.append(',');
		out.append(imoney);
		out.append(',');
		out.append(chargeTime);
	}
	
	/**
	 * Fewer than four fields throws, and a comma inside channel shifts every later field;
	 * "ch,CNY,6,60" gets chargeTime = initTime.
	 */
	public void parse(String str){
		String[] secs = str.split(",");
		channel = secs[0];
		currency = secs[1];
		money = Double.parseDouble(secs[2]);
		imoney = Long.parseLong(secs[3]);
		if (secs.length > 4){
			chargeTime = Integer.parseInt(secs[4]);
		} else {
			chargeTime = initTime;
		}
	}
}
