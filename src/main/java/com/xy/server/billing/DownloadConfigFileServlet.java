/*
 * Sends one file from under the working directory as raw bytes. A request must pass the Server's
 * IP check, carry the fixed download password and name a file. isInsideWorkingDir then resolves
 * the path canonically before anything is read.
 */
package com.xy.server.billing;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

class DownloadConfigFileServlet extends HttpServlet {
	private static Logger log = Logger.getLogger(DownloadConfigFileServlet.class);

	protected Server server;
	
	public DownloadConfigFileServlet(Server server) {
		this.server = server;
	}
	
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// 检查来源IP
		String addr = BillingUtils.getRemoteAddr(request);
		if(!server.checkIP(addr)) {
			log.warn("Possible attack from [" + addr + "] is rejected.");
			return;
		}

		// The content type and stream are obtained before the password and name checks, so a
		// rejected request still ends as an empty octet-stream reply.
		response.setContentType("application/octet-stream");
		OutputStream os = response.getOutputStream();
		
		//读取文件
        String fileName = request.getParameter("filename");
        String password = request.getParameter("password");
        
        // A wrong or missing password ends the request silently with no body.
        if(!"<DOWNLOAD_PASSWORD>".equals(password)){
           return;
        }
        if(fileName == null){
           return;
        }
        try {
            
            File f = new File(fileName);
            if(!isInsideWorkingDir(f)) {
                log.warn("Rejected download of [" + fileName + "] from [" + addr + "].");
                return;
            }
            // The whole file is loaded into one buffer sized by its length. If the file shrinks
            // meanwhile, readFully throws EOFException, which the catch below logs.
            int length = (int)f.length();
            FileInputStream fis = new FileInputStream(f);
            byte[] buf = new byte[length];
            new DataInputStream(fis).readFully(buf);
            fis.close();
            os.write(buf);
        } catch (IOException ioe) {
        	log.error(ioe, ioe);
        }
	}

	/**
	 * Canonicalizing resolves ".." and symlinks. The trailing separator keeps a sibling directory
	 * from matching: with base /srv/app/, a file in /srv/app2 fails, and ../x resolves outside the
	 * base.
	 */
	static boolean isInsideWorkingDir(File f) throws IOException {
		String base = new File(".").getCanonicalPath();
		if(!base.endsWith(File.separator))
			base = base + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}
}
