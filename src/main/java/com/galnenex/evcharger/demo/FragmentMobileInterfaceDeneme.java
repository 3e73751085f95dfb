/*
 * Shows a screen of buttons that build text commands for a charger's mobile-network settings (URL,
 * PIN, APN, APN user and APN password). It passes each command as hex text to the hosting
 * DrawerActivity through set_et_send. Each of the five set buttons opens an AlertDialog holding a
 * single EditText. On OK the typed value is wrapped as NAME;value;, hex-encoded by toHex, and "0D"
 * is appended. The three get buttons send a fixed NAME; command the same way without a dialog, and
 * onCreateView ends with setButtonEnabled so that the public enabledState flag decides which
 * buttons start enabled.
 */
package com.galnenex.evcharger.demo;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.galnenex.evcharger.R;

public class FragmentMobileInterfaceDeneme extends Fragment {

    /**
     * Assigned in onCreateView; setButtonEnabled dereferences eight of these buttons, so it must
     * not run before onCreateView has found them.
     */
    Button btGetAPN;
    Button btSetAPN;
    Button btSetURL;
    Button btGetURL;
    Button btSetPIN;
    Button btGetPIN;
    Button btGetIMEI;
    Button btSetAPNUser;
    Button btSetAPNPassw;
    Button btGetMAC;

    EditText etPIN;
    EditText etAPN;

    int PINlimit =4;

    /**
     * Read only when setButtonEnabled is called; changing it afterwards does not touch the buttons
     * until setButtonEnabled runs again.
     */
    public boolean enabledState;

    public FragmentMobileInterfaceDeneme() {
        // Required empty public constructor

    }

    /**
     * Turns every char into its numeric code as at least two lowercase hex digits plus a space, so
     * "PIN;12;" becomes "50 49 4e 3b 31 32 3b ". The trailing space separates the "0D" that
     * callers append. Chars above 0xFF give more than two digits, and an empty string gives an
     * empty result.
     */
    public String toHex (String str)
    {
        StringBuffer sb = new StringBuffer();
        char[] data = str.toCharArray();
        for(int i=0;i<str.length();i++)
        {
            sb.append(String.format ("%02x ", (int)data[i]));
        }
        return sb.toString();
    }

    public void setButtonEnabled(){
        // The flag is copied into a final local, so the Runnable uses the value as it was at the
        // moment of this call.
        final boolean state = enabledState;
        // getActivity() must be non-null, meaning the fragment is attached. When called from
        // onCreateView on the UI thread, runOnUiThread runs the Runnable at once.
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                btGetAPN.setEnabled(state);
                btGetPIN.setEnabled(state);
                btGetURL.setEnabled(state);
                btSetAPN.setEnabled(state);
                btSetAPNPassw.setEnabled(state);
                btSetAPNUser.setEnabled(state);
                btSetPIN.setEnabled(state);
                btSetURL.setEnabled(state);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.layout_mobileinterfacedeneme, container, false);

