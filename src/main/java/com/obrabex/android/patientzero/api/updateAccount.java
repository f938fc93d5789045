/*
 * Declares an empty class with no fields or methods.
 */
package com.obrabex.android.patientzero.api;

public class updateAccount {

}
