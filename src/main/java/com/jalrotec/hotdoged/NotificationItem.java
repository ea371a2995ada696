/*
 * A mutable holder that pairs a group (id, Uri, name) and its server (name, Uri) with a position
 * and a notification type, using plain getters and setters with no checks.
 */
package com.jalrotec.hotdoged;

import android.net.Uri;

public class NotificationItem {
	private long position;
	private long groupId;
	private Uri groupUri;
	private String groupName;
	private String serverName;
	private Uri serverUri;
	private NotificationType notificationType;

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(final long groupId) {
		this.groupId = groupId;
	}

	public Uri getGroupUri() {
		return groupUri;
	}

	public void setGroupUri(final Uri groupUri) {
		this.groupUri = groupUri;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(final String groupName) {
		this.groupName = groupName;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(final String serverName) {
		this.serverName = serverName;
	}

	public NotificationType getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(final NotificationType notificationType) {
		this.notificationType = notificationType;
	}

	/**
	 * Maps an int to a type by ordinal: 0 is NONE, 1 SOUND, 2 VIBROSOUND, 3 VIBRO. Any other value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void setNotificationType(final int notification) {
		setNotificationType(NotificationType.values()[notification]);
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(final long position) {
		this.position = position;
	}

	public Uri getServerUri() {
		return serverUri;
	}

	public void setServerUri(final Uri serverUri) {
		this.serverUri = serverUri;
	}

	/**
	 * The order of these constants defines the int mapping above, so reordering them changes what
	 * stored ints mean.
	 */
	public enum NotificationType {
		NONE, SOUND, VIBROSOUND, VIBRO
	}
}
