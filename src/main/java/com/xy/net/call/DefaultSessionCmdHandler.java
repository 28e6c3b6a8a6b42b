package com.xy.net.call;

import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

import com.xy.net.tcp.DefaultSession;
import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

/**
 * Reads each incoming command: an invoke goes to the AsyncProcessor (on the executor when one is
 * set), an answer to the Callback that DefaultSession.call registered under its serial, a
 * notification to notified().
 */
public class DefaultSessionCmdHandler {

	private static final Logger log = Logger.getLogger(DefaultSessionCmdHandler.class);

	private AsyncProcessor asyncProcessor;
	private Executor executor;

	public void setAsyncProcessor(AsyncProcessor asyncProcessor) {
		this.asyncProcessor = asyncProcessor;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	/**
	 * The type and header int are read before the switch, so every branch sees the command
	 * positioned after them.
	 */
	public void handle(final Session session, final SessionCmd cmd) {
		byte type = cmd.readByte();
		final int value = cmd.readInt();
		switch (type) {
		case Async.INVOKE:
			final int serial = cmd.readInt();
			if (asyncProcessor == null) {
				log.warn("invoke " + value + " with no processor");
				return;
			}
			// The task may run on another thread, so it captures the final locals value, serial,
			// session and cmd.
			Runnable task = new Runnable() {
				public void run() {
					asyncProcessor.process(value, serial, session, cmd);
				}
			};
			if (executor != null)
				executor.execute(task);
			else
				task.run();
			break;
		case Async.OK:
		case Async.FAIL:
		case Async.FAIL_MSG:
			// takeCallback removes the entry. A second answer for the same serial, or one after a
			// timeout, finds nothing and is only logged. The cast expects a DefaultSession.
			Callback cb = ((DefaultSession) session).takeCallback(value);
			if (cb == null) {
				log.warn("answer to unknown serial " + value);
			} else if (type == Async.OK) {
				cb.ok(session, cmd);
			} else if (type == Async.FAIL) {
				cb.fail(session, cmd);
			} else {
				cb.failMsg(session, cmd);
			}
			break;
		case Async.NOTIFY:
			notified(session, value, cmd);
			break;
		default:
			log.warn("unknown command type " + type);
		}
	}

	/** Called for each notification; a client that wants them overrides this. */
	protected void notified(Session session, int messageId, SessionCmd cmd) {
		log.debug("notify " + messageId);
	}
}
