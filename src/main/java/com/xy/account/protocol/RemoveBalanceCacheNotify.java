/*
 * Serializes notification 1005 as the ints apiVersion and accountID, then the balancePartition
 * string. These are the same three leading fields as BalanceChange, without the balances or
 * deltas.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Notification: a game server should drop its cached balance of an account. */
public class RemoveBalanceCacheNotify implements IServerMessage {

	public static final int ID = 1005;

	public int apiVersion;
	public int accountID;
	public String balancePartition;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		cmd.writeInt(accountID);
		cmd.writeString(balancePartition);
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		accountID = cmd.readInt();
		balancePartition = cmd.readString();
	}
}
