package com.jalrotec.hotdoged.v.tree;

/**
 * One row of a tree list: its id, its parent's id (-1 for a root), the level set when the tree
 * is sorted, and whether it is hidden. Raw Comparable so subclasses can override compareTo(Object).
 */
public abstract class AbstractTreeItem implements Comparable {
	private final long _id;
	private long parent_id;
	private int level;
	private boolean hidden;

	public AbstractTreeItem(long _id, long parent_id) {
		this._id = _id;
		this.parent_id = parent_id;
	}

	public long get_id() {
		return _id;
	}

	public long getParent_id() {
		return parent_id;
	}

	public void setParent_id(long parent_id) {
		this.parent_id = parent_id;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Base ordering: ascending _id.
	 */
	public int compareTo(Object another) {
		return Long.compare(_id, ((AbstractTreeItem) another).get_id());
	}
}
