// Stand-in for the unserved httpclientandroidlib's NameValuePair.
package ch.boye.httpclientandroidlib;

public interface NameValuePair {
    String getName();

    String getValue();
}
