package com.xy.net.call;

import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

/**
 * Answers the invoke commands that reach a DefaultSessionCmdHandler.
 */
public interface AsyncProcessor {

	/**
	 * The command is positioned just after the serial, at the message fields.
	 */
	void process(int invokeId, int serial, Session session, SessionCmd cmd);
}
