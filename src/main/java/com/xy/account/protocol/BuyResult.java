/*
 * Serializes the answer to a purchase as two ints, the partition string, then amount, balance and
 * bBalance as longs.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Answer to Buy. */
public class BuyResult implements IServerMessage {

	public static final int ID = 504;

	public int apiVersion;
	public int accountID;
	/**
	 * Unlike in AddBalanceResult, the partition string here comes before amount, so the two
	 * answers cannot share decoding code.
	 */
	public String balancePartition;
	public long amount;
	public long balance;
	public long bBalance;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		cmd.writeInt(accountID);
		cmd.writeString(balancePartition);
		cmd.writeLong(amount);
		cmd.writeLong(balance);
		cmd.writeLong(bBalance);
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		accountID = cmd.readInt();
		balancePartition = cmd.readString();
		amount = cmd.readLong();
		balance = cmd.readLong();
		bBalance = cmd.readLong();
	}
}
