/*
 * Plain mutable holder that pairs an integer type with a string payload.
 */
package com.ralsadex.fota.misc;

public class Spop {
    public int type;
    public String data;
}
