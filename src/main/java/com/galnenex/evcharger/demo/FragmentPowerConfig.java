/*
 * Builds the charging-current and phase configuration screen and passes its commands as hex text
 * to the hosting DrawerActivity through set_et_send. The public flag isPowerZero selects one of
 * two modes. When it is true, the current spinner stores a prebuilt current command, and the set
 * button sends that command followed by the phase command. When it is false, the current spinner
 * stores 16 or 32 in power, and the set button maps phase and power to a single POWER command. The
 * spinner listeners only record choices in fields, and the buttons read those fields when clicked.
 */
package com.galnenex.evcharger.demo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.galnenex.evcharger.R;

import java.util.concurrent.TimeUnit;

public class FragmentPowerConfig extends Fragment {

    Button btGetCurrent;
    Spinner spCurrent;
    Spinner spPhase;
    Button btSetConf;
    Button btPhase;
    /**
     * current and cmdPhase hold ready-to-send hex strings, and phase and power hold numeric
     * choices. The spinner listeners fill them and btSetConf reads them; they stay null or 0 until
     * a selection is reported.
     */
    String current;
    int phase;
    int power;
    String cmdPhase;
    public boolean enabledState;

    /**
     * Read once when the view is built, to choose the adapter and listener, and again on every
     * click. It must therefore be set before onCreateView and kept unchanged while the view
     * exists, so that both readings agree.
     */
    public boolean isPowerZero;

    public FragmentPowerConfig() {
        // Required empty public constructor
    }

    /**
     * Toggles the three buttons and both spinners together from a copy of enabledState on the UI
     * thread. All five view fields must already be assigned, which is why onCreateView calls it
     * last.
     */
    public void setButtonEnabled(){
        final boolean state = enabledState;
        try{
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    btGetCurrent.setEnabled(state);
                    btPhase.setEnabled(state);
                    btSetConf.setEnabled(state);
                    spCurrent.setEnabled(state);
                    spPhase.setEnabled(state);
                }
            });
        }catch(Exception e){
            e.toString();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_powerconfigfragment, container, false);

        spCurrent = view.findViewById(R.id.spinnerCurrent);
        ArrayAdapter<CharSequence> adapterCurrent;
        // The array resource follows the mode, current_values when isPowerZero and
        // current_values_new otherwise, and the matching listener below relies on its positions.
        if(isPowerZero)
            adapterCurrent = ArrayAdapter.createFromResource(
                this.getActivity() , R.array.current_values, android.R.layout.simple_spinner_item);
        else
            adapterCurrent = ArrayAdapter.createFromResource(
                    this.getActivity() , R.array.current_values_new, android.R.layout.simple_spinner_item);
        adapterCurrent.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCurrent.setAdapter(adapterCurrent);
        if(isPowerZero){
            spCurrent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Positions 0 to 6 each store one fixed hex command string; a position outside
                    // that range leaves current as it was.
                    switch (pos) {
                        case 0:
                            current = "53 45 54 43 55 52 52 45 4E 54 3B 31 30 3B 0D";
                            break;
                        case 1:
                            current = "53 45 54 43 55 52 52 45 4E 54 3B 31 33 3B 0D";
                            break;
                        case 2:
                            current = "53 45 54 43 55 52 52 45 4E 54 3B 31 36 3B 0D";
                            break;
                        case 3:
                            current = "53 45 54 43 55 52 52 45 4E 54 3B 32 30 3B 0D";
                            break;
                        case 4:
                            current = "53 45 54 43 55 52 52 45 4E 54 3B 32 35 3B 0D";
                            break;
                        case 5:
                            current = "53 45 54 43 55 52 52 45 4E 54 3B 33 30 3B 0D";
                            break;
                        case 6:
                            current = "53 45 54 43 55 52 52 45 4E 54 3B 33 32 3B 0D";
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }else {
            spCurrent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Only positions 0 and 1 are mapped, to 16 and 32; any other position keeps
                    // the previous power value.
                    switch(pos){
                        case 0:
                            power = 16;
                            break;
                        case 1:
                            power =32;
                            break;
                            }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        spPhase = view.findViewById(R.id.spinnerPhase);
        ArrayAdapter<CharSequence> adapterPhase = ArrayAdapter.createFromResource(
                this.getActivity(), R.array.phase_values, android.R.layout.simple_spinner_item);
        adapterPhase.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPhase.setAdapter(adapterPhase);
        spPhase.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 gives one phase and position 1 gives three. phase feeds the POWER
                // mapping in one mode, and cmdPhase is sent directly in the other.
                switch (pos) {
                    case 0:
                        phase = 1;
                        cmdPhase = "53 45 54 50 48 41 53 45 3B 31 3B 0D";
                        break;
                    case 1:
                        phase = 3;
                        cmdPhase = "53 45 54 50 48 41 53 45 3B 33 3B 0D";
                        break;


                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btGetCurrent = view.findViewById(R.id.buttonCurrent);
        btGetCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query sent depends on the mode, matching which setting the current spinner
                // edits.
                if(isPowerZero)
                    ((DrawerActivity)getActivity()).set_et_send("47 45 54 43 55 52 52 45 4E 54 3B 0D");
                else
                    ((DrawerActivity)getActivity()).set_et_send("47 45 54 50 4F 57 45 52 3B 0D");
            }
        });

        btSetConf = view.findViewById(R.id.buttonSetConf1);
        btSetConf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at entry and enabled again at the end of this same handler.
                btSetConf.setEnabled(false);
                // In this mode two commands go out in a fixed order, the current command first and
                // then the phase command, with a 500 ms sleep between the two calls.
                if(isPowerZero){
                    ((DrawerActivity) getActivity()).set_et_send(current);
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (Exception e) {

                    }
                    ((DrawerActivity) getActivity()).set_et_send(cmdPhase);
                }else{
                    // Example: phase 3 with power 32 sends toHex("POWER;22;") plus "0D". Any other
                    // pair, such as power still at its default 0, matches no branch and sends
                    // nothing.
                    if(phase == 1 && power == 16)
                        ((DrawerActivity)getActivity()).set_et_send(toHex("POWER;3;")+"0D");
                    else if(phase == 1 && power ==32)
                        ((DrawerActivity)getActivity()).set_et_send(toHex("POWER;7;")+"0D");
                    else if(phase ==3 && power == 16)
                        ((DrawerActivity)getActivity()).set_et_send(toHex("POWER;11;")+"0D");
                    else if(phase == 3 && power == 32)
                        ((DrawerActivity)getActivity()).set_et_send(toHex("POWER;22;")+"0D");
                }
                btSetConf.setEnabled(true);
            }
        });

        btPhase = view.findViewById(R.id.buttonGetPhase);
        btPhase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawerActivity)getActivity()).set_et_send("47 45 54 50 48 41 53 45 3B 0D");
            }
        });

        setButtonEnabled();
        return view;
    }
    /**
     * Each char becomes lowercase hex plus a trailing space, so "POWER;3;" turns into "50 4f 57 45
     * 52 3b 33 3b " before "0D" is appended.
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
}
