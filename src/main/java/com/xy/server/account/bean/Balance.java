package com.xy.server.account.bean;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A balance in two parts: A, bought with money (getValue() is A), and B, given without money.
 */
@Embeddable
public class Balance implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "abalance", nullable = false)
	private long aBalance;

	/**
	 * B is not part of getValue(). Only A counts there.
	 */
	@Column(name = "bbalance", nullable = false)
	private long bBalance;

	public Balance() {
	}

	public Balance(long aBalance, long bBalance) {
		this.aBalance = aBalance;
		this.bBalance = bBalance;
	}

	public long getValue() {
		return aBalance;
	}

	public long getABalance() {
		return aBalance;
	}

	public long getBBalance() {
		return bBalance;
	}

	/**
	 * Negative arguments subtract. For example, 100/20 with add(-30, 5) becomes 70/25, and nothing
	 * here stops either part from going below zero.
	 */
	public void add(long a, long b) {
		aBalance += a;
		bBalance += b;
	}

	@Override
	public String toString() {
		return aBalance + "/" + bBalance;
	}
}
