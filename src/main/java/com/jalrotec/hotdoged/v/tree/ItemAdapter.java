/*
 * Builds the message list as a reply tree through the base adapter and draws each row with colours
 * for selection, row parity and score sign. The constructor takes colours from the HDColorManager
 * or built-in defaults. When scoring is enabled it scores and hides low-scoring items and
 * re-sorts, and it always removes hidden items afterwards. Rows are indented by tree level and
 * show subject, date, author with an optional recipient, read and starred markers, and a non-zero
 * score.
 */
package com.jalrotec.hotdoged.v.tree;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrotec.hotdoged.HDColorManager;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.export.Utils;
import com.jalrotec.hotdoged.msg.Filter.ScoreScope;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends AbstractTreeAdapter {

	private static final String TAG = "ItemAdapter";
	/**
	 * Items scoring at or below this value are hidden: a score of -100 hides an item, while -99
	 * does not.
	 */
	private static final int SCORE_NEGATIVE_THRESHOLD = -100;
	private long selectedMessageId;
	/**
	 * Stored only for the getters; in this class the row order comes from the tree sort.
	 */
	private final SortByTypes sortBy;
	private final SortOrders sortOrder;
	
	private int bgColor1;
	private int bgColor2;
	private int bgColorSelected;
	private int fgColorSelected;
	private int fgColorUnSelected;
	private int fgColorSelectedPositive;
	private int fgColorSelectedNegative;
	private int fgColorUnSelectedPositive;
	private int fgColorUnSelectedNegative;
	private float textSize;
	
	public enum SortOrders{ ASC, DESC}
	public enum SortByTypes{ THREAD, DATE, SUBJECT, FROM, NONE}
	/**
	 * Unread items hidden by the score threshold. removeHiddenItems drops them from the list, so
	 * they are kept here for getNegativeScoredUnreadArticleCount.
	 */
	private List<MessageItem> bannedUnreadItems = new ArrayList<MessageItem>();
			
	public ItemAdapter(Context context, ArrayList<MessageItem> items, long selectedMessageId, SortByTypes sortBy, SortOrders sortOrder, HDColorManager colorMananager, float textSize, TreeIdDeterminator treeIdDeterminator, boolean scoringEnabled, ScoreScope scope) throws TreeAdapterException {
		// The list copy widens the element type, but the MessageItem objects are shared, so
		// setHidden below also affects the adapter's own list.
		super(
				context, 
				new ArrayList<AbstractTreeItem>(items),//"flattening" arraylist to satisfy super() 
				R.layout.message_item,
				treeIdDeterminator);
		
		this.selectedMessageId = selectedMessageId;
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.textSize = textSize;
		
		if(colorMananager != null){
			this.bgColor1 = colorMananager.getBgColor1();
			this.bgColor2 = colorMananager.getBgColor2();
			this.bgColorSelected = colorMananager.getBgColorSelected();
			this.fgColorSelected = colorMananager.getFgColorSelected();
			this.fgColorUnSelected = colorMananager.getFgColorUnSelected();
			this.fgColorSelectedPositive = colorMananager.getFgColorSelectedPositive();
			this.fgColorSelectedNegative = colorMananager.getFgColorSelectedNegative();
			this.fgColorUnSelectedPositive = colorMananager.getFgColorUnSelectedPositive();
			this.fgColorUnSelectedNegative = colorMananager.getFgColorUnSelectedNegative();
		}else{
			// Fallback palette in ARGB: white and grey alternating rows, a black selected
			// background, and green and red for positive and negative scores.
			this.bgColor1 = 0xFFFFFFFF;
			this.bgColor2 = 0xFF888888;
			this.bgColorSelected = 0xFF000000;
			this.fgColorSelected = 0xFFFFFFFF;
			this.fgColorUnSelected = 0xFF000000;
			this.fgColorSelectedPositive = 0xFF00FF00;
			this.fgColorSelectedNegative = 0xFFFF0000;
			this.fgColorUnSelectedPositive = 0xFF00FF00;
			this.fgColorUnSelectedNegative = 0xFFFF0000;			
		}
		
		if(scoringEnabled){
			bannedUnreadItems.clear();
			//count score for every item and hide them if needed  
			for (MessageItem item : items) {
				item.countScore(scope);
				if(item.getScore() <= SCORE_NEGATIVE_THRESHOLD){
					item.setHidden(true);
					if(!item.isRead()) bannedUnreadItems.add(item);
					Log.d(TAG, "Item "+ item + " hidden by score threshold");
				}				
			}
			// Rebuilds the tree order and levels from the parent ids before the hidden items are
			// removed.
			reSort();
		}
		// Runs even with scoring off, so items the caller already marked hidden are removed too.
		removeHiddenItems();
	}

	@Override
	public View fillInView(int position, View view, ViewGroup parent) throws TreeAdapterException {
		 
        TextView tvSubject = (TextView)view.findViewById(R.id.textViewSubject);
        TextView tvDate = (TextView)view.findViewById(R.id.textViewDate);
        TextView tvAuthor = (TextView)view.findViewById(R.id.textViewAuthor);
        TextView tvRead = (TextView)view.findViewById(R.id.textViewRead);
        TextView tvStarred = (TextView)view.findViewById(R.id.textViewStarred);
        TextView tvScore = (TextView)view.findViewById(R.id.textViewScore);

        // Sizes are offsets from the base size in sp. With 14, subject and score get 13, the read
        // marker 12, the author 11 and the date 10.
        tvScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize-1);
        tvSubject.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize-1);
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize-4);
        tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize-3);
        tvRead.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize-2);
        
        RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.item_layout);
       
        MessageItem item = (MessageItem)getItem(position);
    	tvSubject.setText(item.getField("subject"));
    	    	
    	if(!item.isRead()){
    		tvSubject.setTypeface(null, Typeface.BOLD);
        	tvAuthor.setTypeface(null, Typeface.BOLD);
        	tvRead.setVisibility(View.VISIBLE);
        }else{
    		tvSubject.setTypeface(null, Typeface.NORMAL);
        	tvAuthor.setTypeface(null, Typeface.NORMAL);
        	tvRead.setVisibility(View.INVISIBLE);
        }
    	    	
    	// A score of 0 hides the score label; any other score is shown in brackets, for example
    	// [-5].
    	tvScore.setVisibility(item.getScore() == 0 ? View.GONE : View.VISIBLE);
    	tvScore.setText("["+String.valueOf(item.getScore())+"]");
    	
    	tvStarred.setVisibility(item.isStarred() ? View.VISIBLE : View.INVISIBLE);
    	tvDate.setText(Utils.formatDateShort(item.getField("date")));
    	
    	String author = Utils.extractNameFromHeaderField(item.getField("from_name"));
    	String toName = Utils.extractNameFromHeaderField(item.getField("to_name"));
    	// A non-blank recipient is appended, giving "sender -> recipient".
    	if(toName!=null && toName.trim().length()>0){
    		author = author + " -> "+toName;
    	}
    	tvAuthor.setText(author);

    	int level = item.getLevel();
    	// Indents 10 pixels per tree level, so a reply at level 2 starts 20 pixels in; the other
    	// paddings stay unchanged.
    	view.setPadding((level)*10, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

    	int backgroundColor;
    	int bgColorUnselected = 0;
    	int bgColorSelect = bgColorSelected;
    	
    	int fgColorUnselected = 0;
    	int fgColorSelect = fgColorSelected;
        // Unselected rows alternate by position, with bgColor1 on even rows and bgColor2 on odd
        // ones. Their text takes the positive or negative colour when the score is above or below
        // zero.
        if(item.get_id() != selectedMessageId){
        	//fill in default colors
        	if(position % 2 == 0){
        		bgColorUnselected = bgColor1;//normal color
        	}else{
        		bgColorUnselected = bgColor2;//half-normal
        	}
        	backgroundColor = bgColorUnselected;
        	fgColorUnselected  = fgColorUnSelected;
        	
        	//fill in special kind colors
        	if(item.getScore() > 0){
        		fgColorUnselected = fgColorUnSelectedPositive;
        	}else if(item.getScore() < 0){
        		fgColorUnselected = fgColorUnSelectedNegative;
        	}
        	// The score label takes the plain unselected colour, not the score-dependent one.
        	tvScore.setTextColor(fgColorUnSelected);
        	tvSubject.setTextColor(fgColorUnselected);
        	tvDate.setTextColor(fgColorUnselected);
        	tvAuthor.setTextColor(fgColorUnselected);        	
        }else{
        	backgroundColor = bgColorSelect;
        	fgColorSelect = fgColorSelected;
        	
        	//fill in special kind colors
        	if(item.getScore() > 0){
        		fgColorSelect = fgColorSelectedPositive;
        	}else if(item.getScore() < 0){
        		fgColorSelect = fgColorSelectedNegative;
        	}
        	tvScore.setTextColor(fgColorSelected);
        	tvSubject.setTextColor(fgColorSelect);
        	tvDate.setTextColor(fgColorSelect);
        	tvAuthor.setTextColor(fgColorSelect);
        }
        tvSubject.setBackgroundColor(backgroundColor);
        tvScore.setBackgroundColor(backgroundColor);
        tvDate.setBackgroundColor(backgroundColor);
        tvAuthor.setBackgroundColor(backgroundColor);
        tvRead.setBackgroundColor(backgroundColor);
        tvStarred.setBackgroundColor(backgroundColor);
        
        // The whole row layout gets the same background as the labels.
        layout.setBackgroundColor(backgroundColor);
        
		return view;
	}	

	/**
	 * Get total unread messages count with a negative score.
	 * @return
	 */
	public int getNegativeScoredUnreadArticleCount() {
		// Counts visible unread items with a negative score and adds the banned unread ones.
		// Banned items are no longer in the list, so none is counted twice.
		int count = 0;
		for (int i = 0; i < getCount(); i++) {
			MessageItem item = (MessageItem) getItem(i);
			if(item.getScore() < 0 && !item.isRead()) count++;
		}
		return count + getBannedUnreadItems().size();
	}
	
	public long getSelectedMessageId() {
		return selectedMessageId;
	}

	/**
	 * Only rows drawn after the change use the new selection.
	 */
	public void setSelectedMessageId(long selectedMessageId) {
		this.selectedMessageId = selectedMessageId;
	}

	public List<MessageItem> getBannedUnreadItems() {
		return bannedUnreadItems;
	}

	public SortByTypes getSortBy() {
		return sortBy;
	}

	public SortOrders getSortOrder() {
		return sortOrder;
	}
	
}
