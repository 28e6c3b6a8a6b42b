/*
 * Wraps an embedded Jetty 6 server. The constructor sets up one non-blocking connector on
 * host:port, a queued thread pool bounded by minThreads and maxThreads, and a root context without
 * HTTP sessions. addServlet registers servlets under that context, and start() begins serving.
 */
package com.xy.net.http;

import javax.servlet.http.HttpServlet;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.QueuedThreadPool;

/**
 * Jetty 6 HTTP server on one host:port; servlet instances are registered in one root Context,
 * so the container calls their init(ServletConfig).
 */
public class JettyServer {
	private Server server = new Server();
	private Context context;

	public JettyServer(String host, int port, int minThreads, int maxThreads) {
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost(host);
		connector.setPort(port);
		server.addConnector(connector);
		QueuedThreadPool pool = new QueuedThreadPool();
		pool.setMinThreads(minThreads);
		pool.setMaxThreads(maxThreads);
		server.setThreadPool(pool);
		// Passing the server to the constructor makes this context the server's handler, so
		// servlets added later are served after start().
		context = new Context(server, "/", Context.NO_SESSIONS);
	}

	public void addServlet(String pathSpec, HttpServlet servlet) {
		context.addServlet(new ServletHolder(servlet), pathSpec);
	}

	public void start() throws Exception {
		server.start();
	}
}
