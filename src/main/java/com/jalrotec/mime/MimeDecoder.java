package com.jalrotec.mime;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes base64 and quoted-printable article bodies and RFC 2047 encoded words in headers.
 */
public class MimeDecoder {
    /** =?charset?B|Q?text?= */
    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?\\s]+)\\?([BbQq])\\?([^?\\s]*)\\?=");

    /** Base64 to bytes to text in the charset; line breaks in the body are skipped. */
    public static String decodeB64(String body, String charsetName) throws MIMEException {
        return new String(b64(body), charset(charsetName));
    }

    /**
     * The body was already read as text in the charset, so literal chars are encoded back with it
     * and joined with the =XX bytes before the whole is decoded. Soft line breaks are removed.
     */
    public static String decodeQP(String body, String charsetName) throws MIMEException {
        Charset cs = charset(charsetName);
        return new String(qp(body.replaceAll("=[ \t]*\r?\n", ""), cs), cs);
    }

    /**
     * Decodes the RFC 2047 words of a header value. Words separated only by whitespace are joined
     * without it; the bytes of such words in one charset are decoded together.
     */
    public static String decode(String headerValue) throws MIMEException {
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream run = new ByteArrayOutputStream();
        Charset runCs = null;
        int end = 0;
        Matcher m = ENCODED_WORD.matcher(headerValue);
        while (m.find()) {
            String between = headerValue.substring(end, m.start());
            Charset cs = charset(m.group(1));
            boolean adjacent = runCs != null && between.trim().isEmpty();
            if (runCs != null && !(adjacent && cs.equals(runCs))) {
                sb.append(new String(run.toByteArray(), runCs));
                run.reset();
            }
            if (!adjacent) {
                sb.append(between);
            }
            byte[] b = m.group(2).equalsIgnoreCase("B") ? b64(m.group(3)) : qp(m.group(3).replace('_', ' '), cs);
            run.write(b, 0, b.length);
            runCs = cs;
            end = m.end();
        }
        if (runCs != null) {
            sb.append(new String(run.toByteArray(), runCs));
        }
        return sb.append(headerValue.substring(end)).toString();
    }

    private static Charset charset(String name) throws MIMEException {
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            throw new MIMEException("Unknown charset: " + name);
        }
    }

    private static byte[] b64(String s) throws MIMEException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new MIMEException("Bad base64: " + e.getMessage());
        }
    }

    /** Literal chars encoded with cs, each =XX as one byte. */
    private static byte[] qp(String s, Charset cs) throws MIMEException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int from = 0;
        for (int i = s.indexOf('='); i >= 0; i = s.indexOf('=', from)) {
            byte[] b = s.substring(from, i).getBytes(cs);
            out.write(b, 0, b.length);
            int h = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            int l = i + 2 < s.length() ? Character.digit(s.charAt(i + 2), 16) : -1;
            if (h < 0 || l < 0) {
                throw new MIMEException("Bad quoted-printable escape at " + i);
            }
            out.write(h << 4 | l);
            from = i + 3;
        }
        byte[] b = s.substring(from).getBytes(cs);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
