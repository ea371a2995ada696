package com.jalrotec.hotdoged.export.uue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * uuencodes a stream: "begin 644 name\n", lines of up to 45 bytes (length char ' '+n, then 4
 * chars ' '+v per 3 bytes), then " \nend\n". UUEPictureUploader.patchUUEFileForGolded relies on
 * that exact ending.
 */
public class UUEncoder {
	private static final int LINE_BYTES = 45;
	private final String fileName;

	public UUEncoder(String fileName) {
		this.fileName = fileName;
	}

	public void encode(InputStream in, OutputStream out) throws IOException {
		out.write(("begin 644 " + fileName + "\n").getBytes("UTF-8"));
		byte[] buf = new byte[LINE_BYTES];
		int n;
		while ((n = readLine(in, buf)) > 0) {
			out.write(' ' + n);
			// The last group of a short line is padded with zero bytes.
			for (int i = 0; i < n; i += 3) {
				int b0 = buf[i] & 0xff;
				int b1 = i + 1 < n ? buf[i + 1] & 0xff : 0;
				int b2 = i + 2 < n ? buf[i + 2] & 0xff : 0;
				out.write(' ' + (b0 >>> 2));
				out.write(' ' + (((b0 << 4) | (b1 >>> 4)) & 0x3f));
				out.write(' ' + (((b1 << 2) | (b2 >>> 6)) & 0x3f));
				out.write(' ' + (b2 & 0x3f));
			}
			out.write('\n');
		}
		out.write(" \nend\n".getBytes("UTF-8"));
		out.flush();
	}

	/** Fills buf as far as the stream allows; returns the byte count, 0 at the end. */
	private static int readLine(InputStream in, byte[] buf) throws IOException {
		int n = 0, r;
		while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
			n += r;
		}
		return n;
	}
}
