package com.xy.net.call;

import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

/**
 * The answer to a call made with DefaultSession.call.
 */
public interface Callback {

	void ok(Session session, SessionCmd cmd);

	void fail(Session session, SessionCmd cmd);

	void failMsg(Session session, SessionCmd cmd);

	/**
	 * Runs when no answer came within the call timeout; the serial names the call.
	 */
	void timeout(Session session, int serial);
}
