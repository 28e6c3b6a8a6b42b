package com.xy.server.billing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by the billing servlets and the proxy.
 */
public class BillingUtils {

	/**
	 * The client address: the Billing-Client-Addr header that ProxyServer adds, when the peer is a
	 * trusted address (the proxy); else the peer address.
	 */
	public static String getRemoteAddr(HttpServletRequest req) {
		// The header is used only when the direct peer passes checkIP; from any other peer it is
		// ignored.
		String addr = req.getHeader("Billing-Client-Addr");
		return addr != null && Server.instance.checkIP(req.getRemoteAddr()) ? addr : req.getRemoteAddr();
	}

	/** The file's text (UTF-8), trimmed. */
	public static String loadFileContent(File f) throws IOException {
		// The trim drops a trailing newline, and saveFileContent writes the text as given, adding
		// none.
		return new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
	}

	public static void saveFileContent(File f, String content) throws IOException {
		Files.write(f.toPath(), content.getBytes("UTF-8"));
	}
}
