/*
 * Warning dialog built from four string resource ids passed to newInstance. onCreateDialog reads
 * them back from the arguments and shows the message above a checkbox that saves its state to the
 * "networkwarn" preference on each toggle. The positive button calls doPositiveClick on the host
 * FotaClientActivity. The negative button and cancelling both call doNegativeClick.
 */
package com.ralsadex.fota;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralsadex.fota.utils.FotaLog;

public class NetworkWarnDialogFragment extends DialogFragment {
    private int mPositiveButtonTetx;
    private int mNegativeButtonText;

    public static NetworkWarnDialogFragment newInstance(int title, int message,
            int positive_button, int negative_button) {
        NetworkWarnDialogFragment frag = new NetworkWarnDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        // The button labels go with the arguments, so a fragment restored after process death
        // keeps them.
        args.putInt("positive_button", positive_button);
        args.putInt("negative_button", negative_button);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // All four values are resource ids, not text; a key missing from the arguments reads back
        // as 0.
        int title = getArguments().getInt("title");
        int msg = getArguments().getInt("message");
        // Kept in fields only for the builder below; they are read again from the arguments each
        // time the dialog is created.
        mPositiveButtonTetx = getArguments().getInt("positive_button");
        mNegativeButtonText = getArguments().getInt("negative_button");

        View v = LayoutInflater.from(getActivity()).inflate(
                R.layout.layout_network_dialog_include, null);
        TextView tv = (TextView) v.findViewById(R.id.message);
        tv.setText(msg);
        CheckBox cb = (CheckBox) v.findViewById(R.id.select);

        // The preference is written on each change with apply, which saves in the background, so
        // it follows the box even if no button is pressed.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                FotaLog.d("checked :" + isChecked);
                final SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                preferences
                        .edit()
                        .putBoolean(
                                "networkwarn",
                                isChecked).apply();
            }

        });
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(v)
                .setPositiveButton(mPositiveButtonTetx,
                        new DialogInterface.OnClickListener() {
                            // The host activity must be a FotaClientActivity; otherwise the cast
                            // throws ClassCastException.
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                ((FotaClientActivity) getActivity())
                                        .doPositiveClick();
                            }
                        })

                .setNegativeButton(mNegativeButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                ((FotaClientActivity) getActivity())
                                        .doNegativeClick();
                            }
                        }).setCancelable(true).create();
    }

    /**
     * Pressing back or touching outside the dialog counts as the negative choice, so the host gets
     * the same callback as the negative button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ((FotaClientActivity) getActivity()).doNegativeClick();
        super.onCancel(dialog);
    }

}
