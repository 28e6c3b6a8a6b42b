/*
 * Checks a Facebook login by asking the Graph API for the claimed uid with the client's access
 * token and an HMAC proof of that token, then answering in two plain-text lines. The app secret is
 * read once when the servlet is built and is then used by every request through appSecretProof. A
 * matching id gives "0" and the user's name. A different id gives "1" with an invalid-token
 * message, and a non-200 status or any exception gives "1" with a network-error message.
 */
package com.xy.server.billing.cooppay.facebook;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xy.server.account.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Verifies a Facebook access token by asking the Graph API for the user and comparing the returned id;
 * the request carries the token's appsecret_proof, so a token granted to another app is refused.
 */
public class FacebookLoginServlet extends HttpServlet{
    private static Logger log = Logger.getLogger(FacebookLoginServlet.class);
    /**
     * Key for every appsecret_proof; it is set once in the constructor and only read after that.
     */
    private String appSecret;

    public FacebookLoginServlet() throws ConfigurationException{
        // If the properties file cannot be loaded, PropertiesConfiguration throws
        // ConfigurationException, so the servlet cannot be constructed.
        appSecret = new PropertiesConfiguration("billing_config.properties").getString("facebook_app_secret");
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        String gamecode = request.getParameter("gamecode");
        String uid = request.getParameter("uid");
        String token = request.getParameter("token");
        
        log.info("[facebook_login]gamecode[" + gamecode + "]uid[" + uid + "]try");
        response.setContentType("text/plain;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");

        PrintWriter out = response.getWriter();

        // The proof is computed before the try block, so a failure inside appSecretProof leaves
        // service as an IOException instead of producing the network-error reply.
        String url = String.format("https://graph.facebook.com/%s?access_token=%s&appsecret_proof=%s", uid, token, appSecretProof(token));

        GetMethod method = new GetMethod(url);
        method.addRequestHeader("Connection", "close");

        try{
            HttpClient httpclient = new HttpClient();
            // Each timeout is 30000 ms: up to 30 s to connect and up to 30 s for each blocking
            // read.
            httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
            httpclient.getParams().setSoTimeout(30000); //set read timeout

            int code = httpclient.executeMethod(method);
            // Only HTTP 200 is parsed; any other status from the Graph API falls to the
            // network-error branch.
            if (code == 200){
                String str = method.getResponseBodyAsString();
                log.info("[facebook_login]result[" + Util.makeSingleLine(str) + "]");

                JsonParser parser = new JsonParser();
                JsonObject jso = parser.parse(str).getAsJsonObject();
                // The token is accepted only if the id the Graph API resolved equals the uid the
                // client claimed; a reply without "id" throws and is handled by the catch below.
                if (uid.equals(jso.get("id").getAsString())){
                    log.info("[facebook_login]gamecode[" + gamecode + "]uid[" + uid + "]ok");
                    out.println("0");
                    out.println(jso.get("name").getAsString());
                }else{
                    log.info("[facebook_login]gamecode[" + gamecode + "]uid[" + uid + "]fail");
                    out.println("1");
                    out.println("Invalid access token");
                }
            }else{
                log.info("[facebook_login]fatalerror[" + code + "]");
                out.println("1");
                out.println("Network error, please try again later");
            }
        }catch (Exception ex){
            log.info("[facebook_login]exception");
            log.error(ex, ex);
            out.println("1");
            out.println("Network error, please try again later");
        }finally{
            // Runs on every path, including exceptions, so the connection is always released.
            method.releaseConnection();
        }
        
    }

    /** HMAC-SHA256 of the token under the app secret, in hex. */
    private String appSecretProof(String token) throws IOException{
        try{
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA256"));
            // Signum 1 reads the MAC bytes as unsigned, and %064x pads to 64 hex digits, since a
            // 32-byte MAC would otherwise lose leading zeros; for example, a MAC starting 00 0a
            // prints as "000a..." and not "a...".
            return String.format("%064x", new BigInteger(1, mac.doFinal(String.valueOf(token).getBytes("UTF-8"))));
        }catch (GeneralSecurityException ex){
            // Wraps the checked crypto exceptions so callers deal only with IOException.
            throw new IOException(ex);
        }
    }
    
}
