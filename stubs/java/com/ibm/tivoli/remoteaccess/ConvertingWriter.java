// Stand-in for the remote-access library's writer of a file on the target host.
package com.ibm.tivoli.remoteaccess;

import java.io.FilterWriter;
import java.io.Writer;

public class ConvertingWriter extends FilterWriter {
    private final String lineSeparator;

    ConvertingWriter(Writer out, String lineSeparator) {
        super(out);
        this.lineSeparator = lineSeparator;
    }

    public String getLineSeparator() { return lineSeparator; }
    public Writer getWriter() { return out; }
}
