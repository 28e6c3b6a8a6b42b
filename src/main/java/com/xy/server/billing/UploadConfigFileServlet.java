/*
 * Stores an uploaded file. After the inherited address check, a fixed password comparison and the
 * inherited isInsideWorkingDir check, the request body is copied to the named file, replacing any
 * existing one. Each rejection returns an empty response without an error status.
 */
package com.xy.server.billing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Counterpart of DownloadConfigFileServlet: writes the request body to ?filename= inside the working directory.
 */
class UploadConfigFileServlet extends DownloadConfigFileServlet {
	private static Logger log = Logger.getLogger(UploadConfigFileServlet.class);

	public UploadConfigFileServlet(Server server) {
		super(server);
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// 检查来源IP
		String addr = BillingUtils.getRemoteAddr(request);
		// The check runs on the forwarded address, which getRemoteAddr honours only when the peer
		// itself passes checkIP.
		if(!server.checkIP(addr)) {
			log.warn("Possible attack from [" + addr + "] is rejected.");
			return;
		}

		// taken before any getParameter, so that a form-typed body is not read as form fields
		InputStream body = request.getInputStream();
		String fileName = request.getParameter("filename");
		String password = request.getParameter("password");
		// A wrong password or a missing filename ends the request silently, without logging.
		if(!"<DOWNLOAD_PASSWORD>".equals(password) || fileName == null) {
			return;
		}
		// A relative name resolves against the process's working directory.
		File f = new File(fileName);
		if(!isInsideWorkingDir(f)) {
			log.warn("Rejected upload of [" + fileName + "] from [" + addr + "].");
			return;
		}
		// The body is streamed straight into the file; REPLACE_EXISTING overwrites a file that is
		// already there.
		Files.copy(body, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		log.info("Uploaded [" + fileName + "] from [" + addr + "].");
		response.getWriter().print("ok");
	}
}
