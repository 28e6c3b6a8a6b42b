/*
 * Standalone HTTP forwarder. main reads ports and host from billing_config.properties, and the
 * constructor starts an embedded Jetty server routing every path to this servlet. Each request's
 * method, URI, query, headers and body are replayed against the backend host and port. The
 * backend's status, headers and body are copied back to the client. The backend port can change at
 * runtime through the billing.port file. A text dump of each exchange is built in memory and
 * printed to standard output.
 */
package com.xy.server.billing;

import com.xy.net.http.JettyServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.PropertiesConfiguration;

public class ProxyServer extends HttpServlet {
	private static final long serialVersionUID = -8323456901842334937L;

	protected String serverHost;
	protected int proxyPort;
	/**
	 * Backend port, replaced by reloadServerPort whenever billing.port changes, so it is read
	 * fresh on each request.
	 */
	protected int serverPort;
	
	protected File portFile;
	protected long portFileModifyTime;
	
	protected JettyServer httpServer;
	
	public ProxyServer(int proxyPort, String serverHost, int serverPort) throws Exception {
		this.proxyPort = proxyPort;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		
		this.portFile = new File("billing.port");
		
		this.httpServer = new JettyServer("0.0.0.0", this.proxyPort, 3, 50);
		this.httpServer.addServlet("/*", this);
		this.httpServer.start();
		
		// This setting is static, so it affects every HttpURLConnection in the JVM. Backend 3xx
		// answers therefore reach the client as they are instead of being followed by the proxy.
		HttpURLConnection.setFollowRedirects(false); //是否http自动重定向
	}

	protected void reloadServerPort() throws IOException {
		// Locking on the shared File keeps concurrent requests from reading the file and updating
		// the stored time at the same moment.
		synchronized(this.portFile) {
			if(this.portFile.exists() && this.portFile.lastModified() != this.portFileModifyTime) {
				// The file content must parse as an integer. Otherwise the exception leaves
				// service, and because the time is not updated, the next request tries again.
				this.serverPort = Integer.parseInt(BillingUtils.loadFileContent(this.portFile));
				this.portFileModifyTime = this.portFile.lastModified();
			}
		}
	}
	
	protected byte[] readAndCloseStream(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[256];
			int len;
			// read returns -1 only at end of stream; zero-length reads are skipped.
			while((len = is.read(buf)) >= 0) {
				if(len > 0)
					bos.write(buf, 0, len);
			}
		} finally {
			is.close();
		}
		return bos.toByteArray();
	}
	
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		StringWriter logSW = new StringWriter();
		PrintWriter logOut = new PrintWriter(logSW);
		
		logOut.println("============================================================");
		logOut.println(new Date());
		logOut.println("Request from: " + req.getRemoteAddr());

		String queryString = req.getQueryString();
		if(queryString != null)
			logOut.println(req.getMethod() + " " + req.getRequestURI() + "?" + req.getQueryString());
		else
			logOut.println(req.getMethod() + " " + req.getRequestURI());
		
		Map<String, String> headers = new HashMap<String, String>();
		for(Enumeration headerNames = req.getHeaderNames(); headerNames.hasMoreElements();) {
			String headerName = (String)headerNames.nextElement();
			String headerValue = req.getHeader(headerName);
			logOut.println(headerName + ": " + headerValue);
			headers.put(headerName, headerValue);
		}
		// Host is dropped so the connection sets the backend's own. Billing-Client-Addr carries
		// the caller's address, because the backend sees only the proxy.
		headers.remove("Host");
		headers.put("Billing-Client-Addr", req.getRemoteAddr());
		
		// The body is fully buffered here because its length decides below whether output is
		// enabled.
		byte[] reqData = readAndCloseStream(req.getInputStream());
		
		logOut.println();
		try {
			// This String constructor replaces malformed UTF-8 bytes rather than throwing, so the
			// fallback covers only an unsupported charset name.
			logOut.println(new String(reqData, "UTF-8"));
		} catch(Exception e) {
			logOut.println(new String(reqData, "ISO-8859-1"));
		}
		logOut.println();
		
		HttpURLConnection conn = null;
		try {
			reloadServerPort();
			
			String redirectURL = "http://" + this.serverHost + ":" + this.serverPort + req.getRequestURI();
			if(queryString != null)
				redirectURL = redirectURL + "?" + queryString;
			conn = (HttpURLConnection)new URL(redirectURL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(req.getMethod());
			
			for(String headerName : headers.keySet())
				conn.setRequestProperty(headerName, headers.get(headerName));
			
			// Output is enabled only when there is a body. With doOutput set, HttpURLConnection
			// would turn a GET into a POST.
			if(reqData.length > 0) {
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(reqData);
				os.close();
			}
			
			int retCode = conn.getResponseCode();
			byte[] respData;
			try {
				// getInputStream throws for error status codes. The error stream then carries the
				// backend's error body, so the client still receives it.
				respData = readAndCloseStream(conn.getInputStream());
			} catch(Exception e) {
				InputStream es = conn.getErrorStream(); // null when the error answer has no body
				respData = es != null ? readAndCloseStream(es) : new byte[0];
			}
			
			resp.setStatus(retCode);
			String contentType = conn.getContentType();
			if(contentType != null)
				resp.setContentType(conn.getContentType());
			
			// Length and type come from the buffered body and the connection. Those two headers,
			// and the null key that holds the status line, are skipped in the copy below to avoid
			// duplicates.
			resp.setContentLength(respData.length);
			
			Map<String, List<String>> map = conn.getHeaderFields();
			for (String headerName : map.keySet()) {
				for (String headerValue : map.get(headerName)) {
					if(headerName == null)
						logOut.println(headerValue);
					else
						logOut.println(headerName + ": " + headerValue);
					if(headerName == null || headerName.equals("Content-Length") || headerName.equals("Content-Type"))
						continue;
					resp.addHeader(headerName, headerValue);
				}
			}
			
			// An empty body is not written, leaving only the status and headers.
			if(respData.length > 0) {
				OutputStream os = resp.getOutputStream();
				os.write(respData);
				os.close();
			}
			
			logOut.println();
			try {
				logOut.println(new String(respData, "UTF-8"));
			} catch(Exception e) {
				logOut.println(new String(respData, "ISO-8859-1"));
			}
			logOut.flush();
			// The dump is printed only after a successful forward; if forwarding throws, the
			// collected text is dropped.
			System.out.println(logSW.toString());
		} finally {
			// disconnect runs on both the normal and the exception path.
			if(conn != null)
				conn.disconnect();
		}
	}
	
	public static void main(String[] args) throws Exception {
        // getInt and getString without defaults make a missing key fail startup.
        PropertiesConfiguration configuration = new PropertiesConfiguration("billing_config.properties");
        int proxyPort = configuration.getInt("proxy_port");
        String serverHost = configuration.getString("host");
        int serverPort = configuration.getInt("port");
        new ProxyServer(proxyPort, serverHost, serverPort);
	}
}
