/*
 * Holds one newsgroup entry: its DB id (-1 when it is known only from the server), its name, a
 * count shown beside the name and a checked flag. Ordering and equality both compare names
 * ignoring case.
 */
package com.jalrotec.hotdoged.nntp;

public class GroupListItem implements Comparable<GroupListItem> {
	private final String name;
	private Boolean checked = false;
	private final long dbId, articles;

	public GroupListItem(long id, String name, long articles) {
		this.dbId = id;
		this.name = name;
		this.articles = articles;
	}

	@Override
	public int compareTo(GroupListItem another) {
		return this.getName().toUpperCase()
				.compareTo(another.getName().toUpperCase());
	}

	@Override
	public String toString() {
		return "[" + getDbId() + "]" + getName()
				+ (isChecked() ? "(+)" : "(-)");
	}

	public long getDbId() {
		return dbId;
	}

	public String getName() {
		return name;
	}

	public Boolean isChecked() {
		return checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}

	@Override
	public boolean equals(Object o) {
		// Only the name counts, so items with different ids or check states are equal;
		// GroupListAdapter's indexOf relies on this.
		GroupListItem g = (GroupListItem) o;
		return getName().equalsIgnoreCase(g.getName());
	}

	public long getArticles() {
		return articles;
	}
}
