/*
 * Quotes with bare ">" marks and no author initials: an already quoted line gains one more ">",
 * other lines are trimmed and prefixed with " > ", and blank lines are kept.
 */
package com.jalrotec.quoter;

public class NNTPQuoter extends FTNQuoter {
	
    public NNTPQuoter(final int maxStringLength, boolean quoteEmptyLines) throws QuoterException {
    	super(maxStringLength, "", quoteEmptyLines);
    }


    public String quoteOneLine(String line) throws QuoterException {
    	if(line == null)
        	throw new QuoterException("quoteOneLine(): line is null");    	
        // Example: ">> text" becomes " >>> text", and "  hello " becomes " > hello".
        return (line.startsWith(" >") || line.startsWith(">") ) ? 
        		line.replaceFirst("^ ?(\\>*)(.*)", " >$1$2")
        		: " > " + line.trim();
    }
    
    public String createAuthorInitials(String author) throws QuoterException {
    	return "";
    }
}
