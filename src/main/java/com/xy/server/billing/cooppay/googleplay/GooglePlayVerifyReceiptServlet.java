/*
 * Credits a Google Play purchase. It parses the receipt JSON and checks the purchase state and the
 * RSA signature. It then finds the account, application and product, records an order, charges the
 * account and sends a notification. Each refusal and the success reply write only the purchase
 * token, so the body alone does not tell them apart. The duplicate check, order creation and
 * charge run under a lock on Order_CoopPay.class, so within this JVM two requests for the same
 * order id cannot both pass the check.
 */
package com.xy.server.billing.cooppay.googleplay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xy.server.account.bean.Account;
import com.xy.server.account.util.JsonUtil;
import com.xy.server.account.util.Util;
import com.xy.server.billing.ChargeResult;
import com.xy.server.billing.Server;
import com.xy.server.billing.cooppay.GooglePlayPurchaseToken;
import com.xy.server.billing.cooppay.GooglePlayPurchaseTokenDAO;
import com.xy.server.billing.cooppay.Order_CoopPay;
import com.xy.server.billing.cooppay.Order_CoopPayDAO;
import com.xy.server.billing.notify.ChargeNotifyManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GooglePlayVerifyReceiptServlet extends HttpServlet{
    private static Logger log = Logger.getLogger(GooglePlayVerifyReceiptServlet.class);

    private Server server;

    public GooglePlayVerifyReceiptServlet(Server server){
        this.server = server;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        String gamecode = request.getParameter("gamecode");
        String accountid = request.getParameter("accountid");
        String partition = request.getParameter("partition");
        String channel = request.getParameter("channel");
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
        String receipt = request.getParameter("receipt");
        String signature = request.getParameter("signature");
        
        response.setContentType("text/plain;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
                
        PrintWriter out = response.getWriter();

        log.info("[googleplay_verify]gamecode[" + gamecode + "]accountid[" + accountid + "]partition["
                + partition + "]channel[" + channel + "]bid[" + bid + "]version[" + version + "]receipt[" + Util.makeSingleLine(receipt) + "]signature[" + signature + "]try");

        JsonParser parser = new JsonParser();  //create json parser
        // The receipt must be a JSON object with productId, purchaseState and purchaseToken; if it
        // is absent or malformed, an exception is thrown before any reply is written.
        JsonObject jso = parser.parse(receipt).getAsJsonObject();
        
        String productId = jso.get("productId").getAsString();
        int purchaseState = jso.get("purchaseState").getAsInt();
        String purchaseToken = jso.get("purchaseToken").getAsString();

        String orderID = JsonUtil.getString(jso, "orderId", null);
        boolean testOrder = false;
        if(orderID==null){
            // receipts without an order id are test purchases
            testOrder = true;
            // nameUUIDFromBytes gives a name-based UUID that depends only on the bytes, so the
            // same purchase token always yields the same "TEST" plus 32-hex-digit id, and a
            // resubmitted test receipt is caught as a duplicate.
            orderID = "TEST" + UUID.nameUUIDFromBytes(purchaseToken.getBytes("UTF-8")).toString().replace("-", "");
        }
        //判断purchaseState==0否？

        if (purchaseState != 0){
            log.info("[googleplay_verify]orderid[" + orderID + "]invalid purchase state");
            out.println(purchaseToken);
            return;
        }

        //验证签名
        if (!ConstGooglePlay.verifySign(bid, version, receipt, signature)){
            log.info("[googleplay_verify]orderid[" + orderID + "]verify sign failed");
            out.println(purchaseToken);
            return;
        }

        Account acc = server.findAccount(Integer.parseInt(accountid));
        if (acc == null){
            log.info("[googleplay_verify]orderid[" + orderID + "]account not found");
            out.println(purchaseToken);
            return;
        }

        // The version patch must contain a hyphen; the part after the first one becomes the
        // version code, so "1.2-37-x" gives "37", and a value without a hyphen throws.
        String versioncode = acc.getVersionPatch().split("-")[1];
        
        ConstGooglePlay.Application application = ConstGooglePlay.findApplication(bid, version);
        ConstGooglePlay.Purchase product = ConstGooglePlay.findPurchase(bid, version, productId);

        if (application == null || product == null){
            log.info("[googleplay_verify]orderid[" + orderID + "]invalid product");
            out.println(purchaseToken);
            return;
        }

        synchronized (Order_CoopPay.class){
            Order_CoopPayDAO dao = new Order_CoopPayDAO();
            // Duplicates are keyed by the partner "GOOGLE" and the order id, checked before
            // insertion inside the same lock.
            Order_CoopPay order = dao.getByOrderID("GOOGLE", orderID);
            if (order != null){
                log.info("[googleplay_verify]orderid[" + orderID + "]duplicated");
                out.println(purchaseToken);
                return;
            }

            order = new Order_CoopPay();
            order.setPartner("GOOGLE");
            order.setAccountID(acc.getId());
            order.setUserName(acc.getName());
            order.setCreateTime(new Date());
            // The row is inserted first with status 0 and zero amounts, then filled in and updated
            // to status 1 after charging; if charging throws, the row keeps these first values.
            order.setStatus(0);
            order.setMoney(0);

            order.setGameCode(Integer.parseInt(gamecode));
            order.setImoney(0);
            order.setChannel(channel);
            order.setPartition(partition);
            order.setClientID(clientid);
            order.setModel(model);
            order.setAppID(bid);
            order.setProductID(productId);

            dao.create(order);

            try{
                order.setStatus(1);
                order.setNotifyTime(new Date());
                order.setOrderID(orderID);
                order.setCurrency(application.currency);
                order.setMoney(product.price);
                // Credited in-game money is the configured imoney times 100; for example, imoney
                // 60 is stored and charged as 6000.
                order.setImoney(product.imoney * 100);
                // A test order is charged with money 0 but still receives the full imoney; a real
                // order passes the configured price.
                ChargeResult cresult = server.charge(order.getGameCode(), order.getAccountID(), order.getImoney(), 0, testOrder ? 0 : order.getMoney(), order.getCurrency(), "GOOGLE", order.getPartition(), versioncode, "", "", "", "", "");
                order.setFeeID(cresult.feeID);
                dao.update(order);
                out.println(purchaseToken);
                log.info("[googleplay_verify]gamecode[" + gamecode + "]accountid[" + accountid + "]partition["
                        + partition + "]channel[" + channel + "]bid[" + bid + "]version[" + version + "]tid["
                        + orderID + "]product[" + productId
                        + "]money[" + order.getMoney()
                        + "]amount[" + order.getImoney() + "]ok");

                if (testOrder){
                    // For a test order the notification carries the configured price, even though
                    // the charge recorded 0.
                    cresult.money = order.getMoney();
                }

                //Send the notification
                ChargeNotifyManager.onChargeOK(cresult, cresult.channel, productId, order.getOrderID(), roleid );

                // The purchase token is stored once per order id; if a row for this id already
                // exists, nothing is added.
                GooglePlayPurchaseTokenDAO tdao = new GooglePlayPurchaseTokenDAO();
                GooglePlayPurchaseToken tr = tdao.getByOrderID(orderID);
                if (tr == null){
                    tr = new GooglePlayPurchaseToken();
                    tr.setOrderID(orderID);
                    tr.setPurchaseToken(purchaseToken);
                    tr.setCreateTime(new Date());
                    tdao.create(tr);
                }

            }catch (Exception ex){
                log.error(ex, ex);
                log.info("[googleplay_verify]orderid[" + orderID + "]exception");
                // Only exceptions thrown after the order row exists reach this handler, and they
                // answer with HTTP 500 in place of the token.
                response.sendError(500);
            }
        }

    }
    
}
