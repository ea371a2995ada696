/*
 * Posts a local JPEG as a multipart request to a remote host and pulls the picture link out of the
 * HTML reply. The request carries the scale code, an upload action and the file under its local
 * name, optionally shortened to 15 characters. Request errors, an empty reply and a missing anchor
 * all raise HotdogedException, and clean does nothing.
 */
package com.jalrotec.hotdoged.pics;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.jalrotec.hotdoged.export.FileAttachment;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RSHPictureUploader extends AbstractPictureUploader {

	public static final int MAX_FILENAME_LENGTH = 15;
	private static final String TAG = "RSHPictureUploader";
	public static final int SCALE_UNCHANGED = 0;
	public static final int SCALE_640 = 1;
	public static final int SCALE_800 = 2;
	public static final int SCALE_1024 = 3;

	private final Uri rshHost;
	private final int scale;
	private final Boolean shortenFileNames;

	public RSHPictureUploader(String fileName, Uri rshHost, int scale, Boolean shortenFileNames) {
		super(fileName);
		this.rshHost = rshHost;
		this.scale = scale;
		this.shortenFileNames = shortenFileNames;
	}

	private static final String HREF_START = "<center><a href=\"";
	private static final String HREF_END = "\">";

	@Override
	public String upload() throws HotdogedException {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		List<FileAttachment> attachments = new ArrayList<FileAttachment>();

		args.add(new BasicNameValuePair("scale", String.valueOf(scale)));
		args.add(new BasicNameValuePair("action", "upload"));
		attachments.add(new FileAttachment(getFileName(), getRemoteFileName(), "filename"));

		String response;
		try {
			ContentType ctImage = ContentType.create("image/jpeg");
			response = Utils.postHttpRequest(rshHost.toString(), args, attachments, ctImage, true);
		}
		catch (Exception e) {
			throw new HotdogedException(e);
		}
		if (TextUtils.isEmpty(response)) {
			throw new HotdogedException("Empty server response from " + getRshHost());
		}
		
		Log.d(TAG, "Server response: \n" + response);
		
		int start = response.indexOf(HREF_START);
		if (start < 0) {
			throw new HotdogedException("Failed to parse URL start returned by server");
		}
		
		int end = response.indexOf(HREF_END, start + HREF_START.length());
		if (end < 0) {
			throw new HotdogedException("Failed to parse URL end returned by server");
		}
		
		// For example, a reply containing <center><a href="X"> yields X.
		String rc = response.substring(start + HREF_START.length(), end);

		Log.d(TAG, "Server returned URL: "+rc);
		
		return rc;

	}

	private String getRemoteFileName() {
		String fileName = new File(getFileName()).getName();
		if (shortenFileNames) {
			fileName = shortenFileName(fileName);
		}
		return fileName;
	}

	/**
	 * Empty names become 15 random digits and names of up to 15 characters pass unchanged. Longer
	 * names keep their extension, a cut stem and four random digits, so the result is exactly 15
	 * characters.
	 */
	public String shortenFileName(String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			fileName = randomChars(MAX_FILENAME_LENGTH);
		}
		else if (fileName.length() > MAX_FILENAME_LENGTH) {
			// The lookahead matches only the last dot, so sa[1] is the extension without dots and
			// sa[0] is everything before it.
			String[] sa = fileName.split("\\.(?=[^\\.]+$)", 2);
			String s = sa.length > 1 ? "." + sa[1] : "";
			// For example, holiday_photo_2020.jpg (22 chars) gives s = .jpg and keeps 15-4-4 = 7
			// chars, holiday, then appends four digits, as in holiday4821.jpg.
			String newName = sa[0].substring(0, MAX_FILENAME_LENGTH - s.length() - 4); // 0123.jpg
			fileName = newName + randomChars(4) + s;
		}
		return fileName;
	}

	private String randomChars(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Math.round(Math.random()*10) yields 0 to 10, and charAt(0) keeps a single character,
			// so a 10 contributes a 1.
			sb.append(String.valueOf(Math.round(Math.random() * 10)).charAt(0));
		}
		return sb.toString();
	}

    @Override
    public void clean() throws HotdogedException {
    }

    public Uri getRshHost() {
        return rshHost;
    }

    public int getScale() {
        return scale;
    }
}
