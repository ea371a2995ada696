/*
 * Unit tests for MimeDecoder: RFC 2047 encoded words in headers, quoted-printable and base64
 * bodies in a named charset, and MIMEException for a charset that cannot be found.
 */
package com.jalrotec.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MimeDecoderTest {
  /**
   * Lets each call be a lambda that throws the checked MIMEException, which Runnable cannot do.
   */
  interface Call {
    void run() throws MIMEException;
  }

  @Test
  public void adjacentEncodedWordsAreJoinedAndRunsOfOneCharsetDecodedTogether() throws MIMEException {
    // "П" is D0 9F, split over two B words
    assertEquals("Re: Привет, Jörg П!", MimeDecoder.decode(
        "Re: =?UTF-8?B?0J/RgNC40LLQtdGC?= =?ISO-8859-1?Q?,_J=F6rg_?= =?utf-8?B?0A==?=\t=?UTF-8?B?nw==?=!"));
    // Text without encoded words passes through unchanged.
    assertEquals("plain text", MimeDecoder.decode("plain text"));
  }

  @Test
  public void quotedPrintableDropsSoftBreaksAndDecodesInTheCharset() throws MIMEException {
    // the body was read in KOI8-R, so the literal "Т" is encoded back with it
    assertEquals("Текст ok!\n", MimeDecoder.decodeQP("Т=C5=CB=D3=D4 =\nok=\r\n!\n", "KOI8-R"));
  }

  @Test
  public void base64IsDecodedInTheCharset() throws MIMEException {
    assertEquals("Письмо", MimeDecoder.decodeB64("z+jx\n/Ozu\n", "windows-1251"));
  }

  @Test
  public void unknownCharsetIsAMimeException() {
    // Each of the three entry points must throw; reaching fail() means the call returned normally.
    for (Call c : new Call[] { () -> MimeDecoder.decodeB64("AA==", "x-no-such"),
        () -> MimeDecoder.decodeQP("a=41", "x-no-such"), () -> MimeDecoder.decode("=?x-no-such?Q?a?=") }) {
      try {
        c.run();
        fail();
      } catch (MIMEException expected) {
      }
    }
  }
}
