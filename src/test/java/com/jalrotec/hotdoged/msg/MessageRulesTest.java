/*
 * Checks message text handling: splitting a reply into quoted and unquoted parts, and reading
 * headers from an article with no body. It also covers ordering items whose dates lie far apart,
 * turning URLs, markdown links and FTN addresses into anchors, and the two quoters' quoting,
 * normalizing and HTML colouring.
 */
package com.jalrotec.hotdoged.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrotec.hotdoged.Utils;
import com.jalrotec.hotdoged.v.tree.ItemAdapter;
import com.jalrotec.hotdoged.v.tree.MessageItem;
import com.jalrotec.quoter.FTNQuoter;
import com.jalrotec.quoter.NNTPQuoter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

  @Test
  public void quotedReplySplitsIntoPartsByInitialsEmptyQuotesAndUue() {
    // Lines with the same quote initials join into one part. The bare "AB>" line ends that part
    // and is dropped. The block from "begin" to "end" becomes one unquoted part at index 4 that
    // carries its file name.
    MessagePartsArray parts = new MessagePartsArray(
        "AB> one\nAB> still one\nAB>\nAB> two\nMy answer\nCD>> older\nbegin 644 f.txt\n#86)C\n`\nend\nBye");
    String s = "";
    for (MessagePart p : parts) s += p + (p.isUnquoted() ? "|U" : "|Q") + ";";
    assertEquals("AB> one\nAB> still one|Q;AB> two|Q;My answer|U;CD>> older|Q;[UUE-encoded file f.txt]|U;Bye|U;", s);
    assertEquals("f.txt", parts.get(4).getFileName());
  }

  @Test
  public void headersOfAnArticleWithoutBodyAndOrderOfFarApartDates() {
    HashMap<String, String> headers = new HashMap<String, String>();
    // With no blank line, the whole text comes back as headers, and the map still receives
    // Subject.
    assertEquals("From: a@example.com\nSubject: only headers",
        Utils.getMessageHeadersFromFullArticle("From: a@example.com\nSubject: only headers", "NNTP", "nntp", headers));
    assertEquals("only headers", headers.get("Subject"));

    HashMap<String, String> fields = new HashMap<String, String>();
    fields.put("date", "-1000000000"); // 1938
    MessageItem old = new MessageItem(1, -1, "nntp", fields, ItemAdapter.SortByTypes.DATE, ItemAdapter.SortOrders.ASC);
    fields.put("date", "2000000000"); // 2033
    MessageItem recent = new MessageItem(2, -1, "nntp", fields, ItemAdapter.SortByTypes.DATE, ItemAdapter.SortOrders.ASC);
    // The two dates differ by -3,000,000,000, outside the int range. Ascending order must still
    // put the older one first.
    assertTrue(old.compareTo(recent) < 0);
  }

  @Test
  public void transformLinksUrlsMarkdownAndFtnAddresses() {
    MessageTransform t = MessageTransform.INSTANCE;
    assertEquals("see <a href=\"http://example.com/page\">http://example.com/page</a> now",
        t.convertUrlsToHrefs("see http://example.com/page now", false, false, null));
    assertEquals("<a href=\"file:///c/f.txt\">UUE-encoded file f.txt</a>",
        t.convertUrlsToHrefs("[UUE-encoded file f.txt](file:///c/f.txt)", true, false, "/c/"));
    // The URL is set on the shared INSTANCE, so it stays set for later users of that object.
    t.setNodehistUrl("http://nh/?");
    // The address is linked with its point part ".5" dropped from the address parameter.
    assertEquals("ask <a href=\"http://nh/?address=2:5020/1\">2:5020/1.5</a>",
        t.convertUrlsToHrefs("ask 2:5020/1.5", false, true, null));
  }

  @Test
  public void quotersQuoteAndColourQuotedLines() throws Exception {
    // NNTP quoting prefixes " >" and deepens an existing quote to ">>". FTN quoting prefixes the
    // initials taken from the name.
    assertEquals(" > Hi\n >> old", new NNTPQuoter(79, false).quote("Hi\n> old"));
    assertEquals(" JS> Hello", new FTNQuoter(79, "John Smith", false).quote("Hello"));
    // a line after an encoded block is not joined onto its "end"
    assertArrayEquals(new String[] { "one", "begin 644 f.txt", "`", "end", "two" },
        new FTNQuoter(79, "John Smith", false).normalizeForm("AB> one\nbegin 644 f.txt\n`\nend\nAB> two"));
    // Colours go to initials in order of first appearance: AB red, CD green, and AB red again.
    // Unquoted text gets the given default, ">" is escaped and lines are joined with <br>.
    assertEquals("<font color=\"red\">AB&gt; q</font><br><font color=\"#000000\">plain</font><br>"
        + "<font color=\"green\">CD&gt; r</font><br><font color=\"red\">AB&gt; s</font>",
        new NNTPQuoter(79, false).htmlOutput("AB> q\nplain\nCD> r\nAB> s", "#000000",
            new ArrayList<String>(Arrays.asList("red", "green")), false, false, null, ""));
  }
}
