/*
 * Reflows and quotes plain-text messages and renders them as colored HTML, leaving the line format
 * to subclasses. reformat hands the message to normalizeForm, which yields logical lines. It then
 * wraps each line that is too long with insertDelimiters, using the per-line limit from
 * getMaxStringLength, and rebuilds the text with restoreForm. The hooks are called with indexes
 * into normalizeForm's result, so they run in that order on one message. quote splits on the
 * delimiter pattern and prefixes each line via quoteOneLine, while htmlOutput finds quote prefixes
 * with getInitials and colors each quoter's lines from a map that every call resets.
 */
package com.jalrotec.quoter;

import com.jalrotec.hotdoged.msg.MessageTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public abstract class AbstractQuoter {
    /**
     * Default wrap width in characters; the constructor rejects values below 1 and the base
     * getMaxStringLength returns it unchanged.
     */
    private final int maxStringLength;
    /**
     * A regular expression, not literal text: quote and htmlOutput split on it as a pattern.
     */
    protected final String delimiter;
    /**
     * One prefix name of zero to four Latin or Cyrillic letters, digits, hyphens or question
     * marks; zero length lets a bare ">" count as a quote.
     */
    public static final String NAME_INITIAL_REGEX = "[a-zA-Zа-яА-Я0-9\\-?]{0,4}";
    /**
     * Full quote prefix: optional leading spaces, the name, one or more ">" and at most one
     * following space, so for " AB>> text" it covers " AB>> ".
     */
    public static final String INITIALS_REGEX = " *"
            + NAME_INITIAL_REGEX + ">+ ?";
    /**
     * Break candidates tried in this order, so a space anywhere in the window wins over a later
     * comma or period.
     */
    public static final String[] splitChars = new String[] { " ", ",", ".",
            "!", "?" };
    /**
     * Initials seen in the current htmlOutput call mapped to their colors; cleared at the start of
     * each call, so colors do not carry over between messages.
     */
    private HashMap<String, String> initialsColors;

    /**
     * Rejects a null delimiter and a width below 1, so later code can rely on both.
     */
    public AbstractQuoter(String delimiter, final int maxStringLength)
            throws QuoterException {
        this.initialsColors = new HashMap<String, String>();
        if (delimiter == null)
            throw new QuoterException("reformat(): delimiter is null");
        if (maxStringLength < 1)
            throw new QuoterException(
                    "reformat(): maxStringLength is less then 1");
        this.delimiter = delimiter;
        this.maxStringLength = maxStringLength;
    }

    /**
     * With wrapUnquoted false, only lines the subclass reports as quoted are wrapped and the rest
     * keep their length.
     */
    public String reformat(String message, boolean wrapUnquoted) throws QuoterException {
        int curLine;
        // конвертируем во внутренний формат
        if (message == null)
            throw new QuoterException("reformat(): message is null");

        String[] sa = normalizeForm(message);
        // обрабатываем построчно
        for (curLine = 0; curLine < sa.length; curLine++) {
            // A limit below 1, for example when a long prefix is subtracted from a short width,
            // falls back to the line's own length, so the line stays unwrapped instead of getting
            // an invalid width.
            int maxStringLength_ = getMaxStringLength(curLine);
            if (maxStringLength_ < 1)
                maxStringLength_ = sa[curLine].length();
            // проверяем длину строки и адаптируем при необходимости
            if ((wrapUnquoted || isQuotedString(curLine)) 
            		&& sa[curLine].length() > maxStringLength_) {
            		// Breaks are inserted as "\n"; FTNQuoter's delimiter pattern matches it, which
            		// lets its restoreForm prefix each wrapped piece.
            		sa[curLine] = insertDelimiters(sa[curLine], "\n",
                    maxStringLength_);
            }
        }
        // восстанавливаем форму построчно
        return restoreForm(sa);
    }

    /**
     * Возвращает позицию сразу после последнего спецсимвола, найденного
     * в первых distance + 1 символах строки, начиная с startIndex
     */
    public static int findNextSplitChar(String source, int startIndex,
            int distance) {
        int wordPos = 0;
        // Example: source "hello world foo", startIndex 0, distance 10 searches "hello world",
        // finds the last space at 5 and returns 6.
        for (int i = 0; i < splitChars.length; i++) {
            // The window ends at startIndex + distance + 1, which must not pass the end of source;
            // insertDelimiters only calls this while more than distance characters remain.
            wordPos = source.substring(startIndex, startIndex + distance + 1)
                    .lastIndexOf(splitChars[i]);
            if (wordPos >= 0) {
                // возвращаем позицию сразу после найденного символа
                // относительно startIndex
                wordPos++;
                break;
            }
        }
        // если ничего не найдено, то режем строку по длине
        if (wordPos == -1)
            wordPos = distance + 1;
        // With no split char found, wordPos is left at -1 and becomes distance + 1, a hard cut;
        // either way the result is at most distance + 1, so a chunk can be one character longer
        // than distance.
        return wordPos;
    }

    /**
     * Returns string, received from {@code line} parameter by replacing
     * delimiter matches with spaces and inserting delimiter after the last
     * splitChar found within each {@code maxStringLength} long chunk
     * 
     * @param line
     *            source string
     * @throws QuoterException 
     */
    public static String insertDelimiters(String line, String delimiter, final int maxStringLength) throws QuoterException {
        if (line == null)
            throw new QuoterException("insertDelimiters(): line is null");
        if (delimiter == null || delimiter.length() == 0)
            throw new QuoterException("insertDelimiters(): delimiter is null or empty");
        if (maxStringLength < 1)
            throw new QuoterException("insertDelimiters(): maxStringLength == " 
            		+ maxStringLength);
        
        int curPos = 0;
        int wordPos = 0;
        // заменяем все вхождения разделителя пробелами
        String s;
		// Existing breaks that match the delimiter become spaces, so the text is reflowed as a
		// whole; a pattern that cannot be compiled is rethrown as QuoterException.
		try {
			s = Pattern.compile(delimiter).matcher(line)
			        .replaceAll(" ");
		} catch (Exception e) {
			throw new QuoterException("insertDelimiters(): bad regexp operation. "
					+ e.getLocalizedMessage());					
		}
        int lineLength = s.length();
        // Loops while the unprocessed tail is longer than the limit. Example with max 10: "hello
        // world foo" (15 chars) is cut after the space at 5, giving "hello \nworld foo"; curPos
        // moves to 7 and the 9-char tail ends the loop.
        while (lineLength - curPos > maxStringLength) {
            // ищем последний спецсимвол в пределах maxStringLength от curPos
            wordPos = findNextSplitChar(s, curPos, maxStringLength);

            // вставляем разделитель после этого символа и сдвигаем позицию
            String s1 = s.substring(0, curPos + wordPos);
            // trim removes spaces that would start the next chunk, and also any at the very end of
            // the text, so the break char kept at the end of s1 is the only separator.
            String s2 = s.substring(curPos + wordPos).trim();

            s = s1 + delimiter + s2;
            // Skips the chunk and the inserted delimiter; lineLength is read again because
            // trimming and insertion change the length.
            curPos += wordPos + delimiter.length();
            lineLength = s.length();
        }
        return s;
    }

    public String quote(String message) throws QuoterException {
        if (message == null)
            throw new QuoterException("quote(): message is null");
        int curLine;
        String rc = "";
        String quotedLine;
        // String.split drops trailing empty strings, so blank lines at the end of the message are
        // not quoted.
        String[] sa = message.split(delimiter);
        for (curLine = 0; curLine < sa.length; curLine++) {
            // A null from quoteOneLine, for example for a blank line, removes that line from the
            // result.
            quotedLine = quoteOneLine(sa[curLine]);
            if (quotedLine != null) {
                // The newline depends on the index in sa, not on how many lines were kept.
                rc += quotedLine + (curLine < sa.length - 1 ? "\n" : "");
            }
        }
        return rc;
    }
    
    /**
     * The base ignores lineNumber; reformat treats any result below 1 as "do not wrap".
     */
    public int getMaxStringLength(int lineNumber) throws QuoterException {
        return this.maxStringLength;
    }

    /**
     * Called first in reformat; the other hooks receive indexes into the array it returns.
     */
    public abstract String[] normalizeForm(String message) throws QuoterException;

    /**
     * Receives the lines after wrapping, with "\n" inside a line wherever a break was inserted.
     */
    public abstract String restoreForm(String[] strings) throws QuoterException;
    
    /**
     * Returning null drops the line from quote's result.
     */
    public abstract String quoteOneLine(String line) throws QuoterException;
    
    protected abstract boolean isQuotedString(int lineNumber);

    /**
     * Example: " AB>> text" gives "AB>>", "> x" gives ">", and a line without a prefix gives "".
     * The pattern must match the whole string and "." excludes line breaks, so text with an
     * embedded newline gives "". A null line fails inside matches and is rethrown as
     * QuoterException.
     */
    public static String getInitials(String line) throws QuoterException {
    	String initials;
    	try{
    	String initialsRegex = "^(" + INITIALS_REGEX + ").*";
    		if (line.matches(initialsRegex)) {
    			initials = line.replaceFirst(initialsRegex, "$1").trim();
    		} else {
    			initials = "";
    		}
    		return initials;
    	} catch (Exception e) {
    		throw new QuoterException("getInitials(): " + e.getLocalizedMessage());
    	}
    	
    }

    /**
     * Quoted lines are only escaped; unquoted lines are also passed to MessageTransform together
     * with the markdown, address and cache arguments.
     */
    public String htmlOutput(String message, String defaultColor,
            ArrayList<String> colors,
            boolean processMarkdown, 
            boolean processFtnAddresses,
            String cachePathPrefix,
            String nodehistUrl) throws QuoterException {
        if (message == null || defaultColor == null || colors == null)
            throw new QuoterException("htmlOutput(): some of parameters is null");
        String[] sa = message.split(delimiter);
        String rc = "";
        String initials = "";
        String prevInitials = "";
        String color;
        MessageTransform messageTransform = MessageTransform.INSTANCE;
        // Set on the shared INSTANCE before the loop, so the conversions below see this call's
        // URL.
        messageTransform.setNodehistUrl(nodehistUrl);

        initialsColors.clear();

        for (int i=0; i<sa.length; i++) {
            initials = getInitials(sa[i]);
            if (initials.length() == 0) {
                color = defaultColor;
            } else {
                // prevInitials changes only on quoted lines, so an unquoted line between two quote
                // blocks does not reset which color to avoid.
                color = getInitialsColor(initials, prevInitials, colors);
                prevInitials = initials;
            }
            // The color sits in an attribute and gets attribute escaping; the line text is
            // HTML-escaped before it reaches convertUrlsToHrefs.
            sa[i] = "<font color=\"" + escapeAttribute(color) + "\">" + 
            		(initials.length() == 0 ? 
            				messageTransform.convertUrlsToHrefs(
                            escapeHtml(sa[i]), 
                            processMarkdown,
                            processFtnAddresses,
                            cachePathPrefix) : 
                                escapeHtml(sa[i])) +
                    "</font>";
            rc += sa[i] + (i < sa.length - 1 ? "<br>" : "");
        }
        return rc;	
    }
    
    /**
     * Example with colors [red, green, blue]: "AB>" gets red, and "CD>" after it gets green, the
     * entry after AB's color. "AB>" again reuses red, and a new "EF>" after it also gets green,
     * because only the directly preceding quoter's color is avoided.
     */
    private String getInitialsColor(String initials, String prevInitials, ArrayList<String> colors) {
        String color;
        // Получаем цвет для данных инициалов
        // Если цветов не задано, то цвет - черный
        if (colors == null || colors.isEmpty()) {
            color = "black";
        } else if (colors.size() == 1) {
            color = colors.get(0);
        } else {
            // по умолчанию берем первый цвет в списке
            color = colors.get(0);
            if (this.initialsColors.containsKey(initials)) {
                color = this.initialsColors.get(initials);
            } else {
                // The first initials of a message always take the first color; later new ones
                // start from the entry after the previous quoter's color.
                if (this.initialsColors.size() > 0) {
                    // новые инициалы не должны совпадать по цвету
                    // с предыдущими
                    String prevColor = this.initialsColors.get(prevInitials);
                    if (prevColor != null) {
                        color = getColorBut(colors, prevColor);
                    }
                }
                this.initialsColors.put(initials, color);
            }
        }
        return color;
    }

    /**
     * Returns the entry after prevColor in list order, wrapping from last to first, so blue in
     * [red, green, blue] gives red. An absent prevColor gives the first entry and an empty list
     * gives "black".
     */
    private String getColorBut(ArrayList<String> colors, String prevColor) {
        int pos;
        String s;

        if (colors == null || colors.isEmpty())
            return "black";

        // берем первый цвет по умолчанию
        s = colors.get(0);

        if (colors.size() == 1 || prevColor == null || !colors.contains(prevColor))
            return s;

        pos = colors.indexOf(prevColor);

        if (pos == colors.size() - 1) {
            pos = 0;
        } else {
            pos++;
        }
        s = colors.get(pos);
        return s;
    }

    public static String escapeHtml(String string) {
        // Ampersands are replaced first, so the entities produced by the later replacements are
        // not escaped twice.
        String rc = string.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
        // Only one leading space becomes &nbsp;, keeping an indent visible in HTML.
        if (rc.startsWith(" ")) {
            rc = "&nbsp;" + rc.substring(1);
        }
        // Embedded line breaks become <br>, so a wrapped line keeps its breaks in HTML.
        return rc.replaceAll("\n", "<br>");
    }

    /**
     * The same entity replacements as escapeHtml, without the space and newline handling, for use
     * inside a double-quoted attribute value.
     */
    private static String escapeAttribute(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

}
