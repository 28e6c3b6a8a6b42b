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
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import com.xy.net.call.Async;
import com.xy.net.call.Callback;
import com.xy.net.call.DefaultSessionCmdHandler;

/**
 * One socket carrying SessionCmds, used at both ends: a reader thread hands each incoming command
 * to the handler; call() numbers an invoke and keeps its Callback until the answer comes or
 * update() finds it timed out.
 */
public class DefaultSession implements Session {

	private static final Logger log = Logger.getLogger(DefaultSession.class);
	public static final long CALL_TIMEOUT = 30000;

	private final Socket socket;
	private final DataOutputStream out;
	private final DefaultSessionCmdHandler handler;
	private ISessionLifeCycle lifeCycle;
	private volatile Object attachment;
	private volatile boolean closed;
	private final AtomicInteger nextSerial = new AtomicInteger();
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
		final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					while (!closed) {
						SessionCmd cmd = SessionCmd.readFrom(in);
						try {
							handler.handle(DefaultSession.this, cmd);
						} catch (Exception e) {
							log.error(e, e);
						}
					}
				} catch (IOException e) {
					log.debug("session ended: " + e);
				}
				close();
			}
		}, "Session-" + getClientIP());
		reader.setDaemon(true);
		reader.start();
	}

	public void send(SessionCmd cmd) {
		synchronized (out) {
			try {
				cmd.writeTo(out);
				out.flush();
			} catch (IOException e) {
				log.warn("send failed: " + e);
				close();
			}
		}
	}

	public void call(Async.Invoker invoker, Callback callback) {
		int serial = nextSerial.incrementAndGet();
		callbacks.put(serial, callback);
		deadlines.put(serial, System.currentTimeMillis() + CALL_TIMEOUT);
		send(Async.invoke(invoker.invokeId, serial, invoker.message));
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
			if (e.getValue() < now) {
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
