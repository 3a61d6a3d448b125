/*
 * Callback contract that hands a list of Spop values to its implementer.
 */
package com.ralsadex.fota.listener;

import com.ralsadex.fota.misc.Spop;

import java.util.List;

public interface OnGotSpopsListener {
    public void onGotSpops(List<Spop> spops);
}
