/*
 * Declares an empty public class with no fields or methods.
 */
package com.tellelio.chbank.util;

public class VerifySignAttached {

}
