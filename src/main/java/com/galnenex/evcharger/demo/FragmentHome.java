/*
 * Builds the start screen, which drives the hosting DrawerActivity's preOpen and close and
 * requests the serial number. Open sets baud 600 and the activity's buttonsEnabled flag, enables
 * the serial button and calls preOpen. Close calls close, then clears the activity's log text and
 * sets mustChangeBaudrate. After each, refreshBt copies the activity's chkOpen and chkClose values
 * onto the two buttons' visibility, so which button shows depends on state kept in the activity.
 */
package com.galnenex.evcharger.demo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galnenex.evcharger.R;

public class FragmentHome extends Fragment {
    public boolean enabledState;
    ImageView logo_vesta;
    Button btOpen;
    Button btClose;
    Button btGetSerial;
    EditText etSerial;

    /**
     * Unlike the health-check screen, this takes the state as a parameter and affects only the
     * serial button. Exceptions, such as a missing activity, are caught and ignored.
     */
    public void setButtonEnabled(final boolean state) {
        try {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btGetSerial.setEnabled(state);
                }
            });
        } catch (Exception ex) {
            ex.toString();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_homefragment, container, false);
        logo_vesta = view.findViewById(R.id.imgViewLogoVesta);
        logo_vesta.setImageResource(R.drawable.vesta_logo);

        btOpen = view.findViewById(R.id.btn_open1);
        btOpen.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((DrawerActivity) getActivity()).setBaud(600);
                ((DrawerActivity) getActivity()).buttonsEnabled = true;
                // Enables the serial button. Click handlers run on the UI thread, so the update
                // happens before preOpen is called.
                setButtonEnabled(true);
                ((DrawerActivity) getActivity()).preOpen();
                // Re-reads the activity's visibility values so the open and close buttons reflect
                // the state left by preOpen.
                refreshBt();
            }
        });

        btClose = view.findViewById(R.id.btn_close1);
        btClose.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawerActivity) getActivity()).close();
                // Refreshes visibility first, then clears the log and sets mustChangeBaudrate. The
                // handler is already on the UI thread, so that runnable runs immediately.
                refreshBt();
                ((DrawerActivity) getActivity()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((DrawerActivity) getActivity()).tv_log.setText(" ");
                        ((DrawerActivity) getActivity()).mustChangeBaudrate = true;
                    }
                });
            }
        });

        btGetSerial = view.findViewById(R.id.buttonGetSerial);
        btGetSerial.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // equals is called on the returned version, so it must not be null. For EVC04
                // three command flags are cleared. For any other value only serialcmd is set, and
                // the other two flags keep their values.
                if (((DrawerActivity) getActivity()).getEVCVersion().equals("EVC04")) {
                    ((DrawerActivity) getActivity()).serialcmd = false;
                    ((DrawerActivity) getActivity()).ocpplogcmd = false;
                    ((DrawerActivity) getActivity()).powercmd = false;
                } else {
                    ((DrawerActivity) getActivity()).serialcmd = true;
                }
                // Encoded by this class's toHex, giving lowercase spaced hex with 0D appended.
                String text = toHex("GETSERIAL;") + "0D";
                ((DrawerActivity) getActivity()).set_et_send(text);
            }
        });

        // Sets the initial visibility of the open and close buttons from the activity's state.
        refreshBt();
        return view;
    }

    /**
     * Has no try/catch, so the fragment must be attached to an activity when this is called.
     */
    public void refreshSerialNoButton(final boolean isEnabled) {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btGetSerial.setEnabled(isEnabled);
            }
        });
    }

    /**
     * The values go straight to setVisibility, so chkOpen and chkClose must hold View visibility
     * constants. btOpen and btClose must already be assigned, so call this only after
     * onCreateView.
     */
    public void refreshBt() {
        btOpen.setVisibility(((DrawerActivity) getActivity()).chkOpen);
        btClose.setVisibility(((DrawerActivity) getActivity()).chkClose);
    }

    /**
     * Uses the same encoding as the health-check screen: two or more lowercase hex digits and a
     * space per char.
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
