/*
 * Builds a screen whose buttons turn user-entered URL, APN and PIN values, and fixed read requests
 * for URL, PIN, APN, IMEI and MAC, into text commands for the hosting DrawerActivity. Each command
 * is a semicolon-delimited string that the activity's toHex converts, with 0D appended, before it
 * goes to set_et_send. Three TextWatcher fields gate the set buttons: onCreateView disables them,
 * and the watchers re-enable them as the matching field's text changes. The get buttons are never
 * disabled here.
 */
package com.galnenex.evcharger.demo;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.galnenex.evcharger.R;

public class FragmentGSMWIFI extends Fragment {

    Button btSetURL, btSetAPN, btSetPIN, btGetURL, btGetIMEI, btGetMAC, btGetAPN, btGetPIN;
    EditText etURL, etAPN, etPIN;
    /**
     * Exact PIN length that enables the set-PIN button: 3 or 5 characters leave it disabled, and 4
     * enables it.
     */
    int PINlimit = 4;
    public boolean enabledState;

    public FragmentGSMWIFI() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_mobileinterfacefragment, container, false);
        etURL = view.findViewById(R.id.editTextURL);
        // The watcher fields already exist at this point because field initializers run when the
        // fragment is constructed, before onCreateView.
        etURL.addTextChangedListener(watcherURL);
        btSetURL = view.findViewById(R.id.buttonSetURL);
        // Starts disabled because the watcher fires only when the text changes, so the button
        // stays off until the user types.
        btSetURL.setEnabled(false);
        // Every handler casts getActivity() to DrawerActivity, so the fragment must be attached to
        // that activity when clicked.
        btSetURL.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With the input abc this builds URL;abc; before encoding. An empty field cannot
                // reach here, because the watcher disables the button at length zero.
                String text = "URL;" + etURL.getText().toString() + ";";
                ((DrawerActivity) getActivity()).set_et_send(((DrawerActivity) getActivity()).toHex(text) + "0D");
            }
        });

        etPIN = view.findViewById(R.id.editTextPIN);
        etPIN.addTextChangedListener(watcherPIN);
        btSetPIN = view.findViewById(R.id.buttonSETPin);
        btSetPIN.setEnabled(false);
        btSetPIN.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The watcher enables this button only at exactly PINlimit characters, so an entry
                // of 1234 gives PIN;1234; before encoding.
                String text = "PIN;" + etPIN.getText().toString() + ";";
                ((DrawerActivity) getActivity()).set_et_send(((DrawerActivity) getActivity()).toHex(text) + "0D");
            }
        });

        etAPN = view.findViewById(R.id.editTextAPN);
        etAPN.addTextChangedListener(watcherAPN);
        btSetAPN = view.findViewById(R.id.buttonSetAPN);
        btSetAPN.setEnabled(false);
        btSetAPN.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Built the same way as the URL command. The button is enabled for any non-empty
                // APN text.
                String text = "APN;" + etAPN.getText().toString() + ";";
                ((DrawerActivity) getActivity()).set_et_send(((DrawerActivity) getActivity()).toHex(text) + "0D");
            }
        });

        // Get requests carry no user input, so these buttons are never disabled in this class.
        btGetURL = view.findViewById(R.id.buttonGetURL);
        btGetURL.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String text = "GETURL;";
                ((DrawerActivity) getActivity()).set_et_send(((DrawerActivity) getActivity()).toHex(text) + "0D");
            }
        });

        btGetPIN = view.findViewById(R.id.buttonGetPIN);
        btGetPIN.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String text = "GETPIN;";
                ((DrawerActivity) getActivity()).set_et_send(((DrawerActivity) getActivity()).toHex(text) + "0D");
            }
        });

        btGetAPN = view.findViewById(R.id.buttonGetAPN);
        btGetAPN.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String text = "GETAPN;";
                ((DrawerActivity) getActivity()).set_et_send(((DrawerActivity) getActivity()).toHex(text) + "0D");
            }
        });

        btGetIMEI = view.findViewById(R.id.buttonGetIMEI);
        btGetIMEI.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String text = "GETIMEI;";
                ((DrawerActivity) getActivity()).set_et_send(((DrawerActivity) getActivity()).toHex(text) + "0D");
            }
        });

        btGetMAC = view.findViewById(R.id.buttonGetMAC);
        btGetMAC.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String text = "GETMAC;";
                ((DrawerActivity) getActivity()).set_et_send(((DrawerActivity) getActivity()).toHex(text) + "0D");
            }
        });

        return view;
    }

    /**
     * Reads the length from etAPN itself rather than from the callback arguments. Any non-empty
     * text, even a single space, enables the button.
     */
    private final TextWatcher watcherAPN = new TextWatcher() {

        // enables the APN button only when text is present
        public void onTextChanged(CharSequence c, int start, int before, int count) {

            int size = etAPN.getText().length();
            if (size == 0) {
                btSetAPN.setEnabled(false);
            } else if (size != 0) {
                btSetAPN.setEnabled(true);
            }
        }

        // This callback and afterTextChanged are required by the TextWatcher interface and do
        // nothing.
        public void beforeTextChanged(CharSequence c, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable c) {
        }
    };

    /**
     * Counts characters of any kind, so four letters enable the button just as four digits do.
     */
    private final TextWatcher watcherPIN = new TextWatcher() {

        // enables the PIN button once the PIN reaches the required length
        public void onTextChanged(CharSequence c, int start, int before, int count) {

            int size = etPIN.getText().length();
            // Any other length than PINlimit disables the button.
            if (size != PINlimit) {
                btSetPIN.setEnabled(false);

            } else if (size == PINlimit) {
                btSetPIN.setEnabled(true);

            }
        }

        public void beforeTextChanged(CharSequence c, int start, int count,
                                      int after) {

        }

        public void afterTextChanged(Editable c) {

        }
    };

    /**
     * Applies the same rule as the APN watcher to the URL field and its button.
     */
    private final TextWatcher watcherURL = new TextWatcher() {

        // enables the URL button only when text is present
        public void onTextChanged(CharSequence c, int start, int before, int count) {

            int size = etURL.getText().length();
            if (size == 0) {
                btSetURL.setEnabled(false);
            } else if (size != 0) {
                btSetURL.setEnabled(true);
            }
        }

        public void beforeTextChanged(CharSequence c, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable c) {
        }
    };

}
