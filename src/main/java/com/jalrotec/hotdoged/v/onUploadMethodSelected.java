/*
 * Callback for choosing how the content at a Uri is uploaded into a destination context.
 */
package com.jalrotec.hotdoged.v;

import android.net.Uri;

interface onUploadMethodSelected {
	
	public void uploadToUUE(Uri uri, int destContext);
	public void uploadToRSH(Uri uri, String templateName, int destContext);
	
}
