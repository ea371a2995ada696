/*
 * Carries the data for one server-list row, either a category header or a server with its
 * description, active flag and message and group counts. After construction only categoryName can
 * change, through its setter. compareTo orders rows for the tree and places SPECIAL entries after
 * the rest.
 */
package com.jalrotec.hotdoged.v.tree;

public class ServerTreeItem extends AbstractTreeItem implements Comparable { /* name, description, active, # of active groups, # of unread messages */
	private final String name;
	private final String description;
	private final boolean category;
	private String categoryName;
	private final int type;
	private final long dbId;
	/**
	 * Boxed, and unboxed by the adapter, so a null value fails there.
	 */
	private final Boolean active;
	private final int newMsgs;
	private final int groupCount;
    private final int unsent;

	/**
	 * Values for type; the adapter and compareTo treat only SPECIAL differently.
	 */
	public static final int NORMAL  = 0;
	public static final int SPECIAL = 1;

	public boolean isCategory() {
		return category;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public ServerTreeItem(long _id, long parent_id, boolean isCategory, String name, String description, int type, long dbId, Boolean active, int newMsgs, int groupCount, int unsent) {
		super(_id, parent_id);
		this.category    = isCategory;
		this.name        = name;
		this.description = description;
		this.type        = type;
		this.dbId        = dbId;
		this.active      = active;
		this.newMsgs     = newMsgs;
		this.groupCount  = groupCount;
        this.unsent      = unsent;
	}


	public String toString() {
		return "Item [name =" + getName() + ", id = " + get_id() + ", parent = " + getParent_id() + "]";
	}
	
	/**
	 * Two categories use the base ordering. A SPECIAL item sorts after any item of another type.
	 * Every other pair compares names case-sensitively, so name must be non-null.
	 */
	@Override
	public int compareTo(Object another) {
		ServerTreeItem item = (ServerTreeItem) another;
		// When only one side is a category, it falls through to the type and name checks. For
		// example, a NORMAL category compared against a SPECIAL server returns -1.
		if(item.isCategory() && this.isCategory()) {
			return super.compareTo(another);
		} else if(getType() != item.getType() && (getType() == ServerTreeItem.SPECIAL || item.getType() == ServerTreeItem.SPECIAL)) {
			return getType() == ServerTreeItem.SPECIAL ? 1 : -1;
		} else {
			return getName().compareTo(item.getName());
		}
		
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getType() {
		return type;
	}

	public long getDbId() {
		return dbId;
	}

	public Boolean getActive() {
		return active;
	}

	public int getNewMsgs() {
		return newMsgs;
	}

	public int getGroupCount() {
		return groupCount;
	}

    public int getUnsent() {
        return unsent;
    }
}
