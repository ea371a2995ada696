// Stand-in for commons-net's NNTPClient, which lacks the charset constructor and setEncoding. It
// shadows that class (same name) and keeps only the members the app calls, over commons-net's NNTP.
package org.apache.commons.net.nntp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.io.CRLFLineReader;
import org.apache.commons.net.io.DotTerminatedMessageReader;
import org.apache.commons.net.io.DotTerminatedMessageWriter;

public class NNTPClient extends NNTP {
    private Charset charset;

    /** A null name keeps NNTP's default ISO-8859-1. */
    public NNTPClient(String charsetName) {
        charset = charsetName == null ? StandardCharsets.ISO_8859_1 : Charset.forName(charsetName);
    }

    /**
     * Reads responses and writes commands in this charset from now on; call it only between
     * complete responses and after connect. An unknown name throws and keeps the current charset.
     */
    public void setEncoding(String charsetName) {
        charset = Charset.forName(charsetName);
        wrapStreams();
    }

    /** NNTP reads the greeting in ISO-8859-1; the streams are then rewrapped in the charset. */
    @Override
    protected void _connectAction_() throws IOException {
        super._connectAction_();
        wrapStreams();
    }

    private void wrapStreams() {
        _reader_ = new CRLFLineReader(new InputStreamReader(_input_, charset));
        _writer_ = new BufferedWriter(new OutputStreamWriter(_output_, charset));
    }

    public boolean authenticate(String user, String password) throws IOException {
        if (authinfoUser(user) == NNTPReply.MORE_AUTH_INFO_REQUIRED && authinfoPass(password) == NNTPReply.AUTHENTICATION_ACCEPTED) {
            _isAllowedToPost = true;
            return true;
        }
        return false;
    }

    public boolean completePendingCommand() throws IOException {
        return NNTPReply.isPositiveCompletion(getReply());
    }

    /** Null when the server refuses the POST. */
    public Writer postArticle() throws IOException {
        return NNTPReply.isPositiveIntermediate(post()) ? new DotTerminatedMessageWriter(_writer_) : null;
    }

    /** Fills the article count and first and last numbers from the "211 n f l group" reply. */
    public boolean selectNewsgroup(String newsgroup, NewsgroupInfo info) throws IOException {
        if (!NNTPReply.isPositiveCompletion(group(newsgroup))) {
            return false;
        }
        String[] t = getReplyString().split(" ");
        info.setArticleCount(Long.parseLong(t[1]));
        info.setFirstArticle(Long.parseLong(t[2]));
        info.setLastArticle(Long.parseLong(t[3]));
        return true;
    }

    public boolean selectArticle(long articleNumber) throws IOException {
        return NNTPReply.isPositiveCompletion(stat(articleNumber));
    }

    /** Null if the article does not exist. */
    public BufferedReader retrieveArticleHeader(long articleNumber) throws IOException {
        return NNTPReply.isPositiveCompletion(head(articleNumber)) ? new DotTerminatedMessageReader(_reader_) : null;
    }

    /** Null if the article does not exist; the pointer is not filled. */
    public BufferedReader retrieveArticle(long articleNumber, ArticleInfo pointer) throws IOException {
        return NNTPReply.isPositiveCompletion(article(articleNumber)) ? new DotTerminatedMessageReader(_reader_) : null;
    }

    /** LIST ACTIVE, read whole: "group last first posting" lines give name and article count. */
    public Iterable<NewsgroupInfo> iterateNewsgroups(String wildmat) throws IOException {
        if (!NNTPReply.isPositiveCompletion(listActive(wildmat))) {
            throw new IOException("LIST ACTIVE " + wildmat + " command failed: " + getReplyString());
        }
        List<NewsgroupInfo> groups = new ArrayList<>();
        try (BufferedReader reader = new DotTerminatedMessageReader(_reader_)) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] t = line.split(" ");
                NewsgroupInfo info = new NewsgroupInfo();
                long last = Long.parseLong(t[1]), first = Long.parseLong(t[2]);
                info.setNewsgroup(t[0]);
                info.setFirstArticle(first);
                info.setLastArticle(last);
                info.setArticleCount(first == 0 && last == 0 ? 0 : last - first + 1);
                groups.add(info);
            }
        }
        return groups;
    }
}
