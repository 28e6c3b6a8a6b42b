/*
 * Plain holder for one server entry's names, game code and account.
 */
package com.xy.server.billing.notify;

public class ServerConfig {
	public String name, showName, gameCode, serverAcc;
}
