/*
 * Declares an empty public class; it has no members.
 */
package com.tellelio.chbank.util;

public class RsaHandler {
}
