/*
 * Serializes the answer to 519 as two ints followed by three length-prefixed string arrays: names,
 * passwords and nicknames. Both methods handle the arrays in that order.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Answer to QueryAccountAlias. */
public class QueryAccountAliasResult implements IServerMessage {

	public static final int ID = 519;

	public int apiVersion;
	public int accountID;
	public String[] aliasNames;
	public String[] aliasPass;
	public String[] aliasNickNames;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		cmd.writeInt(accountID);
		for (String[] a : new String[][] { aliasNames, aliasPass, aliasNickNames }) {
			// A null array is sent as length -1, so it decodes back to null rather than to an
			// empty array. For example, {"a","b"}, null, {} writes 2, a, b, -1, 0.
			cmd.writeInt(a == null ? -1 : a.length);
			for (int i = 0; a != null && i < a.length; i++)
				cmd.writeString(a[i]);
		}
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		accountID = cmd.readInt();
		String[][] arrays = new String[3][];
		for (int k = 0; k < arrays.length; k++) {
			int n = cmd.readInt();
			// Any negative count yields null, and the loop below then runs zero times; a count of
			// 0 gives an empty array.
			arrays[k] = n < 0 ? null : new String[n];
			for (int i = 0; i < n; i++)
				arrays[k][i] = cmd.readString();
		}
		aliasNames = arrays[0];
		aliasPass = arrays[1];
		aliasNickNames = arrays[2];
	}
}
