/*
 * Loads gift codes from giftCode.json in the working directory and tracks which ones are still
 * free, checking them against codes already recorded through the two DAOs. usegiftMap and wxMap
 * stay null until loadjson fills them, so loadjson runs before checkCode or getWxCode rely on
 * them. checkCode redeems a known code for a user. getWxCode hands an openid its stored code, or
 * else a random free one. Both claim codes from the shared pool allcancode, which shrinks as codes
 * are taken.
 */
package com.xy.server.account;

import com.alibaba.fastjson.JSON;
import com.xy.server.account.bean.GiftCode;
import com.xy.server.account.bean.ShareCode;
import com.xy.server.account.bean.WxShareCode;
import com.xy.server.account.dao.ShareCodeDAO;
import com.xy.server.account.dao.WxShareCodeDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ShareCodeService {

	private static Logger log = Logger.getLogger(ShareCodeService.class);
	
	/**
	 * Codes with no redemption or openid record at load time; checkCode and getWxCode remove
	 * entries as they claim them.
	 */
	ConcurrentHashMap<String, GiftCode> allcancode = new ConcurrentHashMap<String, GiftCode>();
	
	/**
	 * Every code read from the JSON file, whether used or not; checkCode accepts only codes found
	 * here.
	 */
	Map<String, GiftCode> allcode = new HashMap<String, GiftCode>();
	
	/**
	 * Code to redemption record, replaced by the DAO result in loadjson and then extended by
	 * checkCode.
	 */
	Map<String, ShareCode> usegiftMap;
	
	/**
	 * Keyed by the code string, not by openid, so loadjson can test each gift code directly.
	 */
	Map<String, WxShareCode> wxMap;
	
	private ShareCodeDAO dao;
	
	private WxShareCodeDAO wxdao;
	
	public ShareCodeService() {
		
	}
	
	/**
	 * The no-arg constructor leaves both DAOs unset; this one supplies them.
	 */
	public ShareCodeService(ShareCodeDAO dao,WxShareCodeDAO wxdao) {
		this.dao = dao;
		this.wxdao = wxdao;
	}
	
	public void addSharecode(ShareCode sharecode){
		dao.create(sharecode);
	}
	
	public ShareCode getShareCode(String code){
		return dao.getShareCode(code);
	}
	
	public String[] getShareCodeByUserid(int userid){
		return dao.getShareCodeByUserid(userid);
	}
	
	/**
	 * Reads the file line by line, parses it as a JSON array of GiftCode, and fills allcode. Codes
	 * with no record in either map also go into allcancode. Any exception is printed and loading
	 * stops at that point, so the maps may be only partly filled.
	 */
	public void loadjson(){
		File file=new File(".");
        System.out.println("curPath="+file.getAbsolutePath());
        String path = file.getAbsolutePath();
        
        String jsonPath = path + "/giftCode.json";
        String content = null;
        //json文件转字符串输出
         try {
             StringBuffer sb = new StringBuffer();
             FileInputStream fis = new FileInputStream(jsonPath);
             BufferedReader br = new BufferedReader(new InputStreamReader(fis));
             String line = "";
             while ((line=br.readLine())!=null) {
                 sb.append(line).append("\n");
             }
             content = sb.toString();
             br.close();
             fis.close();
             
             
             // Loaded before the parse loop so that each code can be checked against both sets of
             // records.
             usegiftMap  = dao.getAllUseCode();
             wxMap  = wxdao.getWxcode();

            
         List<GiftCode> giftlist=JSON.parseArray(content,GiftCode.class);
         for(int i=0;i<giftlist.size();i++){
        	 GiftCode giftcode = giftlist.get(i);
        	 allcode.put(giftcode.getCode(), giftcode);
			 ShareCode sharecode =  usegiftMap.get(giftcode.getCode());
			 WxShareCode wxsharecode  = wxMap.get(giftcode.getCode());
			 // A code assigned to an openid but never redeemed stays out of the pool, yet remains
			 // in allcode, so checkCode still accepts it.
			 if (wxsharecode == null && sharecode == null) {
				allcancode.put(giftcode.getCode(), giftcode);
			} 
         }
    }  catch (Exception e) {
        e.printStackTrace();
    }
	}

	public int checkCode(int userid,String code){
		/*
		 * 0 成功
		 * 1 验证码 错误
		 * 2 礼包码 已被使用
		 */
		
		GiftCode giftcode = allcode.get(code);
		if (giftcode  == null) {
			return 1;
		}
		
		if (usegiftMap.get(giftcode.getCode()) != null) {
			return 2;
		}
		// The platform id is the first two characters, so "AB1234" gives "AB"; a code shorter than
		// two characters throws here.
		String pt = code.substring(0, 2);
		
		ShareCode sharecode = new ShareCode();
		sharecode.setCode(code);
		// Seconds since the epoch, cast to int.
		sharecode.setCreatetime((int) (System.currentTimeMillis()/1000));
		sharecode.setUserid(userid);
		sharecode.setPtid(pt);
		
		 // Memory is updated before dao.create, so if create throws, the code is still marked used
		 // for this run.
		 usegiftMap.put(code, sharecode);
		 allcancode.remove(code);
		 System.err.println("sharecode===================>"+sharecode.getCode());
		 System.err.println("Createtime===================>"+sharecode.getCreatetime());
		 System.err.println("userid===================>"+sharecode.getUserid());
		 System.err.println("userid===================>"+sharecode.getUserid());
		 System.err.println("pt===================>"+sharecode.getPtid());
		 dao.create(sharecode);
		 return 0;
			 
	}
	
	public String getWxCode(String openid){
		// An openid that already has a stored code gets that same code back and takes nothing from
		// the pool.
		WxShareCode wxcharcode = wxdao.getShareCode(openid);
		
		if (wxcharcode != null) {
			return wxcharcode.getCode();
		}
		
		// An empty string tells the caller that no free code is left.
		if (allcancode.size() <= 0) {
			return "";
		}
		// Snapshot of the keys; with 3 keys, nextInt(3) picks index 0, 1 or 2.
		String[] keys = allcancode.keySet().toArray(new String[]{});
		Random dom = new Random();
		String code = keys[dom.nextInt(keys.length)];

		// Removing the code from the pool before saving keeps this service from handing it out
		// twice.
		allcancode.remove(code);
		WxShareCode wxcode = new WxShareCode();
		wxcode.setCode(code);
		wxcode.setOpenid(openid);
		wxMap.put(code, wxcode);
		wxdao.create(wxcode);
		return code;
	}
	
}
