/*
 * Plain public-field record for one charge: account, fee, amounts, currency, channel and
 * partition.
 */
package com.xy.server.billing;

public class ChargeResult {
	public int   gameCode;
	public int accountID;
	public int feeID;
	public int imoney;
	public int avalue;
	public int bvalue;
	public int money;
	public String currency;
	public String channel;
	public String partition;//区
}
