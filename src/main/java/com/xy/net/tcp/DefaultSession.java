/*
 * Gives each connection a blocking reader thread and a writer guarded by a lock. call() keeps a
 * callback and a deadline per serial in two maps; takeCallback and update() always clear both
 * together, so an answer and a timeout never both reach the same Callback. The reader ends on any
 * IOException, and then close() runs once and tells the life cycle.
 */
package com.xy.net.tcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import com.xy.net.call.Async;
import com.xy.net.call.Callback;
import com.xy.net.call.DefaultSessionCmdHandler;

/**
 * One socket carrying SessionCmds, used at both ends: a reader thread hands each incoming command
 * to the handler; call() numbers an invoke and keeps its Callback until the answer comes or
 * update() finds it timed out. Off the reader thread, call() returns only once its Callback has
 * run (at the latest as a timeout after the call timeout).
 */
public class DefaultSession implements Session {

	private static final Logger log = Logger.getLogger(DefaultSession.class);
	public static final long CALL_TIMEOUT = 30000;

	/**
	 * The same value bounds how long call() blocks and sets the deadline that update() checks.
	 * setCallTimeout affects only calls made after it.
	 */
	private long callTimeout = CALL_TIMEOUT;
	private Thread reader;
	private final Socket socket;
	private final DataOutputStream out;
	private final DefaultSessionCmdHandler handler;
	private ISessionLifeCycle lifeCycle;
	private volatile Object attachment;
	private volatile boolean closed;
	/**
	 * incrementAndGet from 0 makes serials start at 1; they wrap to negative after
	 * Integer.MAX_VALUE calls.
	 */
	private final AtomicInteger nextSerial = new AtomicInteger();
	/**
	 * Both maps are keyed by serial. call() fills them together, and takeCallback or update()
	 * empties them together.
	 */
	private final Map<Integer, Callback> callbacks = new ConcurrentHashMap<Integer, Callback>();
	private final Map<Integer, Long> deadlines = new ConcurrentHashMap<Integer, Long>();

	public DefaultSession(Socket socket, DefaultSessionCmdHandler handler) throws IOException {
		this.socket = socket;
		this.handler = handler;
		this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/** Starts the reader thread; the life cycle hears when the session closes. */
	public void start(ISessionLifeCycle lifeCycle) throws IOException {
		this.lifeCycle = lifeCycle;
		// Only the reader thread reads this stream.
		final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		reader = new Thread(new Runnable() {
			public void run() {
				try {
					while (!closed) {
						// readFrom blocks until a whole length-prefixed command has arrived. End
						// of stream or a closed socket surfaces as an IOException, which ends the
						// loop.
						SessionCmd cmd = SessionCmd.readFrom(in);
						try {
							// Handler errors are logged and the loop goes on, so one bad command
							// does not end the session.
							handler.handle(DefaultSession.this, cmd);
						} catch (Exception e) {
							log.error(e, e);
						}
					}
				} catch (IOException e) {
					log.debug("session ended: " + e);
				}
				// Reached after a read error or once closed is set. close() does nothing if the
				// session is already closed.
				close();
			}
		}, "Session-" + getClientIP());
		// A daemon thread, so an open session does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	public void send(SessionCmd cmd) {
		// Locking on out keeps concurrent senders from interleaving the bytes of two commands.
		synchronized (out) {
			try {
				cmd.writeTo(out);
				out.flush();
			} catch (IOException e) {
				log.warn("send failed: " + e);
				// A failed write closes the session. The reader's blocked read then fails, and its
				// thread ends.
				close();
			}
		}
	}

	public void setCallTimeout(long callTimeout) {
		this.callTimeout = callTimeout;
	}

	public void call(Async.Invoker invoker, final Callback callback) {
		int serial = nextSerial.incrementAndGet();
		final CountDownLatch answered = new CountDownLatch(1);
		// The wrapper counts down the latch whichever answer arrives, even if the caller's
		// callback throws.
		callbacks.put(serial, new Callback() {
			public void ok(Session session, SessionCmd cmd) {
				try {
					callback.ok(session, cmd);
				} finally {
					answered.countDown();
				}
			}

			public void fail(Session session, SessionCmd cmd) {
				try {
					callback.fail(session, cmd);
				} finally {
					answered.countDown();
				}
			}

			public void failMsg(Session session, SessionCmd cmd) {
				try {
					callback.failMsg(session, cmd);
				} finally {
					answered.countDown();
				}
			}

			public void timeout(Session session, int serial) {
				try {
					callback.timeout(session, serial);
				} finally {
					answered.countDown();
				}
			}
		});
		// The callback and deadline are registered before sending, so an answer that comes back at
		// once still finds its Callback.
		deadlines.put(serial, System.currentTimeMillis() + callTimeout);
		send(Async.invoke(invoker.invokeId, serial, invoker.message));
		// On the reader thread, waiting would block the only thread that can read the answer. The
		// Callback therefore runs later, from the answer or from update().
		if (Thread.currentThread() == reader)
			return; // the answer can only be read once this returns
		try {
			// Waits at most callTimeout, which is 30000 ms unless changed.
			if (answered.await(callTimeout, TimeUnit.MILLISECONDS))
				return;
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the call goes straight to its timeout.
			Thread.currentThread().interrupt();
		}
		// This is null if the answer was taken just after the wait ended, so that Callback is not
		// also timed out.
		Callback cb = takeCallback(serial);
		if (cb != null)
			cb.timeout(this, serial);
	}

	public Callback takeCallback(int serial) {
		deadlines.remove(serial);
		return callbacks.remove(serial);
	}

	/** Times out the calls that got no answer in time. */
	public void update() {
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<Integer, Long>> it = deadlines.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Long> e = it.next();
			// The comparison is strict. For example, a call at t=1000 with a timeout of 30000 has
			// deadline 31000; an update() at 31000 keeps it, and one at 31001 times it out.
			if (e.getValue() < now) {
				// Removing through the iterator works on a ConcurrentHashMap while call() adds
				// entries from other threads.
				it.remove();
				Callback cb = callbacks.remove(e.getKey());
				if (cb != null)
					cb.timeout(this, e.getKey());
			}
		}
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public String getClientIP() {
		return socket.getInetAddress().getHostAddress();
	}

	public void close() {
		// The check and set happen under the lock, so only the first caller closes the socket and
		// notifies the life cycle.
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
		if (lifeCycle != null)
			lifeCycle.sessionRemoved(this);
	}
}
