/*
 * A fragment whose whole view is one phone-type text field, preset from the "number" argument and
 * replaceable later through setDialText.
 */
package com.app.hello_platinum;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The dial pad tab: the number to call.
 */
public class Dialpad extends Fragment {

    EditText digits;

    /**
     * The number is kept in the arguments, so onCreateView can restore it after recreation. A null
     * number leaves the field empty.
     */
    public static Dialpad newInstance(String number) {
        Dialpad dialpad = new Dialpad();
        Bundle args = new Bundle();
        args.putString("number", number);
        dialpad.setArguments(args);
        return dialpad;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        digits = new EditText(getActivity());
        digits.setInputType(InputType.TYPE_CLASS_PHONE);
        digits.setText(getArguments().getString("number"));
        return digits;
    }

    /**
     * digits exists only after onCreateView, so calling this earlier throws NullPointerException.
     */
    public void setDialText(String number) {
        digits.setText(number);
    }
}
