/*
 * Maps a quoter name, matched case-insensitively, to an NNTP or FTN quoter built from the given
 * length, author and empty-string settings.
 */
package com.jalrotec.quoter

class QuoterFactory {
    companion object {
        @Throws(QuoterException::class)
        fun getQuoter(quoter: String, maxStringLength: Int, quoteEmptyStrings: Boolean, author: String?): AbstractQuoter? {
            when (quoter.toLowerCase()) {
                "nntp" -> return NNTPQuoter(maxStringLength, quoteEmptyStrings)
                "ftn" -> return FTNQuoter(maxStringLength, author, quoteEmptyStrings)
            }
            // Any other name yields null rather than an exception.
            return null
        }
    }


}
