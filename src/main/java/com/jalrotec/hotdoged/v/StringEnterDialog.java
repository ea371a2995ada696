/*
 * Asks the user for one line of text in a dialog fragment, offering autocomplete suggestions from
 * an optional dictionary and a coloured HTML title built from the comment. Pressing OK stores the
 * typed text in data, notifies the OnOkClickListener and dismisses. Cancelling clears data, so
 * getData then returns null. Comment, typed text, dictionary and colour survive recreation through
 * the Bundle.
 */
package com.jalrotec.hotdoged.v;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.jalrotec.hotdoged.R;

public class StringEnterDialog extends DialogFragment implements View.OnClickListener{

	private static final String TAG = "StringEnterDialog";
	private static final int DEFAULT_TEXTCOLOR = 0xFFCCCCCC;

	/**
	 * Fired from onClick after data has been set, so an implementation can read the entered text
	 * through getData.
	 */
	public static interface OnOkClickListener{
		void onOkPressed();
	}
	
	private String comment;
	private String data = null;
	private AutoCompleteTextView editTextData;
	/**
	 * A no-op default lets onClick run before any listener is registered.
	 */
	private OnOkClickListener onOkClickListener = new OnOkClickListener() {
		@Override
		public void onOkPressed() {}
	};
	private String[] dictionary;
	private int textColor = DEFAULT_TEXTCOLOR;
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.string_enter_dialog, null);

        v.findViewById(R.id.buttonOk).setOnClickListener(this);
        editTextData = (AutoCompleteTextView) v.findViewById(R.id.editTextData);
        if(savedInstanceState != null){
        	comment = savedInstanceState.getString("comment");
        	data = savedInstanceState.getString("data");
        	dictionary = savedInstanceState.getStringArray("dictionary");
        	textColor = savedInstanceState.getInt("textcolor", DEFAULT_TEXTCOLOR);
        	Log.d(TAG, "Data restored: "+ data);
        }
        
        // Without a dictionary no adapter is attached, and the field works as a plain text input.
        if(dictionary != null){
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(v.getContext(), android.R.layout.simple_dropdown_item_1line, dictionary);
    	 	editTextData.setAdapter(adapter);
        }
        
        // Only the RGB part of textColor goes into the font tag. For example, 0xFFCCCCCC masks to
        // 0xCCCCCC and formats as #CCCCCC.
        getDialog().setTitle(Html.fromHtml("<font color='"+String.format("#%06X", (0xFFFFFF & textColor))+"'>"+comment+"</font>"));
        editTextData.setText(data);
        return v;
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		data  = null;
		super.onCancel(dialog);
	}
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onClick(View v) {
		// The text is stored before the listener runs and before dismiss, so the listener sees the
		// new value.
		setData(editTextData.getText().toString());
		if(onOkClickListener != null){
			onOkClickListener.onOkPressed();
		}
		dismiss();
	}

	public String getData() {
		return data;
	}
	
	public void setData(String data) {
		this.data = data;
		// The field exists only after onCreateView. Setting data earlier just stores it, and
		// onCreateView then puts it into the field.
		if(editTextData != null) editTextData.setText(data);
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("comment", comment);
		// Saves the current contents of the input field rather than the data field, so partly
		// typed text is kept across recreation.
		bundle.putString("data", editTextData.getText().toString());
		bundle.putStringArray("dictionary", dictionary);
		bundle.putInt("textcolor", textColor);
		super.onSaveInstanceState(bundle);
	}

	public void setOnOkClickListener(OnOkClickListener onOkClickListener) {
		this.onOkClickListener = onOkClickListener;
	}

	public String[] getDictionary() {
		return dictionary;
	}

	public void setDictionary(String[] dictionary) {
		this.dictionary = dictionary;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Sets the title again each time the dialog starts, with the same colour formatting as
		// onCreateView.
		getDialog().setTitle(Html.fromHtml("<font color='"+String.format("#%06X", (0xFFFFFF & textColor))+"'>"+comment+"</font>"));
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
}
