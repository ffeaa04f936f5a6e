/*
 * Declares an empty class with no members.
 */
package com.torlaVik.activity;

public class LinePhoneActivity {
}
