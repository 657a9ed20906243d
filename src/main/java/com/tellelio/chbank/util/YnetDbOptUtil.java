/*
 * Declares an empty class with no members.
 */
package com.tellelio.chbank.util;

public class YnetDbOptUtil {

}
