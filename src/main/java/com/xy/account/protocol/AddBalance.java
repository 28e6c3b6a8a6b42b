/*
 * Serializes request 510 as uniqueID, accountID as an int, amount as a long, partition, money as
 * an int, then reason and currency.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 510: adds to an account's balance; uniqueID makes it idempotent. */
public class AddBalance implements IServerMessage {

	public static final int ID = 510;

	public String uniqueID;
	public int accountID;
	/**
	 * amount is a long and money an int, so each needs its own width on the wire; the read calls
	 * must keep these types.
	 */
	public long amount;
	public String partition;
	public int money;
	public String reason;
	public String currency;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(uniqueID);
		cmd.writeInt(accountID);
		cmd.writeLong(amount);
		cmd.writeString(partition);
		cmd.writeInt(money);
		cmd.writeString(reason);
		cmd.writeString(currency);
	}

	public void readFrom(SessionCmd cmd) {
		uniqueID = cmd.readString();
		accountID = cmd.readInt();
		amount = cmd.readLong();
		partition = cmd.readString();
		money = cmd.readInt();
		reason = cmd.readString();
		currency = cmd.readString();
	}
}
