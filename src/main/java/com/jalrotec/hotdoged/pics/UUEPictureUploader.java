/*
 * Creates a uuencoded copy of a local picture in the app cache directory and returns that copy's
 * path instead of sending anything. The encoder gets the source's bare file name, or "empty" when
 * there is none, and writes to a temp file named from the current time. The file is then patched
 * in place. Because the temp file is held in a field, clean deletes something only after upload
 * has run. IOExceptions become HotdogedException.
 */
package com.jalrotec.hotdoged.pics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.uue.UUEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;

public class UUEPictureUploader extends AbstractPictureUploader {
	
	private static final boolean GOLDED_UUE_PATCH = true;
	
	private static final String TAG = "UUEPictureUploader";
    private Context context;
    File tempFile;

	public UUEPictureUploader(Context context, String fileName) {
		super(fileName);
        this.context = context;
	}

	@Override
	public String upload() throws HotdogedException {
		try {
			String result;
			UUEncoder uuec = new UUEncoder(normalizeFileName(fileName));
			try (InputStream fis = new FileInputStream(fileName)) {
				tempFile = File.createTempFile(genTempFileName(), null, context.getCacheDir());
				try (FileOutputStream fos = new FileOutputStream(tempFile)) {
					uuec.encode(fis, fos);
				}
			}

            result = tempFile.getAbsolutePath();

			if (GOLDED_UUE_PATCH) {
				patchUUEFileForGolded(result);
			}

			Log.d(TAG, "Picture UUE saved as " + result);
			return result;
		} catch (IOException e) {
			throw new HotdogedException(e);
		}
	}

	/**
	 * Scans forward from seven bytes before the end to the first space and checks that a newline
	 * and "end" follow it. If they do, it overwrites that space with a backtick. Files under 13
	 * bytes are rejected.
	 */
	public static void patchUUEFileForGolded(String fileName) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(fileName, "rw")) {
			if (f.length() < 13) {
				throw new IOException("Not an UUE file");
			}
			long offset = f.length() - 7;
			f.seek(offset);
			int ch;
			int bytesRead = 0;
			do {
				ch = f.readUnsignedByte();
				++bytesRead;
			}
			while (ch != 32 /* space */);
			if (f.readByte() == 10 // \n
					&& f.readByte() == 101 // e
					&& f.readByte() == 110 // n
					&& f.readByte() == 100 // d
					) {
				// bytesRead includes the space itself, so offset + bytesRead - 1 points back at
				// that space.
				f.seek(offset + bytesRead - 1);
				f.writeByte(96); // backtick `
				Log.d(TAG, "UUE patch for golded applied OK");
			} else {
				Log.e(TAG, "UUE patch for golded could not be applied");
			}
		}
	}

	private String normalizeFileName(String fileName) {
		String name;
		if (fileName == null || fileName.trim().isEmpty()) {
			name = "empty";
		}
		else {
			File f = new File(fileName);
			name = f.getName();
		}
		return name;
	}

    @NonNull
    private String genTempFileName() {
        // createTempFile adds its own random part to this prefix, and because the suffix is null
        // it uses .tmp.
        return "uue" + String.valueOf(Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public void clean() throws HotdogedException {
        if (tempFile != null) {
            try {
                tempFile.delete();
            }
            catch (Exception e) {
                throw new HotdogedException(e.getMessage());
            }
        }
    }
}
