/*
 * Edits five stored airspeeds (vSo, vS, vFe, vNo, vNe) that live in EfisOptions. onCreateView
 * sizes and scales the layout, wires listeners while walking the view tree in applyTextSize, and
 * then fills the fields through populateFields. A value is written back to EfisOptions in
 * onFocusChange. Three things lead there: focus moving off a field, a tap on any button or check
 * control (which clears focus on all five), and the keyboard's Done action, which calls
 * onFocusChange directly. Seek bar events are only logged.
 */
package com.alravio.efis;

import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alravio.efis_sense.R;

public class AirspeedPrefsFragment extends android.support.v4.app.Fragment
        implements View.OnClickListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener
{
    /**
     * Each EditText has a units label beside it; all ten are looked up in onCreateView and must be
     * set before populateFields or the listeners run.
     */
    EditText vsoInput;
    EditText vsInput;
    EditText vfeInput;
    EditText vnoInput;
    EditText vneInput;
    TextView vsoUnits;
    TextView vsUnits;
    TextView vfeUnits;
    TextView vnoUnits;
    TextView vneUnits;



    /*
    *	Fills the speed fields with the stored values in the current speed units
     */
    void populateFields()
    {
        // "%.0f" rounds to a whole number, so a stored 54.6 shows as "55"; the value is converted
        // with -1 as the unit argument, and the same -1 is used on write-back in onFocusChange.
        vsoInput.setText( String.format("%.0f", EfisOptions.toSpeedUnits(EfisOptions.vSoSpeed, -1)) );
        vsoUnits.setText(EfisOptions.getSpeedUnitName(-1));

        vsInput.setText(String.format("%.0f", EfisOptions.toSpeedUnits(EfisOptions.vSSpeed, -1)) );
        vsUnits.setText(EfisOptions.getSpeedUnitName(-1));

        vfeInput.setText(String.format("%.0f", EfisOptions.toSpeedUnits(EfisOptions.vFeSpeed, -1)) );
        vfeUnits.setText(EfisOptions.getSpeedUnitName(-1));

        vnoInput.setText(String.format("%.0f", EfisOptions.toSpeedUnits(EfisOptions.vNoSpeed, -1)) );
        vnoUnits.setText(EfisOptions.getSpeedUnitName(-1));

        vneInput.setText(String.format("%.0f", EfisOptions.toSpeedUnits(EfisOptions.vNeSpeed, -1)) );
        vneUnits.setText(EfisOptions.getSpeedUnitName(-1));
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Sizing is the same as in the ADS-B status screen: 95% of the smaller screen side, text
        // at one sixteenth of that width.
        super.onCreateView(inflater, container, savedInstanceState);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int scrWidth = size.x, scrHeight = size.y;
        int smallestDim = (scrWidth < scrHeight ? scrWidth : scrHeight);

        int layout_width;
        layout_width = (int) (smallestDim * 0.95);
        double text_size;
        text_size = layout_width / 16;

        View rootview = inflater.inflate(R.layout.fragment_airspeed_prefs, container, false);

        LinearLayout ll = (LinearLayout) rootview.findViewById(R.id.ll_airspeed_prefs);
        ll.getLayoutParams().width = layout_width;
        ll.requestLayout();
        int ts = (int) (text_size + 0.5);
        applyTextSize(ll, ts);

        vsoInput = (EditText) rootview.findViewById(R.id.et_speedinfo_vso);
        // Asks the keyboard for digits while leaving the field's other input settings as they are.
        vsoInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        vsoUnits = (TextView) rootview.findViewById(R.id.tv_speedinfo_vso_units);

        vsInput = (EditText) rootview.findViewById(R.id.et_speedinfo_vs);
        vsInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        vsUnits = (TextView) rootview.findViewById(R.id.tv_speedinfo_vs_units);

        vfeInput = (EditText) rootview.findViewById(R.id.et_speedinfo_vfe);
        vfeInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        vfeUnits = (TextView) rootview.findViewById(R.id.tv_speedinfo_vfe_units);

        vnoInput = (EditText) rootview.findViewById(R.id.et_speedinfo_vno);
        vnoInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        vnoUnits = (TextView) rootview.findViewById(R.id.tv_speedinfo_vno_units);

        vneInput = (EditText) rootview.findViewById(R.id.et_speedinfo_vne);
        vneInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        vneUnits = (TextView) rootview.findViewById(R.id.tv_speedinfo_vne_units);

        // Must come after every field is found, since it writes into all ten views.
        populateFields();

        return rootview;
    }

    /*
    *	Sets the text size, in pixels, of every text view in the tree and attaches the listeners.
    */
    public void applyTextSize(ViewGroup viewTree, int text_size_px)
    {
        int i;
        // Besides sizing text, this is where each input gets its listeners, so a control outside
        // ll gets none.
        for(i=0; i < viewTree.getChildCount(); ++i)
        {
            View child = viewTree.getChildAt(i);
            // EditTexts get the focus and editor listeners, Button-derived controls get onClick,
            // and a SeekBarCenter gets the seek listener only, keeping its text size.
            if (child instanceof EditText)
            {
                Log.d("setupview","view "+i+": EditText");
                ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_px);
                ((EditText) child).setOnFocusChangeListener(this);
                ((EditText) child).setOnEditorActionListener(this);
            }
            else if (child instanceof Button)
            {
                Log.d("setupview", "view " + i + ": Button " + ((Button) child).getText());
                ((Button) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_px);
                ((Button) child).setOnClickListener(this);
            }
            else if (child instanceof RadioButton)
            {
                Log.d("setupview","view "+i+": RadioButton");
                ((RadioButton) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_px);
                ((RadioButton) child).setOnClickListener(this);
            }
            else if (child instanceof CheckBox)
            {
                Log.d("setupview","view "+i+": CheckBox");
                ((CheckBox) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_px);
                ((CheckBox) child).setOnClickListener(this);
            }
            else if (child instanceof SeekBarCenter)
            {
                Log.d("setupview","view "+i+": SeekBarCenter");
                ((SeekBarCenter) child).setOnSeekBarChangeListener(this);
            }
            else if (child instanceof TextView)
            {
                Log.d("setupview","view "+i+": textview "+ ((TextView) child).getText());
                ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_px);
            }
            if (child instanceof ViewGroup)
            {
                Log.d("setupview", "view " + i + ": ViewGroup");
                applyTextSize((ViewGroup) child, text_size_px);
            }
            else
            {
                Log.d("setupview","view "+i+": unknown");
            }
        }
    }

    /*
    *	Clears focus from all speed fields
     */
    @Override
    public void onClick(View v)
    {
        // Clearing focus fires onFocusChange on whichever field held it, so tapping a button first
        // stores any edited value.
        vsoInput.clearFocus();
        vsInput.clearFocus();
        vfeInput.clearFocus();
        vnoInput.clearFocus();
        vneInput.clearFocus();
    }

    /*
    *	On IME_ACTION_DONE, stores the edited value
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // This check only logs; it does not affect whether the value is stored.
        if ((event == null)||(event.getAction() == KeyEvent.ACTION_UP))
        {
            Log.i("FragmentStatus","onEditorAction: event=null or ACTION_UP");
        }
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            // Calls the focus handler directly, so Done stores the value even though focus stays
            // in the field.
            onFocusChange(v,false);
            Log.i("FragmentStatus", "onEditorAction: actionId=IME_ACTION_DONE");
        }
        // Returning false leaves the action unconsumed, so the system still does its default Done
        // handling.
        return false;
    }

    /*
    *	Puts the value on screen into the matching pref
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // hasFocus is not checked, so the field's text is stored both when it gains focus and when
        // it loses it; views other than the five fields match no branch and change nothing.
        EditText et = (EditText)v;
        if(v == vsoInput)
        {
            // Text is parsed with GeoMath.parseLocalFloat and passed to the setter with the same
            // -1 unit argument that populateFields uses for display.
            EfisOptions.setVSoSpeed(GeoMath.parseLocalFloat(vsoInput.getText().toString()), -1);
        }
        else if(v == vsInput)
        {
            EfisOptions.setVsSpeed(GeoMath.parseLocalFloat(vsInput.getText().toString()), -1);
        }
        else if(v == vfeInput)
        {
            EfisOptions.setVFeSpeed(GeoMath.parseLocalFloat(vfeInput.getText().toString()), -1);
        }
        else if(v == vnoInput)
        {
            EfisOptions.setVNoSpeed(GeoMath.parseLocalFloat(vnoInput.getText().toString()), -1);
        }
        else if(v == vneInput)
        {
            EfisOptions.setVNeSpeed(GeoMath.parseLocalFloat(vneInput.getText().toString()), -1);
        }
    }

    /*
    * Seek bar callbacks, only logged
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        Log.i("FragmentStatus","onProgressChanged");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        Log.i("FragmentStatus","onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        Log.i("FragmentStatus","onStopTrackingTouch");
    }

}
