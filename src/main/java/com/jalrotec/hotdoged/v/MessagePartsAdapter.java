/*
 * Holds a message's quoted text as an ordered list of parts and shows each part in a PartTextView
 * inflated from message_part_entry. The list is built either by splitting one quoted text or from
 * ready parts. Set, add, remove, split and the overquoting and clearing methods change the shared
 * parts array and then notify the list so it redraws. getView also records the view it last
 * returned for each position, which get() hands back later.
 */
package com.jalrotec.hotdoged.v;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrotec.hotdoged.HDColorManager;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.msg.MessagePart;
import com.jalrotec.hotdoged.msg.MessagePartsArray;
import com.jalrotec.hotdoged.v.text.TextHelper;
import com.jalrotec.quoter.AbstractQuoter;

import java.util.ArrayList;
import java.util.Arrays;

public class MessagePartsAdapter extends BaseAdapter {
	private static final String TAG = "MessagePartsAdapter";
	private final AbstractQuoter quoter;
	private HDColorManager colorManager;
	private String quotedArticle;
	private LayoutInflater lInflater;

	private final TextHelper textHelper;
	private MessagePartsArray partsArray;
	private FragmentActivity context;

	// views created by getView, by position
	private final ArrayList<View> viewCache = new ArrayList<>();

	/**
	 * Builds the adapter by splitting the quoted article into parts.
	 */
	public MessagePartsAdapter(FragmentActivity context, String quotedArticle, AbstractQuoter quoter,
							   HDColorManager colorManager, TextHelper textHelper) {
		this.context = context;
		this.quotedArticle = quotedArticle;
		this.quoter = quoter;
		this.colorManager = colorManager;
		lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.textHelper = textHelper;
		// MessagePartsArray does the splitting of the whole quoted text into parts.
		partsArray = new MessagePartsArray(this.quotedArticle);
	}

	/**
	 * Builds the adapter from already parsed parts.
	 */
	public MessagePartsAdapter(Context context, MessagePart[] parts, AbstractQuoter quoter,
							   HDColorManager colorManager, TextHelper textHelper) {
		this.quoter = quoter;
		this.colorManager = colorManager;
		this.quotedArticle = "";
		lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.textHelper = textHelper;
		// The parts come in as given, and quotedArticle is then rebuilt from them. Each part's
		// string form is appended with a trailing newline, so two parts give two
		// newline-terminated segments.
		partsArray = new MessagePartsArray(Arrays.asList(parts));
		for (MessagePart part : parts) {
			this.quotedArticle += part + "\n";
		}
	}

    public int getCount() {
        return partsArray.size();
    }

    public Object getItem(int position) {
        return partsArray.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever a part is inserted or removed before
        // it.
        return position;
    }

	public void setItem(int position, MessagePart item) {
		partsArray.set(position, item);
	    notifyDataSetChanged();
	}

	public void addItem(int position, MessagePart item) {
		partsArray.add(position, item);
		notifyDataSetChanged();
	}

    @Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        if (view == null) {
            // A view is inflated only when the list offers none to reuse. A reused view may still
            // show another position's part, which is why everything below is rebound on every
            // call.
            view = lInflater.inflate(R.layout.message_part_entry, viewGroup, false);
        }

        PartTextView etPart = (PartTextView) view.findViewById(R.id.textViewPart);
        etPart.setColorManager(colorManager);
        etPart.setFullText(partsArray.get(position));
        etPart.setTextHelper(textHelper);

        // One slot per position: the cache grows to reach it and the slot takes the latest view.
        while (viewCache.size() <= position) {
            viewCache.add(null);
        }
        // Because views are reused, one view object can sit in several slots at once. An older
        // slot may therefore point at a view that now shows a different part.
        viewCache.set(position, view);
        return view;
    }

    public void removeItem(int removePos) {
		partsArray.remove(removePos);
        notifyDataSetChanged();
    }

	public MessagePart[] getParts() {
		return partsArray.toArray(new MessagePart[0]);
	}

	public String[] getPartsAsStrings() {
		ArrayList<String> textParts = new ArrayList<>(partsArray.size());
		for (MessagePart part : partsArray) {
			// A null part becomes an empty string, so the result has exactly one entry per part.
			textParts.add(part != null ? part.getMessage() : "");
		}
		return textParts.toArray(new String[0]);
	}

    /**
     * Returns the view last drawn for this part, or null if it was never drawn.
     */
    public View get(int part) {
        // Slots below the highest position drawn so far hold null until drawn. A position beyond
        // that highest one lies outside the list, and get() fails there rather than returning
        // null.
        return viewCache.get(part);
    }

	/*
	 * Check if we have overquoted part for automatically removing it
     */
	public boolean containsOverquoting(int overquotingThreshold) {
		return partsArray.containsOverquoting(overquotingThreshold);
	}

	public void deleteOverquoting(int overquotingThreshold) {
		partsArray.deleteOverquoting(overquotingThreshold);
		notifyDataSetChanged();
	}

	public void deleteAllPartsAbove(int position) {
		partsArray.deleteAllPartsAbove(position);
		notifyDataSetChanged();
	}

	public void deleteAllPartsBelow(int position) {
		partsArray.deleteAllPartsBelow(position);
		notifyDataSetChanged();
	}

	public void clearToTopOfPart(int position) {
		partsArray.clearToTopOfPart(position);
		notifyDataSetChanged();
	}

	public void clearToBottomOfPart(int position) {
		partsArray.clearToBottomOfPart(position);
		notifyDataSetChanged();
	}

	public void splitPart(int position, String above, String below) {
		// Splitting is a remove followed by two inserts, so the part count grows by one. For
		// example, parts A, B, C split at 1 become A, above, below, C. The list is notified after
		// each of the three steps.
		removeItem(position);
		addItem(position, new MessagePart(above));
		addItem(position + 1, new MessagePart(below));
	}
}
