/*
 * Base class for queued requests: it holds the ID used as the queue field, the earliest time the
 * request may run, and a failure count. save and load write and read these three so that
 * subclasses can call super before handling their own fields. execute returns true when the
 * request is finished and false to ask for a retry.
 */
package com.xy.server.billing.notify;

import com.google.gson.JsonObject;

public abstract class NotifyRequest
{
	// 默认用创建时间作为ID
	protected long id = System.currentTimeMillis();
	/**
	 * Starts at creation time, so a new request is due at once.
	 */
	protected long validTime = System.currentTimeMillis();
	protected int errorTimes = 0;
	
	public abstract boolean execute();
	
	public long getID()
	{
		return this.id;
	}
	
	public void setID(long id)
	{
		this.id = id;
	}
	
	public long getValidTime()
	{
		return this.validTime;
	}
	
	public void setValidTime(long validTime)
	{
		this.validTime = validTime;
	}
	
	public void addError()
	{
		this.errorTimes ++;
	}
	
	public int getErrorTimes()
	{
		return this.errorTimes;
	}
	
	public void save(JsonObject attrs)
	{
		attrs.addProperty("id", this.id);
		attrs.addProperty("validTime", this.validTime);
		attrs.addProperty("errorTimes", this.errorTimes);
	}
	
	public void load(JsonObject attrs)
	{
		this.id = attrs.get("id").getAsLong();
		this.validTime = attrs.get("validTime").getAsLong();
		this.errorTimes = attrs.get("errorTimes").getAsInt();
	}
}