        btSetURL = view.findViewById(R.id.buttonSetURL);
        btSetURL.setEnabled(true);
        btSetURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.urltitle);

                // A new EditText is built on every click, so each dialog starts empty, and the
                // final reference lets the OK handler read this dialog's text.
                final EditText input = new EditText(getActivity());
                // The web edit text variation is passed to EditText without a class; URL text goes
                // into the command unchanged.
                input.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
                input.setHint(R.string.editTextURL_hint);
                input.requestFocus();

                builder.setView(input);

                builder.setPositiveButton(R.string.input_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is used exactly as typed, with no trimming or check, so an
                        // empty field sends "URL;;" and a value containing ';' adds another
                        // separator. The host must be a DrawerActivity, or the cast throws
                        // ClassCastException.
                        String cmd = "URL"+ ";" + input.getText().toString() + ";";
                        ((DrawerActivity)getActivity()).set_et_send(toHex(cmd) + "0D");
                    }
                });
                builder.setNegativeButton(R.string.input_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog without sending anything; the typed text is discarded
                        // with it.
                        dialog.cancel();
                    }
                });
                builder.show();
            }

        });

        btSetPIN = view.findViewById(R.id.buttonSETPin);
        btSetPIN.setEnabled(true);
        btSetPIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.pintitle);

                final EditText input = new EditText(getActivity());
                // TYPE_CLASS_NUMBER requests a numeric keyboard; the length is not checked in this
                // dialog, so whatever digits are typed, even none, go into the command.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setHint(R.string.editTextPIN_hint);
                input.requestFocus();

                builder.setView(input);

                builder.setPositiveButton(R.string.input_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Worked example: "PIN;1234;" is encoded as "50 49 4e 3b 31 32 33 34 3b "
                        // and then "0D" is appended.
                        String cmd = "PIN"+ ";" + input.getText().toString() + ";";
                        ((DrawerActivity)getActivity()).set_et_send(toHex(cmd) + "0D");
                    }
                });
                builder.setNegativeButton(R.string.input_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }

        });


        btSetAPN = view.findViewById(R.id.buttonSetAPN);
        btSetAPN.setEnabled(true);
        btSetAPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.apntitle);

                final EditText input = new EditText(getActivity());
                // Same input-type variation as the APN user and password dialogs.
                input.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                input.setHint(R.string.editTextAPN_hint);
                input.requestFocus();

                builder.setView(input);

                builder.setPositiveButton(R.string.input_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same NAME;value; form as the URL and PIN dialogs; only the command name
                        // differs.
                        String cmd = "APN"+ ";" + input.getText().toString() + ";";
                        ((DrawerActivity)getActivity()).set_et_send(toHex(cmd) + "0D");
                    }
                });
                builder.setNegativeButton(R.string.input_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }

        });

        btSetAPNUser = view.findViewById(R.id.buttonSetAPNUser);
        btSetAPN.setEnabled(true);
        btSetAPNUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.apnusertitle);

                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                input.setHint(R.string.editTextAPNUser_hint);
                input.requestFocus();

                builder.setView(input);

                builder.setPositiveButton(R.string.input_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the command name SETAPNUSER, not a variant of the APN name, with
                        // the same value wrapping and "0D" ending.
                        String cmd = "SETAPNUSER"+ ";" + input.getText().toString() + ";";
                        ((DrawerActivity)getActivity()).set_et_send(toHex(cmd) + "0D");
                    }
                });
                builder.setNegativeButton(R.string.input_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }

        });

        btSetAPNPassw = view.findViewById(R.id.buttonSetAPNPassword);
        btSetAPNPassw.setEnabled(true);
        btSetAPNPassw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.apnpwtitle);

                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                input.setHint(R.string.editTextAPNPassw_hint);
                input.requestFocus();

                builder.setView(input);

                builder.setPositiveButton(R.string.input_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the command name SETAPNPASS; the typed value is sent as typed, like
                        // the other dialogs.
                        String cmd = "SETAPNPASS"+ ";" + input.getText().toString() + ";";
                        ((DrawerActivity)getActivity()).set_et_send(toHex(cmd) + "0D");
                    }
                });
                builder.setNegativeButton(R.string.input_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }

        });


        btGetURL = view.findViewById(R.id.buttonGetURL);
        btGetURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get commands carry no value, so the payload is just the name and one separator,
                // e.g. "GETURL;" encoded and followed by "0D".
                String cmd = "GETURL"+ ";";
                ((DrawerActivity)getActivity()).set_et_send(toHex(cmd) + "0D");
            }
        });

        btGetPIN = view.findViewById(R.id.buttonGetPIN);
        btGetPIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cmd = "GETPIN"+ ";";
                ((DrawerActivity)getActivity()).set_et_send(toHex(cmd) + "0D");
            }
        });

        btGetAPN = view.findViewById(R.id.buttonGetAPN);
        btGetAPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cmd = "GETAPN"+ ";";
                ((DrawerActivity)getActivity()).set_et_send(toHex(cmd) + "0D");
            }
        });
        // Runs last, after every button field is assigned, because its Runnable dereferences them.
        // On the UI thread it takes effect at once and replaces the setEnabled(true) calls above
        // with enabledState.
        setButtonEnabled();
        return view;
    }

    private final TextWatcher watcherURL = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
        public void afterTextChanged(Editable s)
        {
        }
    };

    private final TextWatcher watcherPIN = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            int val = etPIN.getText().length();
            if(val < PINlimit)
            {
                btSetPIN.setEnabled(false);
            }
            else if(val == PINlimit)
            {
                btSetPIN.setEnabled(true);
            }
        }
        public void afterTextChanged(Editable s)
        {
        }
    };

    private final TextWatcher watcherAPN = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            int val = etAPN.getText().length();
            if(val == 0)
            {
                btSetAPN.setEnabled(false);
            }
            else if(val != 0)
            {
                btSetAPN.setEnabled(true);
            }
        }
        public void afterTextChanged(Editable s)
        {
        }
    };

}
