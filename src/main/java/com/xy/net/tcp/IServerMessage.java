package com.xy.net.tcp;

/**
 * A message of the account protocol: its id, and its fields written to and read from a SessionCmd.
 */
public interface IServerMessage {

	int getId();

	/**
	 * writeTo and readFrom must handle the fields in the same order, because SessionCmd carries no
	 * field tags.
	 */
	void writeTo(SessionCmd cmd);

	void readFrom(SessionCmd cmd);
}
