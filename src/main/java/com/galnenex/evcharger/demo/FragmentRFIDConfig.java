/*
 * Shows one button that passes "RFID;" to set_et_send, after encoding it with DrawerActivity.toHex
 * and appending "0D".
 */
package com.galnenex.evcharger.demo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galnenex.evcharger.R;

public class FragmentRFIDConfig extends Fragment {
    Button btList;
    int RFIDlimit =10;

    public FragmentRFIDConfig() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_rfidconfigfragment, container, false);

        btList = view.findViewById(R.id.buttonRFIDList);

        // The host must be a DrawerActivity, because both the encoding and the send go through it.
        btList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawerActivity)getActivity()).set_et_send(((DrawerActivity)getActivity()).toHex("RFID;") + "0D");
            }
        });
        return view;
    }
}
