/*
 * Shows a title and a message text in a dialog fragment, with configurable text and background
 * colours. Callers set the fields through the setters before showing it. onCreateView applies them
 * to the layout, and onSaveInstanceState together with onCreateView carries them across recreation
 * through a Bundle.
 */
package com.jalrotec.hotdoged.v;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrotec.hotdoged.R;

public class ShowMessageDialog extends DialogFragment {

	/**
	 * Defaults are ARGB values, opaque light grey text on opaque black. They are also the
	 * fallbacks when a restored Bundle lacks a colour key.
	 */
	private static final int DEFAULT_TEXTCOLOR = 0xFFCCCCCC;
	private static final int DEFAULT_TEXTBGCOLOR = 0xFF000000;
	private String title;
    private String message;
	private int textColor = DEFAULT_TEXTCOLOR;
	private int textBGColor = DEFAULT_TEXTBGCOLOR;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.show_message_dialog, null);

        TextView tvMessage = (TextView) v.findViewById(R.id.textViewHelpMessage);
        // On recreation the Bundle written by onSaveInstanceState overrides the fields, because
        // the framework builds a new fragment instance and values set through the setters are not
        // carried over.
        if(savedInstanceState != null){
        	message = savedInstanceState.getString("message");
        	title =savedInstanceState.getString("title");
        	textColor = savedInstanceState.getInt("textcolor", DEFAULT_TEXTCOLOR);
        	textBGColor = savedInstanceState.getInt("textbgcolor", DEFAULT_TEXTBGCOLOR);
        }
        tvMessage.setTextColor(textColor);
        tvMessage.setBackgroundColor(textBGColor);
        // A null message, for example when setMessage was never called, shows a fixed fallback
        // text instead of an empty view.
        tvMessage.setText((message == null) ? "Sorry, no message here now" : message);
        getDialog().setTitle(title);

        return v;
    }

	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("title", title);
		bundle.putString("message", message);
		bundle.putInt("textcolor", textColor);
		bundle.putInt("textbgcolor", textBGColor);
		super.onSaveInstanceState(bundle);
	}
	
	public int getTextBGColor() {
		return textBGColor;
	}

	public void setTextBGColor(int textBGColor) {
		this.textBGColor = textBGColor;
	}
}
