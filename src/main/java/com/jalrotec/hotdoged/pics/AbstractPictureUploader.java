/*
 * Base for picture uploaders that keep a local file path: subclasses turn it into a result string
 * in upload and release what upload created in clean.
 */
package com.jalrotec.hotdoged.pics;

import com.jalrotec.hotdoged.export.HotdogedException;

public abstract class AbstractPictureUploader {
	protected final String fileName;

	public String getFileName() {
		return fileName;
	}

	public AbstractPictureUploader(String fileName) {
		this.fileName = fileName;
	}

	public abstract String upload() throws HotdogedException;
	public abstract void clean() throws HotdogedException;
}
