/*
 * Verifies a Google ID token posted by a client and answers in plain text. The channel is cut out
 * of the version parameter, ConstGoogleSignin turns game code and channel into the expected
 * audience, and the Google library checks the token against it. A valid token gets "0" and then
 * the email on the next line; a rejected or unverifiable token gets "1" and "Invalid token".
 */
package com.xy.server.billing.cooppay.googlesignin;

import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GoogleSigninVerifyServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(GoogleSigninVerifyServlet.class);
	
	@Override
	public void service(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		String gamecode = request.getParameter("gamecode");
		String token = request.getParameter("token");
		String version = request.getParameter("version");
		log.info("[google_login]gamecode["+ gamecode +"]version["+ version +"]try");
		response.setContentType("text/plain;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		
		String clientID = ConstGoogleSignin.getServerClientID(gamecode, getChannel(version));
		
		GoogleIdTokenVerifier verifier = new GoogleIdTokenVerifier.Builder(new NetHttpTransport(), new GsonFactory())
				.setAudience(Collections.singletonList(clientID)).build();
		
		 GoogleIdToken idToken = null;
		// Any verification exception is logged and leaves idToken null, so it ends in the failure
		// reply.
		try {
			idToken = verifier.verify(token);
		} catch (Exception e) {
			log.error(e,e);
		}
		
		if (idToken != null) {
			
			GoogleIdToken.Payload payload = idToken.getPayload();
			String email = payload.getEmail();
			
			log.info("[google_login]gamecode["+ gamecode +"]email["+ email +"]ok");
			out.println("0");
			out.println(email);
			
		} else {
			log.info("[google_login]gamecode["+ gamecode +"]fail");
			out.println("1");
			out.println("Invalid token");
		}
	}
	
	/**
	 * Returns the text between the first and second '-', or everything after the first when there
	 * is no second: "1.0-abc-2" gives "abc", "1.0-abc" gives "abc", and null, empty or dash-free
	 * input gives "".
	 */
	public static String getChannel (String version) {
		if (version == null || version.isEmpty()) {
			return "";
		}
		
		int pos1 = version.indexOf('-');
		if (pos1 == -1) {
			return "";
		}
		
		int pos2 = version.indexOf('-',pos1+1);
		if (pos2 == -1) {
			return version.substring(pos1+1);
		}
		
		return version.substring(pos1+1,pos2);
	}

}
