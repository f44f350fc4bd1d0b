/*
 * Checked exception that adds no members of its own.
 */
package com.jalbetix.ota.util;

public class AWException extends Exception {
}
