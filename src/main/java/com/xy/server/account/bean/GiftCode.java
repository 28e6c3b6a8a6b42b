/*
 * Bean for one gift code entry, filled by fastjson from the JSON file with a code and a platform
 * id.
 */
package com.xy.server.account.bean;

public class GiftCode {
	private String ptId; //渠道ID
	private String code; //礼包 
	public String getPtId() {
		return ptId;
	}
	public void setPtId(String ptId) {
		this.ptId = ptId;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	
}
