package com.xy.net.tcp;

/**
 * One end of a TCP connection that carries SessionCmds.
 */
public interface Session {

	/**
	 * DefaultSession lets several threads send, and each command goes out whole.
	 */
	void send(SessionCmd cmd);

	void close();
}
