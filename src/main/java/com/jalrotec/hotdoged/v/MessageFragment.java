package com.jalrotec.hotdoged.v;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.Utils;
import com.jalrotec.hotdoged.export.GroupEntry;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.ItemEntry;
import com.jalrotec.hotdoged.msg.MessageBody;
import com.jalrotec.hotdoged.msg.MessageBodyKt;
import com.jalrotec.quoter.AbstractQuoter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageFragment extends Fragment implements QuotedTextView.ConfirmationOpenUrl {
    private static final String TAG = "MessageFragment";
    private static final ExecutorService esQuoter = Executors.newFixedThreadPool(3);
    private RelativeLayout rlTop;
    private QuotedTextView tvBody;
    private TextView tvDate, tvFrom, tvTo, tvSubj, tvArea;
    private TextView tvStarred;
    private int bgHeaderColor, bgBodyColor, fgTextColor;
    private ArrayList<String> colorsArrayList;
	private Uri messageUri = Uri.EMPTY; // uri of the current item
	private float textSize;
	private String quoting = "NONE", contents, category_name, preHeaders, headers, postHeaders, article;
	private Uri groupUri;
	private HashMap<String, String> headersMap = new HashMap<String, String>();
	private GroupEntry groupEntry;
	
	@Override
	public void setArguments (Bundle args) {
		messageUri = Uri.parse(args.getString("uri"));
		groupUri = Uri.parse(args.getString("groupuri"));
		setQuoting(args.getString("quoting"));
		setTextSize(args.getFloat("textsize"));
		super.setArguments(args);
	}

	@SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null != savedInstanceState && savedInstanceState.containsKey("uri")) {
            messageUri = Uri.parse(savedInstanceState.getString("uri"));
            groupUri = Uri.parse(savedInstanceState.getString("groupuri"));
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_message, container, false);
        rlTop = (RelativeLayout) rootView.findViewById(R.id.rlTop);
        tvDate = (TextView) rootView.findViewById(R.id.textViewDate);
        tvFrom = (TextView) rootView.findViewById(R.id.textViewFrom);
        tvTo = (TextView) rootView.findViewById(R.id.textViewTo);
        tvSubj = (TextView) rootView.findViewById(R.id.textViewSubj);
        tvArea = (TextView) rootView.findViewById(R.id.textViewArea);
        tvStarred = (TextView) rootView.findViewById(R.id.textViewStarred);

        String contents = "";
        try
        {
        	setColors();
        	if (groupUri != null) {
	            groupEntry = new GroupEntry(container.getContext(), groupUri);
	            category_name = groupUri.getPathSegments().get(0);
        	}

            contents = fillContents(container, messageUri);

        	rlTop.setVisibility(View.VISIBLE);
        	rlTop.setBackgroundColor(bgHeaderColor);
            TextView tvAll[] = { tvDate, tvFrom, tvTo, tvSubj, tvArea };
            for (TextView tv : tvAll) {
            	tv.setBackgroundColor(bgHeaderColor);
            	tv.setTextColor(fgTextColor);
            	tv.setVisibility(View.VISIBLE);
            	tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize() - 2);
            }
            fillHeader(container, messageUri);

            tvBody = (QuotedTextView) rootView.findViewById(R.id.textViewBody);
            String cachePrefix = cachePrefix(container.getContext());
            Log.d(TAG, "Cache prefix = '" + cachePrefix + "'");
			tvBody.setCachePrefix(cachePrefix);
            tvBody.setBackgroundColor(bgBodyColor);
            tvBody.setTextColor(fgTextColor);
            tvBody.setColorsArrayList(colorsArrayList);
            tvBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize());
            tvBody.setShowImages(shouldShowImages(container.getContext()));
            tvBody.setCategoryName(category_name);
            tvBody.setServerUri(groupEntry.getServerUri());
			tvBody.setEsQuoter(esQuoter);
			tvBody.setQuoting(getQuoting());
            tvBody.setMovementMethod(LinkMovementMethod.getInstance());
            tvBody.setConfirmationOpenUrl(this);
            tvBody.setText(contents);
            if (contents.length() > QuotedTextView.MAX_FORMATTED_LENGTH) {
            	Toast.makeText(getActivity(), "Not formatting too long text",
            			Toast.LENGTH_SHORT).show();
            }

            tvStarred.setTag(messageUri);
            tvStarred.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Uri messageUri = (Uri) v.getTag();
					Log.d(TAG, "Clicked star button for message " + messageUri.toString());
					boolean newStatus = starArticle(v.getContext(), messageUri);
					v.setBackgroundResource(newStatus ? 
							android.R.drawable.btn_star_big_on : 
							android.R.drawable.btn_star_big_off);
					((MessagesView) getActivity()).markCurrentArticleStarred(newStatus);
				}
			});
        }
        catch (HotdogedException e) {
        	if (tvBody == null) {
        		tvBody = (QuotedTextView) rootView.findViewById(R.id.textViewBody);
        	}
        	tvBody.setText("Please, reload group.\nError retrieving article " 
            		+ messageUri.getLastPathSegment() + ": " + e.getMessage());
        }
        ScrollView svContents = (ScrollView)rootView.findViewById(R.id.scrollViewContents);
        svContents.scrollTo(0, 0);
        String tag = messageUri.getLastPathSegment();
        svContents.setTag(tag);

        return rootView;
    }

    private String cachePrefix(Context context) {
		return MessageBodyKt.determineCachePrefix(category_name, context, messageUri.getLastPathSegment());
	}

	private boolean shouldShowImages(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	boolean showImages = prefs.getBoolean("show_inline_images", true);
    	showImages = showImages &
    			(prefs.getBoolean("load_images_on_3g", true) | 
    					Utils.isConnectedWifi(context));
    	Log.d(TAG, "shouldShowImages = " + showImages);
		return showImages;
	}

	/*
     * Change starred status for the passed message
     */
    protected boolean starArticle(Context context, Uri messageUri) {
		boolean newStatus = false;
		try {
			ItemEntry itemEntry = new ItemEntry(context, messageUri);
			Uri uri = ItemEntry.itemUri2StraightId(context, messageUri);
			Log.d(TAG, "Current article starred status: " + itemEntry.isStarred());
			newStatus = !itemEntry.isStarred();
			ContentValues cv = new ContentValues();
			cv.put("starred", newStatus ? 1 : 0);
			context.getContentResolver().update(uri, cv, null, null);
			Log.d(TAG, "Article starred status changed to: " + newStatus);
		} catch (HotdogedException e) {
			Log.e(TAG, "Failed to star article: " + e.getMessage());
			Toast.makeText(context, "Failed to star article: " + e.getMessage(), 
					Toast.LENGTH_LONG).show();
			newStatus = false;
		}
		return newStatus;
	}

    /*
     * Set header and body colors
     */
    private void setColors()
    {
        if (MessagesView.colorManager != null)
        {
            bgHeaderColor = MessagesView.colorManager.getBgColor1();
            bgBodyColor = MessagesView.colorManager.getBgMessageColor();;
            fgTextColor = MessagesView.colorManager.getFgMessageColor();
            colorsArrayList = MessagesView.colorManager.getQuotedTextViewColorsNames();
        }
        else
        {
            bgHeaderColor = Color.parseColor("#F7F7F7");
            bgBodyColor = Color.WHITE;
            fgTextColor = Color.BLACK;
            colorsArrayList = new ArrayList<String>();
            colorsArrayList.add("FFD700");
        }
    }    

    private void fillHeader(ViewGroup viewGroup, Uri itemUri) {
    	try
    	{
            ItemEntry itemEntry = new ItemEntry(viewGroup.getContext(), itemUri);
            // Update messageUri with the resolved item uri.
            messageUri = itemEntry.getItemUri();
			Log.d(TAG, "Selected item starred status: " + itemEntry.isStarred());
			tvStarred.setBackgroundResource(itemEntry.isStarred() ?
					android.R.drawable.btn_star_big_on :
					android.R.drawable.btn_star_big_off);
            tvDate.setText(Html.fromHtml("<b>Date: </b>" + com.jalrotec.hotdoged.export.Utils.formatDateShort(String.valueOf(itemEntry.getDate()))));
        	tvFrom.setText(Html.fromHtml("<b>From: </b>" + 
                    AbstractQuoter.escapeHtml(com.jalrotec.hotdoged.export.Utils.extractNameFromHeaderField(itemEntry.getFrom_name())) +
                    " " + AbstractQuoter.escapeHtml(getFromAddr(itemEntry))));
            if (itemEntry.getTo_name() != null) {
            	tvTo.setVisibility(View.VISIBLE);
            	tvTo.setText(Html.fromHtml("<b>To&nbsp;&nbsp;: </b>" + 
                        AbstractQuoter.escapeHtml(itemEntry.getTo_name()) +
                        AbstractQuoter.escapeHtml((TextUtils.isEmpty(itemEntry.getTo_addr()) ? "" : " " + itemEntry.getTo_addr()))));
            } else {
            	tvTo.setVisibility(View.GONE);
            }
            tvSubj.setText(Html.fromHtml("<b>Subj: </b>" + AbstractQuoter.escapeHtml(itemEntry.getSubject())));
            tvArea.setVisibility(View.GONE);
            if((groupEntry != null) && (groupEntry.getGrouptype_id() == 7 || groupEntry.getGrouptype_id() == 6 ||
            		groupEntry.getGrouptype_id() == 5 || groupEntry.getGrouptype_id() == 10 || groupEntry.getGrouptype_id() == 3)) {
            	String newsgroups = itemEntry.getAdd_info_01();
            	if (TextUtils.isEmpty(newsgroups)) {
            		newsgroups = headersMap.get("Newsgroups");
            		if (TextUtils.isEmpty(newsgroups)) {
            			newsgroups = com.jalrotec.hotdoged.export.Utils.getOriginalGroup(
                    			viewGroup.getContext(), itemEntry, groupEntry.getServerUri());
            		}
            	}
            	if (!TextUtils.isEmpty(newsgroups)) {
            		tvArea.setVisibility(View.VISIBLE);
            		tvArea.setText(Html.fromHtml("<b>Area: </b>" + AbstractQuoter.escapeHtml(newsgroups)));
            	}
            	Log.d(TAG, "Newsgroups extracted for gid " + itemEntry.getGroup_id() + ": " + newsgroups);
            }
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG, "Error filling header: " + e.getMessage());
    		Toast.makeText(viewGroup.getContext(), "Error filling header: " + e.getMessage(), 
    				Toast.LENGTH_LONG).show();
    	}
    }

	private String getFromAddr(ItemEntry itemEntry) {
        String addr = "N/A";
            if (itemEntry == null) {
            	addr = "No address";
            } else {
	        	try
	        	{
	                if (category_name.equalsIgnoreCase("NNTP"))
	            	{
	            		addr = com.jalrotec.hotdoged.export.Utils.extractAddressFromHeaderField(itemEntry.getFrom_name());
	            		if (quoting.equalsIgnoreCase("FTN"))
	            		{
		            		Pattern p = Pattern.compile(".+@(p([0-9]{1,5})\\.)?f([0-9]{1,5})\\.n([0-9]{1,4})\\.z([0-9]{1,3})\\.(.+)");
		            		Matcher m = p.matcher(addr);
		            		// if we have at least a  domain, nodenumber, netid and zone, the rest is optional
		            		if (m.matches())
		            		{
		            			switch (m.groupCount())
		            			{
		            			case 4:
		            				addr = m.group(3) + ":" + m.group(2) + "/" + m.group(1);
		            				break;
		            			case 6:
		            				addr = m.group(5) + ":" + m.group(4) + "/" + m.group(3) + 
		            					(m.group(2) == null ? "" : "." + m.group(2));
		            				break;
		            			default:
		            				break;
		            			}
	            			}
	            		}
	            	} else if (category_name.equalsIgnoreCase("FTN")) { 
	            		addr = itemEntry.getFrom_addr(); 
	            	}
	        	}
	        	catch(Exception e)
	        	{
	        		Log.e(TAG, "Address parsing exception: " + e.getMessage());
	        		e.printStackTrace(System.err);
	        		addr = "N/A";
	        	}
            }

        return addr;
    }

    /*
     * Retrieve a field of the item; if the item isn't found by the passed uri,
     * it is looked up by its straight id.
     */
    private String getItemField(Context context, Uri mUri, String fieldName) throws HotdogedException {
    	String retValue = "Please reload group";
    	Cursor c = null;
    	try {
        	c = context.getContentResolver().query(mUri, null, null, null, null);
            if (c.moveToFirst()) {
            	int ci = c.getColumnIndex(fieldName);
            	retValue = c.getString(ci);
            } else {
				if (!c.isClosed()) {
					c.close();
				}
				Uri straightUri = ItemEntry.itemUri2StraightId(context, mUri);
				c = context.getContentResolver().query(
						straightUri,
						null, null, null, null);
            	if (c.moveToFirst()) {
	            	int ci = c.getColumnIndex(fieldName);
	            	retValue = c.getString(ci);        		
	            }
            }        	
    	} catch (Exception e) {
    		Log.e(TAG, "Error retrieving item contents: " + mUri.toString());
    		throw new HotdogedException(e);
    	} finally {
    		if (c != null && !c.isClosed()) {
    			c.close();
    		}
    	}
    	return retValue;
    }

    private String prepareArticleBody(Context context,
            String article, String category_name, Uri itemUri) {
		return new MessageBody(context, category_name,
				itemUri.getLastPathSegment(), article, shouldProcessUue(context)).toString();
	}

	private boolean shouldProcessUue(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("process_uue", true);
	}

    private String getPreHeaders(String headers)
    {
    	return null;
    }

    private String getPostHeaders(String headers)
    {
    	return null;
    }

    /*
     * Return the body of the message without headers and, for ftn messages,
     * without leading kludge lines and the technical data starting at the Via kludge
     */
    public static String getMessageBody(String article, String quoting, String category_name)
    {
        String body = null;
        if (article == null || category_name == null || quoting == null) {
            return body;
        }
    	if (category_name.equalsIgnoreCase("FTN"))
    	{
    		body = article;
    		int bodyStart = 0;
    		if (article.length() > 0 && article.charAt(0) == '\u0001')
    		{
    	        while (bodyStart <= article.length()) {
    	            try
    	            {
    	            	bodyStart = article.indexOf("\n", bodyStart);
    	            	if (bodyStart < 0) {
    	            		// the last kludge line has no line break, nothing follows it
    	            		bodyStart = article.length();
    	            		break;
    	            	}
    	            	if (bodyStart >= article.length() || article.charAt(bodyStart + 1) == '\u0001') {
    	            		bodyStart++;
    	            	} else {
    	            		bodyStart++;
    	            		break;
    	            	}
    	            }
    	            catch (Exception e) {
    	            	Log.e(TAG, "Exception in getMessageBody(): " + e.getMessage() +
    	            			" in message:\n" + article);
    	            	bodyStart++;
    	            	break;
    	            }
    	        }    	    	
    		}
    		if (bodyStart > 0) {
    			body = article.substring(bodyStart);
    		}
    		// Do not quote technical data following origin
    		int viaStart = body.indexOf("\u0001" + "Via ");
    		if (viaStart >= 0)
    		{
    			body = body.substring(0, viaStart);
    		}
    	}
    	else if (category_name.equalsIgnoreCase("NNTP"))
    	{
			if (quoting.equalsIgnoreCase("NNTP") || quoting.equalsIgnoreCase("FTN") ||
					quoting.equalsIgnoreCase("NONE")) {
				body = "";
				int bodyPos = article.indexOf("\n\n");
				if (bodyPos >= 0) {
					body = article.substring(bodyPos + 2);
				}
			} else {
				body = article;
			}
    	}
    	else
    	{
    		body = article;
    	}
    	
        return body;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("uri", messageUri.toString());
        outState.putString("groupuri", groupUri.toString());
        super.onSaveInstanceState(outState);
    }

    /*
     * Return full contents 
     */
    private String fillContents(ViewGroup viewGroup, Uri itemUri) throws HotdogedException
    {
        String article = getItemField(viewGroup.getContext(), itemUri, "article");
        // separate message body from headers
        this.article = prepareArticleBody(viewGroup.getContext(), getMessageBody(article, getQuoting(), category_name), category_name, itemUri);
        // extract header fields for display
        this.headers = Utils.getMessageHeadersFromFullArticle(article, getQuoting(), category_name, headersMap);
        this.preHeaders = getPreHeaders(this.headers);
        this.postHeaders = getPostHeaders(this.headers);
        this.contents = (this.preHeaders != null ? this.preHeaders + "\n" : "") + 
        	this.article + 
        	(this.postHeaders != null ? "\n" + this.postHeaders : "");

    	return this.contents;
    }
    
    /*
     * Getter for quoting mode
     */
    public String getQuoting()
    {
        return quoting;
    }

    /*
     * Setter for quoting mode
     */
    public void setQuoting(String quoting)
    {
        this.quoting = quoting;
    }    

    /*
     * Getter for text size
     */
    public float getTextSize()
    {
        return textSize;
    }

    /*
     * Setter for text size
     */
    public void setTextSize(float textSize)
    {
        this.textSize = textSize;
    }    

	/**
	 * Ask user to confirm opening the url in the external app.
	 */
	@Override
	public void requestUrlOpenConfirmation(final String url) {
		Log.d(TAG, "requestUrlOpenConfirmation: " + url);
		ConfirmationDialog confirmDialog = new ConfirmationDialog();
		confirmDialog.setTitle("Open URL?");
		confirmDialog.setComment("URL points to:\n" + url + "\nAre you sure?");
		confirmDialog.setOnButtonClickListener(new ConfirmationDialog.OnButtonClickListener() {
			@Override
			public void onOkPressed() {
				Log.d(TAG, "requestUrlOpenConfirmation: opening url " + url);
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getContext().startActivity(browserIntent);
			    } catch (Exception e) {
			    	Log.e(TAG, "Failed to open URL " + url + ": " + e.getLocalizedMessage());
			    	Toast.makeText(getContext(), "Failed to open URL " + url + ": " +
	    					e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			    }
			}

			@Override
			public void onCancelPressed() {
				// do nothing
			}
		});
		try {
			confirmDialog.show(getActivity().getSupportFragmentManager(), "OpenUrl");
		} catch (Exception e) {
			Log.e(TAG, "Android bug: " + e.getMessage());
			Toast.makeText(getContext(), "Please reopen the dialog, it's an android bug",
					Toast.LENGTH_LONG).show();
		}
	}
}
