/*
 * Checked exception type with no error code or message of its own.
 */
package com.xy.server.account;

public class ParseException extends Exception {
}
