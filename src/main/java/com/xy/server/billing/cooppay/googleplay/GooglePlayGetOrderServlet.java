/*
 * Gives a Google Play client the URL it must call later to have a purchase verified, after
 * checking the account, the application and the product. The reply is two text lines. The first is
 * a code: 0 ok, -1 unknown account, -2 unknown bid/version, -3 unknown product. The second is an
 * error message or the verify URL. The URL carries the order context, which
 * GooglePlayVerifyReceiptServlet reads back as request parameters.
 */
package com.xy.server.billing.cooppay.googleplay;

import com.xy.server.account.bean.Account;
import com.xy.server.billing.Resources;
import com.xy.server.billing.Server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GooglePlayGetOrderServlet extends HttpServlet{
    private static Logger log = Logger.getLogger(GooglePlayGetOrderServlet.class);

    private Server server;

    public GooglePlayGetOrderServlet(Server server){
        this.server = server;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        // id and gamecode are required; a missing or non-numeric value throws
        // NumberFormatException before anything is written.
        int id = Integer.parseInt(request.getParameter("id"));
        int gameCode = Integer.parseInt(request.getParameter("gamecode"));
        String channel = request.getParameter("channel");
        String partition = request.getParameter("partition");
        // partition, clientid and model default to an empty string, so they reach
        // URLEncoder.encode as non-null values and appear as empty parameters.
        if (partition == null){
            partition = "";
        }
        String clientid = request.getParameter("clientid");
        if (clientid == null){
            clientid = "";
        }
        String model = request.getParameter("model");
        if (model == null){
            model = "";
        }
        String roleid = request.getParameter("roleid");
        String bid = request.getParameter("bid");
        String version = request.getParameter("version");
        String product = request.getParameter("product");

        log.info("[googleplay_order]id[" + id + "]gamecode[" + gameCode + "]channel[" + channel + "]partition[" 
                + partition + "]clientid[" +clientid + "]model[" +model + "]roleid[" + roleid + "]bid[" + bid + "]version[" + version 
                + "]product[" + product + "]try");
        response.setContentType("text/plain;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");

        PrintWriter out = response.getWriter();

        Account acc = server.findAccount(id);
        if (acc == null){
            log.info("[googleplay_order]account not found");
            out.println("-1"); //account_id not found
            out.println(Resources.getMessage("appstore.invalid_account"));
            return;
        }

        //check that the application exists
        if (!ConstGooglePlay.isAppValid(bid, version)){
            log.info("[googleplay_order] invalid application");
            out.println("-2");
            out.println(Resources.getMessage("appstore.forbidden"));
            return;
        }

        // Checked separately from isAppValid so the reply can tell an unknown application (-2)
        // from an unknown product (-3).
        ConstGooglePlay.Purchase productInfo = ConstGooglePlay.findPurchase(bid, version, product);
        if (productInfo == null){
            log.info("[googleplay_order] invalid purchase");
            out.println("-3");
            out.println(Resources.getMessage("appstore.forbidden"));
            return;
        }

        out.println("0");
        // channel, roleid and version pass through String.valueOf, so an absent one is sent as the
        // text "null". The product id is not in the URL; the verify step reads it from the
        // receipt.
        out.println(server.getServerURL() + "/googleplay_verify_receipt?gamecode=" + gameCode + "&accountid=" + id + "&partition=" + URLEncoder.encode(partition, "UTF-8") + "&channel=" + URLEncoder.encode(String.valueOf(channel), "UTF-8") + "&clientid=" + URLEncoder.encode(clientid, "UTF-8") + "&model=" + URLEncoder.encode(model, "UTF-8") + "&roleid=" + URLEncoder.encode(String.valueOf(roleid), "UTF-8") + "&bid=" + bid + "&version=" + URLEncoder.encode(String.valueOf(version), "UTF-8"));
        log.info("[googleplay_order]id[" + id + "]gamecode[" + gameCode + "]channel[" + channel + "]partition[" 
                + partition + "]clientid[" +clientid + "]model[" +model + "]roleid[" + roleid + "]bid[" + bid + "]version[" + version 
                + "]product[" + product + "]ok");
    }
    
}
