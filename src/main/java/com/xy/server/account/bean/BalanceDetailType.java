/*
 * Hibernate UserType that keeps a BalanceDetail in one LONGVARCHAR column. Writing stores the
 * detail's toString() text. Reading a row, or rebuilding a cached value, creates a new
 * BalanceDetail and calls parse on that text, so toString and parse must round-trip. The type is
 * declared mutable, so Hibernate takes snapshots and merge copies through deepCopy, which uses
 * BalanceDetail.clone.
 */
package com.xy.server.account.bean;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Stores a BalanceDetail as its toString() text and reads it back with parse(); null stays null.
 */
public class BalanceDetailType implements UserType {

	public int[] sqlTypes() {
		return new int[] { Types.LONGVARCHAR };
	}

	public Class<?> returnedClass() {
		return BalanceDetail.class;
	}

	public boolean equals(Object x, Object y) {
		return x == y || (x != null && x.equals(y));
	}

	public int hashCode(Object x) {
		// Hashes the text form, so two details that print the same text hash alike.
		return x == null ? 0 : x.toString().hashCode();
	}

	/**
	 * Only the first column name is read; an SQL NULL maps back to a null detail.
	 */
	public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner) throws SQLException {
		String s = rs.getString(names[0]);
		if (s == null) {
			return null;
		}
		BalanceDetail detail = new BalanceDetail();
		detail.parse(s);
		return detail;
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session) throws SQLException {
		if (value == null) {
			st.setNull(index, Types.LONGVARCHAR);
		} else {
			st.setString(index, value.toString());
		}
	}

	/**
	 * Hibernate compares against this clone to detect changes, so the clone must not share mutable
	 * state with the original.
	 */
	public Object deepCopy(Object value) {
		return value == null ? null : ((BalanceDetail) value).clone();
	}

	public boolean isMutable() {
		return true;
	}

	/**
	 * The second-level cache holds the text; assemble rebuilds it the same way nullSafeGet does.
	 */
	public Serializable disassemble(Object value) {
		return value == null ? null : value.toString();
	}

	public Object assemble(Serializable cached, Object owner) {
		if (cached == null) {
			return null;
		}
		BalanceDetail detail = new BalanceDetail();
		detail.parse((String) cached);
		return detail;
	}

	/**
	 * The target is ignored; merge gets a fresh clone of the original.
	 */
	public Object replace(Object original, Object target, Object owner) {
		return deepCopy(original);
	}
}
