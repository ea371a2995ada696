// Stand-in for the unserved httpclientandroidlib's ContentType.
package ch.boye.httpclientandroidlib.entity;

public class ContentType {
    private final String mimeType;

    private ContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * No check on the type here; HttpCore rejects blank types with IllegalArgumentException.
     */
    public static ContentType create(String mimeType) {
        return new ContentType(mimeType);
    }

    public String getMimeType() {
        return mimeType;
    }
}
