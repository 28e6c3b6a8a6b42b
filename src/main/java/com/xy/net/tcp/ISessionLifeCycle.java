/*
 * These are the hooks Server and DefaultSession call when a session is created and after it
 * closes.
 */
package com.xy.net.tcp;

public interface ISessionLifeCycle {

	void sessionCreated(Session session);

	void sessionRemoved(Session session);
}
