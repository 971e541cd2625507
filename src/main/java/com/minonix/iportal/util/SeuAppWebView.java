/*
 * Declares an empty public class with no fields or methods.
 */
package com.minonix.iportal.util;

public class SeuAppWebView {
}
