package com.xy.server.billing.cooppay.facebook;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xy.server.account.util.Util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Verifies a Facebook access token by asking the Graph API for the user and comparing the returned id.
 */
public class FacebookLoginServlet extends HttpServlet{
    private static Logger log = Logger.getLogger(FacebookLoginServlet.class);

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        String gamecode = request.getParameter("gamecode");
        String uid = request.getParameter("uid");
        String token = request.getParameter("token");
        
        log.info("[facebook_login]gamecode[" + gamecode + "]uid[" + uid + "]try");
        response.setContentType("text/plain;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");

        PrintWriter out = response.getWriter();

        String url = String.format("https://graph.facebook.com/%s?access_token=%s", uid, token);

        GetMethod method = new GetMethod(url);
        method.addRequestHeader("Connection", "close");

        try{
            HttpClient httpclient = new HttpClient();
            httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
            httpclient.getParams().setSoTimeout(30000); //set read timeout

            int code = httpclient.executeMethod(method);
            if (code == 200){
                String str = method.getResponseBodyAsString();
                log.info("[facebook_login]result[" + Util.makeSingleLine(str) + "]");

                JsonParser parser = new JsonParser();
                JsonObject jso = parser.parse(str).getAsJsonObject();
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
            method.releaseConnection();
        }
        
    }
    
}
