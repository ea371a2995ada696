/*
 * Quotes and reflows messages whose quoted lines carry a prefix of up to four name characters and
 * one or more ">", such as " AB> ". normalizeForm joins consecutive lines with the same prefix
 * into one logical line and records each line's prefix in initialsArray. getMaxStringLength and
 * isQuotedString read that list by index, and restoreForm puts the prefix back on each wrapped
 * piece, so all three depend on normalizeForm having run on the same message. quoteOneLine uses
 * the author's initials, which the constructor builds once through createInitials.
 */
package com.jalrotec.quoter;

import java.util.ArrayList;

public class FTNQuoter extends AbstractQuoter {

    private String author;
    /**
     * When true, blank lines are quoted and never merged into the previous line; when false,
     * quoteOneLine drops them.
     */
    private final boolean quoteEmptyLines;
    /**
     * Computed once in the constructor; setAuthor does not change it.
     */
    private final String authorInitials;
    /**
     * Prefix of each logical line from the last normalizeForm call, such as "AB>", or "" for
     * unquoted and block lines, at the same index as that line.
     */
    private ArrayList<String> initialsArray;
    /**
     * When false, each unquoted line stays on its own; when true, consecutive unquoted lines are
     * joined the way quoted ones are.
     */
    private boolean concatenateUnquoted;
    private static final boolean QUOTE_ONLY_INITIALS = false;

    /**
     * Separators between name parts in createInitials.
     */
    public static final String NAME_DELIMITER_CHAR_CLASS = "[ !.,_\"]";

    public FTNQuoter(final int maxStringLength, final String author,
            boolean quoteEmptyLines) throws QuoterException {
        // Lines break at LF with an optional CR before it.
        super("(\\r)?\\n", maxStringLength);
        this.concatenateUnquoted = false;
        this.initialsArray = new ArrayList<String>();
        this.author = author;
        this.quoteEmptyLines = quoteEmptyLines;
        // createAuthorInitials can be overridden, so a subclass version runs here before that
        // subclass's own constructor body.
        this.authorInitials = createAuthorInitials(this.author);
    }

    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String[] normalizeForm(String message) throws QuoterException {
        // разбиваем сообщение на строки и обрабатываем каждую строку
        String curInitials = "";
        String prevInitials = null;
        String rawString;
        boolean splitCurrentLine;
        String[] sa;
        int curTgtLine = -1;
        int curLine;
        ArrayList<String> tgtLines;
        // Cleared on each call because restoreForm and the limit hooks index it by the positions
        // of this call's output.
        this.initialsArray.clear();
        
        if (message == null) {
            throw new QuoterException("normalizeForm(): message is null");
        }

        sa = message.split(delimiter);
        tgtLines = new ArrayList<String>();
        for (curLine = 0; curLine < sa.length; curLine++) {
            // A line of "begin", one to four digits, a space and text opens a block. The block is
            // copied line by line with empty initials, up to and including a line that is exactly
            // "end", or to the end of the message.
            if (sa[curLine].matches("^begin [\\d]{1,4} .+$")) {
                // начало закодированного блока - копируем строки как есть до "end"
                do {
                    this.initialsArray.add(++curTgtLine, "");
                    tgtLines.add(curTgtLine, sa[curLine]);
                    if (sa[curLine].matches("end")) {
                        break;
                    }
                    curLine++;
                } while (curLine <= sa.length - 1);
                // The line after the block starts a new entry, whatever its initials.
                prevInitials = null;
            } else {
                // не закодированная строка.
                curInitials = getInitials(sa[curLine]);
                // deleteInitials removes the prefix plus at most one space, so two leading spaces
                // left in rawString mean the text itself was indented.
                rawString = deleteInitials(sa[curLine]);
                // проверяем, надо ли добавлять строку к предыдущей
                if (rawString.startsWith("  ")
                        || rawString.matches(" *-- *")
                        || (!isConcatenateUnquoted() && curInitials.length() == 0)
                        || (quoteEmptyLines && rawString.matches(" *"))) {
                    // строку с двойным пробелом в начале не соединяем,
                    // то же с маркером сигнатуры,
                    // строкой без инициалов, если соединение неквотированных
                    // строк выключено,
                    // и пустой строкой, если включено цитирование пустых строк.
                    // При этом последовательность соединения прерывается
                    splitCurrentLine = true;
                } else {
                    splitCurrentLine = false;
                }

                // prevInitials is null at the start, after a block and after a split line; it
                // never equals curInitials, which is never null, so a line that must stand alone
                // is never extended. Example: " AB> hello" followed by " AB> world" becomes one
                // line "hello world" with initials "AB>".
                if (curInitials.equals(prevInitials) && !splitCurrentLine) {
                    // добавляем эту строку к предыдущей
                    try {
                        rawString = tgtLines.get(curTgtLine) + " " + rawString;
                        tgtLines.set(curTgtLine, rawString);
                    } catch (IndexOutOfBoundsException e) {
                        throw new QuoterException("normalizeForm(): " + e.getLocalizedMessage());
                    }
                } else {
                    // Starts a new logical line and stores its initials at the same index.
                    this.initialsArray.add(++curTgtLine, curInitials);
                    tgtLines.add(curTgtLine, rawString);
                    if (splitCurrentLine) {
                        // A split line gets its own entry and also keeps the next line from
                        // joining it.
                        prevInitials = null;
                    } else {
                        prevInitials = curInitials;
                    }
                }
            }
        }
        return tgtLines.toArray(new String[]{});
    }

