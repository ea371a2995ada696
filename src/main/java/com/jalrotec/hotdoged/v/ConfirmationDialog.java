/*
 * A dialog fragment that shows a title and a comment with OK and Cancel buttons. Each button
 * notifies the registered listener and then closes the dialog. Callers set the title and comment
 * through the setters before showing it. Both values are written to the saved state and read back
 * in onCreateView, so they survive re-creation.
 */
package com.jalrotec.hotdoged.v;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrotec.hotdoged.R;

public class ConfirmationDialog extends DialogFragment implements View.OnClickListener
{
	private String comment, title;
	/**
	 * The default is a listener that does nothing, so the dialog works without a caller-supplied
	 * one.
	 */
	private OnButtonClickListener onButtonClickListener = new OnButtonClickListener()
	{
		@Override
		public void onOkPressed()
		{
			// stub
		}
		
        @Override
        public void onCancelPressed()
        {
            // stub
        }
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("ConfirmationDialog", "onCreateView called");
					
		View v = inflater.inflate(R.layout.confirmation_dialog, null);
		
		v.findViewById(R.id.buttonOk).setOnClickListener(this);
		v.findViewById(R.id.buttonCancel).setOnClickListener(this);
		
		// After re-creation the fields start out null, so the saved bundle supplies the title and
		// comment.
		if(savedInstanceState != null)
		{
		  comment = savedInstanceState.getString("comment");
		  title = savedInstanceState.getString("title");
		}
		
		// getDialog is non-null only when the fragment is shown as a dialog, so this fragment
		// can't be embedded as a plain view.
		getDialog().setTitle(title);
				
		TextView textViewComment = (TextView) v.findViewById(R.id.textViewComment);
		textViewComment.setText(comment);
		
		return v;
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		  case R.id.buttonOk:
		    // Checked because setOnButtonClickListener may be passed null.
		    if(onButtonClickListener != null)
		    {
		      onButtonClickListener.onOkPressed();
		    }
		  break;
		  
		  case R.id.buttonCancel:
            if(onButtonClickListener != null)
            {
              onButtonClickListener.onCancelPressed();
            }
          break;
		  
		  default:
		  break;
		}
		
		// Any click, including one from an unexpected id, closes the dialog.
		dismiss();		
	}
	
	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}
	
	@Override
    public void onSaveInstanceState(Bundle bundle)
    {
        bundle.putString("comment", comment);
        bundle.putString("title", title);
        super.onSaveInstanceState(bundle);
    }
	
	public interface OnButtonClickListener
	{
		public void onOkPressed();
		public void onCancelPressed();
	}

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener)
    {
        this.onButtonClickListener = onButtonClickListener;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
}
