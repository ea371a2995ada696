package com.jalrotec.hotdoged.msg;

import static org.junit.Assert.assertEquals;

import com.jalrotec.quoter.FTNQuoter;
import com.jalrotec.quoter.NNTPQuoter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

  @Test
  public void quotedReplySplitsIntoPartsByInitialsEmptyQuotesAndUue() {
    MessagePartsArray parts = new MessagePartsArray(
        "AB> one\nAB> still one\nAB>\nAB> two\nMy answer\nCD>> older\nbegin 644 f.txt\n#86)C\n`\nend\nBye");
    String s = "";
    for (MessagePart p : parts) s += p + (p.isUnquoted() ? "|U" : "|Q") + ";";
    assertEquals("AB> one\nAB> still one|Q;AB> two|Q;My answer|U;CD>> older|Q;[UUE-encoded file f.txt]|U;Bye|U;", s);
    assertEquals("f.txt", parts.get(4).getFileName());
  }

  @Test
  public void transformLinksUrlsMarkdownAndFtnAddresses() {
    MessageTransform t = MessageTransform.INSTANCE;
    assertEquals("see <a href=\"http://example.com/page\">http://example.com/page</a> now",
        t.convertUrlsToHrefs("see http://example.com/page now", false, false, null));
    assertEquals("<a href=\"file:///c/f.txt\">UUE-encoded file f.txt</a>",
        t.convertUrlsToHrefs("[UUE-encoded file f.txt](file:///c/f.txt)", true, false, "/c/"));
    t.setNodehistUrl("http://nh/?");
    assertEquals("ask <a href=\"http://nh/?address=2:5020/1\">2:5020/1.5</a>",
        t.convertUrlsToHrefs("ask 2:5020/1.5", false, true, null));
  }

  @Test
  public void quotersQuoteAndColourQuotedLines() throws Exception {
    assertEquals(" > Hi\n >> old", new NNTPQuoter(79, false).quote("Hi\n> old"));
    assertEquals(" JS> Hello", new FTNQuoter(79, "John Smith", false).quote("Hello"));
    assertEquals("<font color=\"red\">AB&gt; q</font><br><font color=\"#000000\">plain</font><br>"
        + "<font color=\"green\">CD&gt; r</font><br><font color=\"red\">AB&gt; s</font>",
        new NNTPQuoter(79, false).htmlOutput("AB> q\nplain\nCD> r\nAB> s", "#000000",
            new ArrayList<String>(Arrays.asList("red", "green")), false, false, null, ""));
  }
}
