/*
 * Shows a one-button attention alert whose text is a string resource formatted with an optional
 * extra string. The factory methods put the resource id and extra into the arguments Bundle, which
 * onCreateDialog reads back, so the dialog can be rebuilt after recreation.
 */
package com.ralsadex.fota;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;

public class SimpleDialogFragment extends DialogFragment{
    
    public static SimpleDialogFragment newInstance(int message) {
        SimpleDialogFragment frag = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putInt("message", message);
        frag.setArguments(args);
        return frag;
    }
    
    public static SimpleDialogFragment newInstance(int message,String content) {
        SimpleDialogFragment frag = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putInt("message", message);
        // Null or empty content is not stored, and onCreateDialog substitutes an empty string for
        // it.
        if(!TextUtils.isEmpty(content)){
            args.putString("extra", content);
        }
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int message = getArguments().getInt("message");
        String extra = getArguments().getString("extra");
        if(extra == null){
            extra = "";
        }
        // The resource text is used as a format pattern; if it has no placeholder, the extra is
        // ignored.
        String finalMessage = String.format(getString(message), extra);
        
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pop_title_attention)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(finalMessage)
                .setNeutralButton(R.string.ok, null)
                .create();
    }
}
