/*
 * Looks up a server client ID by game code and channel in CONFIG.
 */
package com.xy.server.billing.cooppay.googlesignin;

/**
 * 
 * google登陆配置
 *
 */
public class ConstGoogleSignin {
	
	// gamecode serverclientid channel 
	public static String CONFIG[][] = {
		{"25","YOUR_SERVER_CLIENT_ID_1.apps.googleusercontent.com","CCCCADPL"},
		{"25","YOUR_SERVER_CLIENT_ID_2.apps.googleusercontent.com","*"}
	};
	
	public static String getServerClientID(String gameCode,String channel) {
		for (int i = 0; i < CONFIG.length; i++) {
			// First match wins: the "CCCCADPL" row precedes the "*" row, which accepts any
			// channel; no match returns null.
			if (gameCode.equals(CONFIG[i][0]) && (CONFIG[i][2].equals("*") || CONFIG[i][2].equals(channel))) {
				return CONFIG[i][1];
			}
		}
		return null;
	}

}
