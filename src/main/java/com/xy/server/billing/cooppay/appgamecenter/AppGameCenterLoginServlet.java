/*
 * Verifies an Apple Game Center identity token and answers on plain-text lines: "0", uid and alias
 * on success, or "1" and a reason on failure. service parses the token JSON, accepts a
 * publicKeyUrl only over https on apple.com or its subdomains, and gets the key from keyCache or
 * by downloading an X.509 certificate. It checks the token timestamp is within one hour of now,
 * rebuilds the signed bytes from uid, bundleId, timestamp and salt, and hashes them with SHA-256.
 * The signature, decrypted with the public key, must end with that hash.
 */
package com.xy.server.billing.cooppay.appgamecenter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xy.server.account.util.Base64;
import com.xy.server.account.util.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class AppGameCenterLoginServlet
 */
public class AppGameCenterLoginServlet extends HttpServlet
{
    static private Logger log = Logger.getLogger(AppGameCenterLoginServlet.class);
    /**
     * Per-servlet map from certificate URL to public key; Hashtable makes single reads and writes
     * synchronised across request threads.
     */
    private Map<String,PublicKey> keyCache = new Hashtable<String, PublicKey>();

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException
    {
        // 1, Invalid Token
        // 1, Server Error
        // 0, playerID, nickname

        String gamecode = request.getParameter("gamecode");
        String uid = request.getParameter("uid");
        String token = request.getParameter("token");
        log.info("[appgamecenter_login]gamecode[" + gamecode + "]uid[" + uid + "]token[" + token
                + "]try");
        response.setContentType("text/plain;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        try
        {
            // Any missing token field or malformed JSON throws and is answered by the catch block
            // as a server error.
            JsonObject jso = (new JsonParser()).parse(token).getAsJsonObject();
            String publicKeyUrl = jso.get("publicKeyUrl").getAsString();
            URI keyUri = new URI(publicKeyUrl);
            String host = keyUri.getHost();
            // The host must equal apple.com or end with ".apple.com"; the dot stops a host like
            // evilapple.com from passing.
            if (!"https".equalsIgnoreCase(keyUri.getScheme()) || host == null
                    || !(host.equals("apple.com") || host.endsWith(".apple.com")))
            {
                log.info("[appgamecenter_login]invalid url");
                out.println(1);
                out.println("Invalid Token");
                return;
            }

            PublicKey publicKey;
            // A key stored under this exact URL is reused; otherwise the certificate is fetched
            // and parsed each time.
            if (keyCache.containsKey(publicKeyUrl))
            {
                publicKey = keyCache.get(publicKeyUrl);
            }
            else
            {
                ByteArrayOutputStream outData = new ByteArrayOutputStream();
                HttpUtils.httpGet(publicKeyUrl, outData);

                byte[] publicKeyData = outData.toByteArray();
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(
                        publicKeyData));
                publicKey = cert.getPublicKey();
            }

            String signature = jso.get("signature").getAsString();
            String timestamp = jso.get("timestamp").getAsString();
            // milliseconds since 1970 when the client made the signature: it is honoured for an hour
            if (Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) > 3600 * 1000L)
            {
                log.info("[appgamecenter_login]gamecode[" + gamecode + "]uid[" + uid + "]token[" + token
                        + "]expired");
                out.println(1);
                out.println("Invalid Token");
                return;
            }
            String salt = jso.get("salt").getAsString();

            String bundleID = jso.get("bundleId").getAsString();

            // Signed bytes, in order: uid in UTF-8, bundleId in UTF-8, the timestamp as an 8-byte
            // big-endian long, then the Base64-decoded salt.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.write(uid.getBytes("UTF-8"));
            dos.write(bundleID.getBytes("UTF-8"));
            dos.writeLong(Long.parseLong(timestamp));
            dos.write(Base64.decode(salt));
            dos.flush();
            byte[] signSource = bos.toByteArray();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest = messageDigest.digest(signSource);

            // Decrypting a PKCS#1 v1.5 signature with the public key recovers the signed block,
            // which carries a digest-algorithm prefix before the hash.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] uploadDigest = cipher.doFinal(Base64.decode(signature));
            if (uploadDigest.length < digest.length)
            {
                log.info("[appgamecenter_login]gamecode[" + gamecode + "]uid[" + uid + "]token["
                        + token + "]fail");
                out.println(1);
                out.println("Invalid Token");
                return;
            }
            // Only the last digest.length bytes are compared, skipping the prefix; with a 32-byte
            // SHA-256 digest and a 51-byte block, offset is 19.
            int offset = uploadDigest.length - digest.length;
            boolean match = true;
            for (int i = 0; i < digest.length; i++)
            {
                if (digest[i] != uploadDigest[offset + i])
                {
                    match = false;
                    break;
                }
            }

            if (!match)
            {
                log.info("[appgamecenter_login]gamecode[" + gamecode + "]uid[" + uid + "]token["
                        + token + "]fail");
                out.println(1);
                out.println("Invalid Token");
                return;
            }
            
            log.info("[appgamecenter_login]gamecode[" + gamecode + "]uid[" + uid + "]token[" + token
                    + "]ok");
            // Success lines are "0", the uid as sent by the client, and the alias field from the
            // token.
            out.println(0);
            out.println(uid);
            out.println(jso.get("alias").getAsString());
            return;
        }
        catch (Exception e)
        {
            // Any exception, including a download, certificate or decryption error, is logged and
            // answered as "1" and "Server Error".
            log.error(e, e);
            log.info("[appgamecenter_login]gamecode[" + gamecode + "]uid[" + uid + "]token[" + token + "]exception");
            out.println(1);
            out.println("Server Error");
            return;
        }
    }
}
