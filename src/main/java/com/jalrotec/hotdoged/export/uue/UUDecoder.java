package com.jalrotec.hotdoged.export.uue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Decodes a uuencoded block "begin NNN name\n...\nend". Lines before "begin" are skipped; a
 * zero-length line or "end" stops. A char c stands for (c - ' ') &amp; 0x3f, so ' ' and '`' both
 * mean 0, and chars missing at the end of a line (trailing spaces lost) count as 0.
 */
public class UUDecoder {

	public void decodeBuffer(InputStream in, OutputStream out) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
		String line;
		do {
			line = reader.readLine();
		} while (!line.startsWith("begin"));
		while ((line = reader.readLine()) != null && !line.startsWith("end")) {
			int n = value(line, 0);
			if (n == 0) {
				break;
			}
			for (int i = 1, left = n; left > 0; i += 4, left -= 3) {
				int c0 = value(line, i), c1 = value(line, i + 1), c2 = value(line, i + 2), c3 = value(line, i + 3);
				out.write((c0 << 2) | (c1 >> 4));
				if (left > 1) {
					out.write(((c1 << 4) | (c2 >> 2)) & 0xff);
				}
				if (left > 2) {
					out.write(((c2 << 6) | c3) & 0xff);
				}
			}
		}
		out.flush();
	}

	private static int value(String line, int i) {
		return i < line.length() ? (line.charAt(i) - ' ') & 0x3f : 0;
	}
}
