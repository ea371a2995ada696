package com.jalrotec.mime;

/**
 * Thrown by MimeDecoder for undecodable input or an unknown charset.
 */
public class MIMEException extends Exception {
    public MIMEException(String message) {
        super(message);
    }
}
