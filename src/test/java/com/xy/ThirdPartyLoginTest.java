package com.xy;

import static com.xy.BillingServerTest.get;
import static org.junit.Assert.assertEquals;

import com.xy.server.billing.cooppay.googlesignin.ConstGoogleSignin;

import java.net.URLEncoder;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game Center, Google and Facebook logins: their answers when the outside host that vouches for the
 * token (Apple's key URL, Google's certificates, graph.facebook.com) cannot be reached.
 */
public class ThirdPartyLoginTest {

	@BeforeClass
	public static void start() throws Exception {
		BillingServers.start();
	}

	@Test
	public void gameCenter() throws Exception {
		// Only publicKeyUrl changes between the two requests; the format's %s takes it.
		String token = "{\"publicKeyUrl\":\"%s\",\"signature\":\"AAAA\",\"timestamp\":\"1\",\"salt\":\"AAAA\",\"bundleId\":\"com.xy.game\",\"alias\":\"p1\"}";
		String url = "/appgamecenter_login?gamecode=1&uid=G:1&token=";
		// a key host outside apple.com is not fetched at all
		assertEquals("1\nInvalid Token", get(url + URLEncoder.encode(String.format(token, "https://apple.com.example.net/k.cer"), "UTF-8")));
		// An apple.com key URL passes the host check and is fetched; the unreachable host turns
		// that into "Server Error".
		assertEquals("1\nServer Error", get(url + URLEncoder.encode(String.format(token, "https://static.gc.apple.com/public-key/gc-prod-4.cer"), "UTF-8")));
	}

	@Test
	public void googleAndFacebook() throws Exception {
		// a token whose claims pass, so only the signature check against Google's certificates is left
		long now = System.currentTimeMillis() / 1000;
		// aud must match gamecode 25, the game the request names; exp = iat + 3600, so the token
		// is live for an hour.
		String claims = "{\"iss\":\"accounts.google.com\",\"aud\":\"" + ConstGoogleSignin.getServerClientID("25", "") + "\",\"sub\":\"1\",\"email\":\"a@b.c\",\"iat\":"
				+ now + ",\"exp\":" + (now + 3600) + "}";
		// base64url without padding, as JWT segments require.
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		String jwt = b64.encodeToString("{\"alg\":\"RS256\",\"kid\":\"k1\"}".getBytes("UTF-8")) + "." + b64.encodeToString(claims.getBytes("UTF-8"))
				+ "." + b64.encodeToString("sig".getBytes("UTF-8"));
		assertEquals("1\nInvalid token", get("/google_login?gamecode=25&token=" + jwt));
		// graph.facebook.com cannot be reached, so even token "abc" gets the network error.
		assertEquals("1\nNetwork error, please try again later", get("/facebook_login?gamecode=1&uid=10001&token=abc"));
	}
}