    /**
     * Reads initialsArray from normalizeForm for the same message; an index past its end raises an
     * exception that is rethrown as QuoterException.
     */
    public String restoreForm(String[] strings) throws QuoterException {
        int curLine;
        if (strings == null)
            throw new QuoterException("restoreForm(): strings is null");
        StringBuilder sb = new StringBuilder(strings.length);
        String rawString;
        String initials;
        try {
            for (curLine = 0; curLine < strings.length; curLine++) {
                initials = this.initialsArray.get(curLine);
                if (initials.length() > 0) {
                    // Quoted lines get a prefix of a space, the initials and a space, for example
                    // " AB> ".
                    initials = " " + initials + " ";
                } else {
                    initials = "";
                }
                // Each break inserted by wrapping matches the delimiter and is replaced by a
                // newline plus the same prefix, so wrapped pieces stay quoted. Example: "hello
                // \nworld" with "AB>" becomes " AB> hello \n AB> world".
                rawString = initials
                        + strings[curLine]
                                .replaceAll(delimiter, "\n" + initials)
                        + (curLine < strings.length - 1 ? "\n" : "");
                sb.append(rawString);
            }
        } catch (Exception e) {
            throw new QuoterException("restoreForm(): " + e.getLocalizedMessage());
        }
        return sb.toString();
    }

    public String quoteOneLine(String line) throws QuoterException {
        String curInitials;
        if(line == null)
        	throw new QuoterException("quoteOneLine(): line is null");

        // Returning null makes quote drop the blank line.
        if (!quoteEmptyLines && line.trim().length() == 0) {
            return null;
        }

        curInitials = getInitials(line);

        if (curInitials.length() != 0) {
            // A prefix made only of ">" marks gets "??" as its name, so ">> hi" becomes " ??>>>
            // hi".
            if (curInitials.matches(" *>+ *")) {
                curInitials = "??" + curInitials;
            }
            // An already quoted line gains one more ">": " AB> hi" becomes " AB>> hi".
            return " " + curInitials + "> " + deleteInitials(line);
        } else {
            // An unquoted line takes the author's initials, for example " FB> text" for author
            // "foo.bar@host".
            return " " + this.authorInitials + "> " + line;
        }
    }

    /**
     * Quoted lines lose room for the prefix. The 3 covers the two spaces around the initials plus
     * the one extra character a chunk may take in insertDelimiters. Example: limit 79 and initials
     * "AB>" give 73, so chunks of up to 74 characters follow the 5-character " AB> ", 79 in all.
     */
    public int getMaxStringLength(int lineNumber) throws QuoterException {
	    	try {
	    		int initialsLength = initialsArray
                .get(lineNumber)
                .length();
	    		if (initialsLength > 0)
	    			return super.getMaxStringLength(lineNumber) 
	    				- initialsLength - 3;
        	else
        		return super.getMaxStringLength(lineNumber);
        } catch (Exception e) {
            throw new QuoterException("getMaxStringLength(): " + e.getLocalizedMessage()); 
        }
        
    }

    /**
     * Removes one leading prefix and at most one space after it; a line without a prefix comes
     * back unchanged.
     */
    public String deleteInitials(String line) throws QuoterException {
    		try{
        		return line.replaceFirst("^ *" + NAME_INITIAL_REGEX + ">+ ?", "");
        	} catch (Exception e) {
        		throw new QuoterException("deleteInitials(): " + e.getLocalizedMessage());
        	}
    }

    public static String createInitials(String author) throws QuoterException {
    		String[] sa;
        String initials;
        int first, last;
        if (author == null)
            throw new QuoterException("createAuthorInitials(): author is null");
        initials = author.replaceFirst("^[ !.,_\"]*(.*)\\@.*$", "$1");
        sa = initials.split(NAME_DELIMITER_CHAR_CLASS);
        if (sa.length <= 1) {
            if (initials.length() == 0) {
                initials = "??";
            } else {
                initials = String.valueOf(initials.charAt(0));
            }
        } else {
            // The first and last non-empty parts skip the empty strings that leading or repeated
            // separators leave behind.
            first = findFirstNonEmpty(sa);
            last = findLastNonEmpty(sa);
            if (first < 0 && last < 0) {
                initials = "??";
            } else if (first > 0 && last < 0) {
                initials = String.valueOf(sa[first].charAt(0));
            } else if (first < 0 && last > 0) {
                initials = String.valueOf(sa[last].charAt(0));                
            } else if (first == last) {
                initials = String.valueOf(sa[first].charAt(0));
            } else {
                initials = String.valueOf(sa[first].charAt(0))
                        + String.valueOf(sa[last].charAt(0));
            }
        }
        return initials.toUpperCase();
    }

    private static int findLastNonEmpty(String[] sa) {
        for (int i = sa.length - 1; i >= 0; i--) {
            if (sa[i].length() > 0) {
                return i;
            }
        }
        return -1;
    }

    private static int findFirstNonEmpty(String[] sa) {
        for (int i = 0; i < sa.length; i++) {
            if (sa[i].length() > 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Called from the constructor, so an override takes effect before subclass fields are set.
     */
    public String createAuthorInitials(String author) throws QuoterException {
        return createInitials(author);
    }

    /**
     * An index past initialsArray counts as unquoted instead of failing.
     */
    protected boolean isQuotedString(int lineNumber) {
        boolean rc = false;
        try {
            rc = this.initialsArray.get(lineNumber).length() > 0;
        } catch (Exception e) {
            // ignore wrong string
        }
        return rc;
    }

    public boolean isConcatenateUnquoted() {
        return concatenateUnquoted;
    }

    /**
     * normalizeForm reads this, so the change applies from its next call.
     */
    public void setConcatenateUnquoted(boolean concatenateUnquoted) {
        this.concatenateUnquoted = concatenateUnquoted;
    }
}
