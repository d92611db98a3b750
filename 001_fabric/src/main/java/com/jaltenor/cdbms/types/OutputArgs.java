/*
 * Mutable holder of CSV output settings whose defaults are comma-delimited, double-quoted, with a
 * header row, UTF-8, newline line endings and no appending; each setter replaces one setting
 * without checking it.
 */
package com.jaltenor.cdbms.types;

/**
 * Where and how query results are written when the session's OUTPUT option sends them to a file
 * (CSV format settings).
 */
public class OutputArgs {

    /**
     * The target file; null until setFile is called.
     */
    private String file;
    /**
     * A single char, so a multi-character delimiter cannot be expressed here.
     */
    private char delimiterChar = ',';
    /**
     * Text written for null values; empty by default.
     */
    private String nullStr = "";
    private boolean header = true;
    private char quoteChar = '"';
    private boolean forceQuote = false;
    /**
     * Held as a name string, not a Charset, so it is not validated when set.
     */
    private String encodingName = "UTF-8";
    private String lineTerminator = "\n";
    private boolean append = false;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public char getDelimiterChar() {
        return delimiterChar;
    }

    public void setDelimiterChar(char delimiterChar) {
        this.delimiterChar = delimiterChar;
    }

    public String getNullStr() {
        return nullStr;
    }

    public void setNullStr(String nullStr) {
        this.nullStr = nullStr;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public char getQuoteChar() {
        return quoteChar;
    }

    public void setQuoteChar(char quoteChar) {
        this.quoteChar = quoteChar;
    }

    public boolean isForceQuote() {
        return forceQuote;
    }

    public void setForceQuote(boolean forceQuote) {
        this.forceQuote = forceQuote;
    }

    public String getEncodingName() {
        return encodingName;
    }

    public void setEncodingName(String encodingName) {
        this.encodingName = encodingName;
    }

    public String getLineTerminator() {
        return lineTerminator;
    }

    public void setLineTerminator(String lineTerminator) {
        this.lineTerminator = lineTerminator;
    }

    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    @Override
    public String toString() {
        // The line terminator is shown with \r and \n escaped, so the default prints as \n and a
        // CRLF terminator as \r\n, keeping the text on one line.
        return "file=" + file + ", delimiter=" + delimiterChar + ", null=" + nullStr + ", header=" + header
                + ", quote=" + quoteChar + ", forceQuote=" + forceQuote + ", encoding=" + encodingName
                + ", lineTerminator=" + lineTerminator.replace("\r", "\\r").replace("\n", "\\n") + ", append=" + append;
    }
}
