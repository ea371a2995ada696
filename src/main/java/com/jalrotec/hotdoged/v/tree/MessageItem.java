/*
 * Holds one message row for the tree, parsed from a map of string fields, and orders rows for
 * sorting. The constructor reads date, read, starred and tree from that map. setRead writes back
 * into the same map. Ordering puts the higher score first, then applies the sort key and
 * direction. Scores start at 0, so countScore must run before sorting for them to matter.
 */
package com.jalrotec.hotdoged.v.tree;

import com.jalrotec.hotdoged.export.Utils;
import com.jalrotec.hotdoged.msg.Filter.ScoreScope;

import java.util.HashMap;

public class MessageItem extends AbstractTreeItem {

	private static final String TAG = "MessageItem";
	/**
	 * Parsed from the "tree" field, or -1 when that field is absent.
	 */
	private long tree;
	private int score = 0;

	public long getTree() {
		return tree;
	}

	public void setTree(long tree) {
		this.tree = tree;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	private final HashMap<String, String> fields;
	private final ItemAdapter.SortByTypes sortBy;
	private final ItemAdapter.SortOrders sortOrder;

	public MessageItem(long _id, long parent_id, String category, HashMap<String, String> fields,
			ItemAdapter.SortByTypes sortBy, ItemAdapter.SortOrders sortOrder) {
		super(_id, parent_id);
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.category = getCategoryByName(category);
		this.fields = fields;
		// A missing or non-numeric "date" makes Long.valueOf throw NumberFormatException out of
		// the constructor.
		this.date = Long.valueOf(fields.get("date"), 10);
		this.subject = fields.get("subject");
		this.from_name = fields.get("from_name");
		read = getBooleanField("read");
		starred = getBooleanField("starred");
		String t = fields.get("tree");
		if(t != null) {
			this.tree = Long.valueOf(t, 10);
		} else {
			this.tree = -1;
		}
	}

	private boolean starred;

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public enum Categories {NNTP, FTN, NONE, UNKNOWN};

	private Categories category;

	/**
	 * Stores the score as well as returning it; a null scope resets it to 0.
	 */
	public int countScore(ScoreScope scoreScope) {
		if(scoreScope == null) {
			return this.score = 0;
		}
		return this.score = scoreScope.apply(this);
	}
	
	/**
	 * Matching ignores case, so "NNTP" and "nntp" both give NNTP; any other text gives UNKNOWN.
	 */
	public static Categories getCategoryByName(String s) {
		if (s.equalsIgnoreCase("nntp")) {
			return Categories.NNTP;
		} else if (s.equalsIgnoreCase("ftn")) {
			return Categories.FTN;
		} else if (s.equalsIgnoreCase("none")) {
			return Categories.NONE;
		}
		return Categories.UNKNOWN;
	}

	public Categories getCategory() {
		return category;
	}

	public HashMap<String, String> getFields() {
		return fields;
	}

	public String getField(String name) {
		return getFields().get(name);
	}

	public long getLongField(String name) throws NumberFormatException {
		return Long.valueOf(getField(name), 10);
	}

	/**
	 * Only a value that parses to exactly 1 is true; "0", "2", a non-number or a missing field
	 * (Long.valueOf throws NumberFormatException on null) all give false.
	 */
	public boolean getBooleanField(String name) {
		try {
			return (getLongField(name) == 1 ? true : false);
		} catch (NumberFormatException e) {
			return false;
		}

	}
	@Override
	public int compareTo(Object another) {
        MessageItem o = (MessageItem) another;
        int result = 0;
		// Score decides before sortBy and sortOrder: with this score 2 and the other 5 the result
		// is 3, so the higher-scored item comes first in either direction.
		if (o.getScore() - score != 0) {
			result = o.getScore() - score;
			return result;
		}

		switch (sortBy) {
        // THREAD orders by date, the same as DATE.
        case THREAD:
            result = Long.compare(getDate(), o.getDate());
            break;
		case DATE:
		    result = Long.compare(getDate(), o.getDate());
		    break;
		case SUBJECT:
		    result = Utils.normalizeSubject(getSubject()).compareTo(Utils.normalizeSubject(o.getSubject()));
		    break;
		case FROM:
		    result = getFrom_name().compareTo(o.getFrom_name());
		    break;
		case NONE:
		    result = Long.compare(get_id(), o.get_id());
		    break;
		default:
		    result = super.compareTo(another);

		}
		
		// DESC negates only the key result, never the score result above.
		return (sortOrder == ItemAdapter.SortOrders.DESC? -result : result);
	}

	public synchronized long getDate() {
		return date;
	}

	public synchronized String getSubject() {
		return subject;
	}

	public synchronized String getFrom_name() {
		return from_name;
	}

	private long date;
	private String subject;
	private String from_name;
	private boolean read;

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
		// Mirrors the flag into fields as "1" or "0", the form getBooleanField reads.
		this.fields.put("read", (read ? "1" : "0"));
	}

	@Override
	public String toString() {
		return String.format("%s[%d -> %d, %d](%d) [sc:%d]\n", (isHidden()? "-" : "+"), get_id(), tree, getParent_id(), getLevel(), score);
	}

}
