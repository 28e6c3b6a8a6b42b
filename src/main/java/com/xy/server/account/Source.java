package com.xy.server.account;

/**
 * A game server allowed to log in to the account server (one line of sources.properties).
 */
public class Source {

	public enum Status {
		valid, disconnected
	}

	private final String id;

	/**
	 * This is the password as read from the file, already trimmed by SourceManager.
	 */
	private final String passWord;

	/**
	 * Every source starts disconnected, and only setStatus() changes that.
	 */
	private Status status = Status.disconnected;

	public Source(String id, String passWord) {
		this.id = id;
		this.passWord = passWord;
	}

	public String getId() {
		return id;
	}

	public String getPassWord() {
		return passWord;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
