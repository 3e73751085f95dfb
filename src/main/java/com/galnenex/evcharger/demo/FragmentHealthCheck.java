/*
 * Builds a diagnostics screen whose buttons send fixed commands to the hosting DrawerActivity
 * through set_et_send, and whose email button asks the activity to check storage permissions. Some
 * commands are stored as literal hex byte lists. The OCPP pair is built at click time by this
 * class's toHex, with 0D appended. setButtonEnabled copies the public enabledState field onto six
 * of the buttons, and onCreateView calls it last so that a state set before the view existed is
 * applied once the buttons are found.
 */
package com.galnenex.evcharger.demo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galnenex.evcharger.R;

public class FragmentHealthCheck extends Fragment {

    public boolean enabledState;
    Button btLogON, btLogOFF, btOCPP, btOCPPoff, btInfo, btErrors, btEmail, btSave;

    /**
     * Set enabledState first, then call this. The value is copied into a final local before
     * posting, so a pending update is not affected by later changes to the field.
     */
    public void setButtonEnabled() {
        final boolean state = enabledState;
        try {
            // Button updates must run on the UI thread. When the caller is already on it, as from
            // onCreateView, the runnable runs at once.
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The email button is not in this list, so it stays enabled whatever
                    // enabledState holds.
                    btLogON.setEnabled(state);
                    btLogOFF.setEnabled(state);
                    btOCPP.setEnabled(state);
                    btOCPPoff.setEnabled(state);
                    btInfo.setEnabled(state);
                    btErrors.setEnabled(state);
                }
            });
        } catch (Exception ex) {
            // Any exception, for example when the fragment has no activity yet, is caught, and no
            // button is changed. The toString result is discarded.
            ex.toString();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_healthcheckfragment, container, false);

        btLogON = view.findViewById(R.id.buttonLogON);
        btLogOFF = view.findViewById(R.id.buttonLogOFF);
        btOCPP = view.findViewById(R.id.buttonOCPP);
        btOCPPoff = view.findViewById(R.id.buttonOCPPoff);
        btInfo = view.findViewById(R.id.buttonBasicInfo);
        btErrors = view.findViewById(R.id.buttonErrors);
        btEmail = view.findViewById(R.id.buttonSendEmail);


        btLogON.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Literal strings like this one are sent as is, without toHex, so they must keep
                // the same space-separated hex byte form ending in 0D.
                String text = "44 49 53 50 4C 41 59 3B 0D"; //DISPLAY;
                ((DrawerActivity) getActivity()).set_et_send(text);
            }
        });
        btLogOFF.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String text = "48 49 44 45 3B 0D"; //HIDE;
                ((DrawerActivity) getActivity()).set_et_send(text);
            }
        });
        btOCPP.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // toHex yields lowercase pairs, each followed by a space, so the result ends in a
                // space before the appended 0D.
                String text = toHex("OCPPDISPLAY;ON;") + "0D";
                ((DrawerActivity) getActivity()).set_et_send(text);
            }
        });
        btOCPPoff.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String text = toHex("OCPPDISPLAY;OFF;") + "0D";
                ((DrawerActivity) getActivity()).set_et_send(text);
            }
        });
        btInfo.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String text = "49 4e 46 4f 3b 0D"; //INFO;
                ((DrawerActivity) getActivity()).set_et_send(text);
            }
        });
        btErrors.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String text = "45 52 52 4F 52 53 3B 0D"; //ERRORS;
                ((DrawerActivity) getActivity()).set_et_send(text);
            }

        });
        btEmail.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((DrawerActivity) getActivity()).checkStoragePermissions();
            }
        });
        // Must come after the findViewById calls, because the runnable uses the button fields and
        // they are null until then.
        setButtonEnabled();
        return view;
    }

    /**
     * Encodes each char as at least two lowercase hex digits plus a space. AB becomes 41 42 with a
     * trailing space, an empty string gives an empty result, and a char above 0xFF gives more than
     * two digits.
     */
    public String toHex(String arg) {
        StringBuffer sb = new StringBuffer();
        char ch[] = arg.toCharArray();
        for (int i = 0; i < arg.length(); i++) {
            sb.append(String.format("%02x ", (int) ch[i]));
        }
        return sb.toString();
    }
}
