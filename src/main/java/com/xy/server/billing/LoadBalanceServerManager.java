/*
 * Tells a caller which server URLs apply to its address, based on load_balance.xml in the working
 * directory. loadConfig turns each server element into a row whose first entry is the url and
 * whose remaining entries are comma-separated IP prefixes. checkLoadConfig reloads when the file's
 * modification time differs from the last load. service prints status 0 and then every URL whose
 * prefixes match the caller. The constructor also stores itself in the static instance field.
 */
package com.xy.server.billing;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 负载均衡服务管理Servlet
 */
public class LoadBalanceServerManager extends HttpServlet {
	private static Logger log = Logger.getLogger(DownloadConfigFileServlet.class);
	public static LoadBalanceServerManager instance;
	
	protected File configFile;
	protected long lastConfigModified;
	protected Server server;
	/**
	 * Starts empty, so until a config loads, service answers only the status line.
	 */
	protected String[][] servers = new String[0][];
	
	public LoadBalanceServerManager(Server server) throws Exception {
		instance = this;
		this.server = server;

		this.configFile = new File("load_balance.xml");
		this.lastConfigModified = 0;

		// With no file the list stays empty. A file that appears later is loaded by
		// checkLoadConfig, because lastConfigModified is still 0.
		if(!this.configFile.exists())
			return;
		loadConfig();
	}

	protected void loadConfig() throws Exception {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = reader.read(this.configFile);
        Element root = doc.getRootElement();
        
        List<String[]> ret = new ArrayList<String[]>();
        for(Iterator itor = root.elementIterator("server"); itor.hasNext();) {
        	Element element = (Element)itor.next();
        	String url = element.elementText("url");
        	String ips = element.elementText("ip");
        	
        	// A server element without an ip child yields null and split throws. That aborts the
        	// whole load and keeps the previous list.
        	String[] secs = ips.split(",");
        	String[] arr = new String[secs.length + 1];
        	arr[0] = url;
        	System.arraycopy(secs, 0, arr, 1, secs.length);
        	
        	ret.add(arr);
        }
        
        String[][] arr = new String[ret.size()][];
        ret.toArray(arr);
        // The new table is built completely before this single assignment, so service never reads
        // a half-filled list.
        this.servers = arr;
        
        this.lastConfigModified = this.configFile.lastModified();
	}
	
	public void checkLoadConfig() throws Exception {
		if(this.configFile.exists() && this.configFile.lastModified() != this.lastConfigModified)
			loadConfig();
	}
	
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// 检查来源IP
		String addr = BillingUtils.getRemoteAddr(request);
		if(!server.checkIP(addr)) {
			log.warn("Possible attack from [" + addr + "] is rejected.");
			return;
		}
		
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println(0);	//返回状态码
		
		for(int i = 0; i < this.servers.length; i++) {
			boolean match = false;
			for(int j = 1; j < this.servers[i].length; j++) {
				// Prefixes match the address string literally: 10.1. matches 10.1.2.3. The break
				// prints each URL at most once even when several prefixes match.
				if(addr.startsWith(this.servers[i][j])) {
					match = true;
					break;
				}
			}
			if(match)
				out.println(this.servers[i][0]);
		}
	}
}
