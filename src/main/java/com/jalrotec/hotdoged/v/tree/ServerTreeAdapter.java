/*
 * Renders server-list rows from ServerTreeItem objects in three styles: category headers, SPECIAL
 * entries and normal servers. The constructor copies the given list before handing it to the base
 * adapter. It also fixes the text color once, taken from the color manager or from built-in
 * defaults when none is given. fillInView first resets shared formatting and hides the new-message
 * and unsent labels. It then shows only what the item's kind needs and finally tags the view with
 * its item.
 */
package com.jalrotec.hotdoged.v.tree;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrotec.hotdoged.HDColorManager;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.Utils;

import java.util.ArrayList;

public class ServerTreeAdapter extends AbstractTreeAdapter {

	private HDColorManager colorMananager;
	private int bgColor1;
	private int bgColor2;
	private int textColor;

	/**
	 * The list is copied, so later changes to fullList do not reach the adapter.
	 */
	public ServerTreeAdapter(Context context, ArrayList<ServerTreeItem> fullList, HDColorManager colorMananager) throws TreeAdapterException{
		super(context, new ArrayList<>(fullList), R.layout.server_item, null);
		this.colorMananager  = colorMananager;
		if(colorMananager != null) {
			bgColor1 = colorMananager.getBgColor1();
			bgColor2 = colorMananager.getBgColor2();
			textColor = colorMananager.getFgMessageColor();
		} else {
			bgColor1 = Color.WHITE;
			bgColor2 = Color.GRAY;
			textColor = Color.LTGRAY;
		}
	}


	@Override
	public View fillInView(int i, View view, ViewGroup parent) throws TreeAdapterException {
		TextView nameTextView       = (TextView) view.findViewById(R.id.textViewServerName);
		TextView messagesTextView   = (TextView) view.findViewById(R.id.textViewNewMsgs);
		TextView description        = (TextView) view.findViewById(R.id.textViewServerDescription);
		TextView groupCount         = (TextView) view.findViewById(R.id.textViewGroupCount);
		TextView groups				= (TextView) view.findViewById(R.id.textViewGroups);
		TextView unsent				= (TextView) view.findViewById(R.id.textViewUnsent);

		ServerTreeItem item = (ServerTreeItem) getItem(i);

		// Indents by 20 pixels per tree level, so a level-2 item gets 40. The description and
		// groups labels reuse the name label's other three paddings so the lines align.
		nameTextView.setPadding(item.getLevel() * 20, nameTextView.getPaddingTop(), nameTextView.getPaddingRight(), nameTextView.getPaddingBottom());

		description.setPadding(item.getLevel() * 20, nameTextView.getPaddingTop(), nameTextView.getPaddingRight(), nameTextView.getPaddingBottom());

		groups.setPadding(item.getLevel() * 20, nameTextView.getPaddingTop(), nameTextView.getPaddingRight(), nameTextView.getPaddingBottom());

		description.setTextAppearance(context,
				android.R.style.TextAppearance_DeviceDefault_Small);
		groups.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Small);

		groupCount.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Small);

		nameTextView.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);

		// Both badges start hidden and appear below only when their count is above zero, so the
		// passed view keeps no badge from earlier content.
		messagesTextView.setVisibility(View.GONE);

        unsent.setVisibility(View.GONE);

		groupCount.setTextColor(textColor);
		groups.setTextColor(textColor);

		// Category headers show the description as a bold title in the theme's text appearance,
		// with an empty description line and no group count or groups.
		if(item.isCategory()) {
			nameTextView.setTextAppearance(context,
					Utils.getTheme(context));
			nameTextView.setTextColor(textColor);
			nameTextView.setTypeface(null, Typeface.BOLD);
			nameTextView.setText(item.getDescription());
			description.setVisibility(View.VISIBLE);
			description.setText("");
			groupCount.setVisibility(View.GONE);
			groups.setVisibility(View.GONE);
		} else {

			nameTextView.setText(item.getName());
			description.setText(item.getDescription());
			// SPECIAL entries are italic and gray and show their description but no group
			// information.
			if(item.getType() == ServerTreeItem.SPECIAL) {
				nameTextView.setTypeface(null, Typeface.ITALIC);
				nameTextView.setTextColor(Color.LTGRAY);
				groupCount.setVisibility(View.GONE);
				groups.setVisibility(View.GONE);
				description.setVisibility(View.VISIBLE);
			} else {
				// A description line appears only when it is non-empty and the category name is
				// not "ftn" in any case; getCategoryName must be non-null here.
				if( (item.getDescription() != null) && (item.getDescription().length() > 0) && (!item.getCategoryName().equalsIgnoreCase("ftn"))) {
					description.setVisibility(View.VISIBLE);
				} else {
					description.setVisibility(View.GONE);
				}
				
				groupCount.setVisibility(View.VISIBLE);
				groups.setVisibility(View.VISIBLE);
				groupCount.setText(String.valueOf(item.getGroupCount()));
				
				// getActive returns a Boolean that is unboxed here, so it must not be null.
				// Inactive servers get " [inactive]" after the name, and their name and
				// description turn gray.
				if(!item.getActive()) {
					nameTextView.append(" [inactive]");
					nameTextView.setTextColor(Color.LTGRAY);
					description.setTextColor(Color.LTGRAY);						
				} else {
					nameTextView.setTextColor(textColor);
					description.setTextColor(textColor);						
				}

                if (item.getNewMsgs() > 0) {
                    messagesTextView.setVisibility(View.VISIBLE);
                    messagesTextView.setText("(+" + item.getNewMsgs() + ")");
                }

                int unsentMessages = item.getUnsent();
                if (unsentMessages > 0) {
                    unsent.setText("Unsent: " + unsentMessages);
                    unsent.setVisibility(View.VISIBLE);
                }

            }
		}

		// Stores the item as the view's tag, so code holding only the view can recover it.
		view.setTag(item);

		return view;
	}	
	
}
