/*
 * Binds a listening socket and runs one daemon acceptor thread. For each accepted connection, it
 * turns off Nagle's algorithm and wraps the socket in a DefaultSession that shares the single
 * command handler. It then announces the session to the life cycle and starts its reader.
 */
package com.xy.net.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

import com.xy.net.call.DefaultSessionCmdHandler;

/**
 * Accepts TCP connections on (ip, port) and makes a DefaultSession for each.
 */
public class Server {

	private static final Logger log = Logger.getLogger(Server.class);

	private final String ip;
	private final int port;
	/**
	 * The acceptor reads these fields at each accept, so set them before bind() for the first
	 * connections to get them.
	 */
	private DefaultSessionCmdHandler sessionCmdHandler;
	private ISessionLifeCycle sessionLifeCycle;

	public Server(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public void setSessionCmdHandler(DefaultSessionCmdHandler sessionCmdHandler) {
		this.sessionCmdHandler = sessionCmdHandler;
	}

	public void setSessionLifeCycle(ISessionLifeCycle sessionLifeCycle) {
		this.sessionLifeCycle = sessionLifeCycle;
	}

	public void bind() throws IOException {
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		// A null ip binds the port on every local address.
		ss.bind(ip == null ? new InetSocketAddress(port) : new InetSocketAddress(ip, port));
		log.info("listening on " + ip + ":" + port);
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Socket s = ss.accept();
						s.setTcpNoDelay(true);
						DefaultSession session = new DefaultSession(s, sessionCmdHandler);
						// sessionCreated runs before start, so the life cycle knows of the session
						// before any of its commands is handled.
						if (sessionLifeCycle != null)
							sessionLifeCycle.sessionCreated(session);
						session.start(sessionLifeCycle);
					} catch (IOException e) {
						log.error(e, e);
					}
				}
			}
		}, "Acceptor-" + port);
		acceptor.setDaemon(true);
		acceptor.start();
	}
}
