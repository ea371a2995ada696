/*
 * Encrypts strings with DES under a fixed built-in key, Base64-encoding the ciphertext, and
 * decrypt reverses both steps. Both methods build the key through generateKey and request a cipher
 * by bare algorithm name, so the provider's default mode and padding apply. encrypt treats null as
 * an empty input, while decrypt returns an empty string for null without using the cipher.
 */
package com.jalrotec.hotdoged.export;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {

	private static final String ALGORITHM = "DES";
	private static final byte[] keyValue = "CHANGEME".getBytes();
	
	public static String encrypt(String valueToEnc) throws Exception {
		String s = valueToEnc == null ? "" : valueToEnc; 
	    Key key = generateKey();
	    Cipher c = Cipher.getInstance(ALGORITHM);
	    c.init(Cipher.ENCRYPT_MODE, key);
	    String encryptedValue = Base64.encodeToString(c.doFinal(s.getBytes()), Base64.DEFAULT);
	    return encryptedValue;
	}

    public static String decrypt(String encryptedValue) throws Exception {
    	String s;
    	if (encryptedValue == null) {
    		s = "";
    	} else {	
	        Key key = generateKey();
	        Cipher c = Cipher.getInstance(ALGORITHM);
	        c.init(Cipher.DECRYPT_MODE, key);
	        byte[] decordedValue = Base64.decode(encryptedValue, Base64.DEFAULT);
	        byte[] decValue = c.doFinal(decordedValue);
	        s = new String(decValue);
    	}	
        return s;
    }

    private static Key generateKey() throws Exception {
        Key key = new SecretKeySpec(keyValue, ALGORITHM);
        return key;
    }
}
