/*
 * Declares an empty utility class with no members.
 */
package com.tellelio.chbank.util;

public class EsbLoadUtils {
}
