/*
 * Holds the Google Play applications and their purchasable items from googleplay_config.xml, and
 * answers lookups and receipt-signature checks against them. loadConfig turns each product element
 * into an Application with a Purchase array, and replaces the whole list only after the full file
 * has parsed. checkLoadConfig reloads only when the file's modification time differs from the time
 * recorded at the last load. The lookup and signature methods all go through findApplication,
 * which matches bundle id and version and falls back to a versionless entry for the bundle.
 */
package com.xy.server.billing.cooppay.googleplay;

import com.xy.server.account.util.Base64;
import com.xy.server.billing.Server;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ConstGooglePlay {
    private static Logger log = Logger.getLogger(ConstGooglePlay.class);
    
    /**
     * One product element: bundle id, optional version, base64 public key, its purchases, and a
     * currency that falls back to the server default.
     */
    public static class Application{
        public String bundleID;
        public String version;
        public String publicKey;
        public Purchase[] purchases;
        public String currency;
    }

    /**
     * One purchase element; price and imoney are parsed as ints from the element's attributes.
     */
    public static class Purchase{
        public String id;
        public String name;
        public int price; 
        public int imoney;
    }

    /**
     * Starts empty, so lookups find nothing until loadConfig has run; a load assigns a new list
     * instead of editing this one.
     */
    private static List<Application> appList = new ArrayList<Application>();
    private static long configFileModifyTime; //modification time of the config file when it was last loaded

    public static void loadConfig() throws Exception{
        SAXReader reader = new SAXReader();
        // Turning off external general and parameter entities stops the parser from pulling in
        // outside files or URLs named in the XML.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        File f = new File("googleplay_config.xml");
        // The time is recorded before parsing, so if the parse throws, checkLoadConfig still sees
        // the new time and does not retry until the file changes again.
        configFileModifyTime = f.lastModified();
        
        Document doc = reader.read(f);
        Element root = doc.getRootElement();

        List<Application> newProductList = new ArrayList<Application>();
        
        Iterator productIterator = root.elementIterator("product");
        while (productIterator.hasNext()){
            Application product = new Application();
            Element element = (Element)productIterator.next();
            product.bundleID = element.attributeValue("bid");
            product.version = element.attributeValue("version");
            product.publicKey = element.elementText("public_key");
            Iterator purchaseIterator = element.elementIterator("purchase");
            List<Purchase> plist = new ArrayList<Purchase>();
            while (purchaseIterator.hasNext()){
                Element purchaseElement = (Element)purchaseIterator.next();
                Purchase newp = new Purchase();
                newp.id = purchaseElement.attributeValue("id");
                newp.name = purchaseElement.attributeValue("title");
                // A missing or non-numeric price or imoney throws NumberFormatException and aborts
                // the whole load, and the previous list stays in place.
                newp.price = Integer.parseInt(purchaseElement.attributeValue("price"));
                newp.imoney = Integer.parseInt(purchaseElement.attributeValue("imoney"));
                plist.add(newp);
            }
            Purchase[] arr = new Purchase[plist.size()];
            plist.toArray(arr);
            product.purchases = arr;
            if (element.element("currency") != null){
                product.currency = element.elementText("currency");
            }else{
                product.currency = Server.instance.defaultCurrency;
            }
            newProductList.add(product);
        }
        appList = newProductList;
    }

    public static void checkLoadConfig() throws Exception{
        File f = new File("googleplay_config.xml");
        // Any difference in modification time triggers a reload, not only a newer one.
        if (configFileModifyTime != f.lastModified()){
            loadConfig();
        }
    }

    public static Application findApplication(String bid, String version){
        for (int i = 0; i < appList.size(); i++){
            Application product = appList.get(i);
            // Versions match when both are null or the strings are equal. For example, with
            // entries (com.a, "2") and (com.a, null), version "2" returns the first entry and
            // version "3" reaches the fallback and returns the second.
            if (product.bundleID.equals(bid) && (product.version == version || product.version != null && product.version.equals(version))){
                return product;
            }
        }
        // fall back to an entry without a version for this bundle
        for (int i = 0; i < appList.size(); i++){
            Application product = appList.get(i);
            if (product.bundleID.equals(bid) && product.version == null){
                return product;
            }
        }
        return null;
    }

    public static boolean isAppValid(String bid, String version){
        return findApplication(bid, version) != null;
    }

    public static Purchase findPurchase(String bid, String version, String purchaseID){
        Application app = findApplication(bid, version);
        if (app == null){
            return null;
        }
        // Returns the first purchase with this id; any later duplicates are never reached.
        for (int i = 0; i < app.purchases.length; i++){
            if (app.purchases[i].id.equals(purchaseID)){
                return app.purchases[i];
            }
        }
        return null;
    }

    public static Purchase[] listPurchases(String bid, String version){
        Application app = findApplication(bid, version);
        if (app == null){
            return null;
        }
        // Returns the stored array itself, not a copy.
        return app.purchases;
    }

    public static boolean verifySign(String bid, String version, String receipt, String signature){
        Application app = findApplication(bid, version);
        if (app == null){
            return false;
        }
        
        try{
            // The config holds the key as base64 of an X.509-encoded RSA public key.
            byte[] decodedKey = Base64.decode(app.publicKey);
            KeyFactory keyFactory = KeyFactory.getInstance( "RSA" );
            PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

            // SHA1withRSA is checked over the UTF-8 bytes of the receipt exactly as received, so
            // any re-serialised form of the JSON would fail verification.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(receipt.getBytes("UTF-8"));
                
            if (sig.verify( Base64.decode(signature))){
                return true;
            }else{
                return false;
            }
        }catch (Exception ex){
            log.error(ex, ex);
            return false;
        }
    }
    
}
