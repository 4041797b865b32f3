/*
 * Streams XML to a file by hand, keeping the names of open elements on a stack. The opened flag
 * means the last start tag is unfinished ("<name" written without ">"), so attributes can still be
 * appended. The next createElement, addContent or writeNewline finishes it with '>', while
 * closeElement turns it into "/>". Each createElement needs a matching closeElement, and close
 * must come last.
 */
package emds.tools.dicom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Stack;

public class FileMessageConstructor implements MessageConstructor {
    private Writer writer;
    private Stack<String> elements;
    private boolean opened = false;

    public FileMessageConstructor(File outfile, Charset charset) throws IOException {
        writer = new OutputStreamWriter(new FileOutputStream(outfile), charset);
        // The declaration names the same charset the writer encodes with.
        writer.write(String.format("<?xml version='1.0' encoding='%s'?>\n", charset.name()));
        elements = new Stack();
    }

    public void close() throws IOException {
        writer.close();
        writer = null;
    }

    public void createElement(String name) throws Exception {
        if (name == null || name.length() == 0) {
            throw new Exception("element must not be empty!");
        }
        // Finishes the parent's start tag before nesting a child.
        if (opened) {
            writer.write('>');
        }
        writer.write('<');
        writer.write(name);
        elements.push(name);
        opened = true;
    }

    /**
     * Only valid while a start tag is still open, directly after createElement. A null value
     * throws at value.length().
     */
    public void setAttribute(String name, String value) throws IOException {
        writer.write(' ');
        writer.write(name);
        writer.write("='");
        // escape characters that would break the single-quoted attribute
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (ch == '&') {
                writer.write("&amp;");
            } else if (ch == '<') {
                writer.write("&lt;");
            } else if (ch == '\'') {
                writer.write("&apos;");
            } else {
                writer.write(ch);
            }
        }
        writer.write('\'');
    }

    /**
     * If no content was written since the start tag, the element self-closes. createElement("a")
     * then closeElement() gives "<a/>", while adding content "x" in between gives "<a>x</a>".
     * Popping an empty stack throws EmptyStackException.
     */
    public void closeElement() throws IOException {
        String name = elements.pop();
        if (!opened) {
            writer.write("</");
            writer.write(name);
            writer.write('>');
        } else {
            writer.write("/>");
            opened = false;
        }
    }

    /**
     * Only '<' and '&' are escaped, which is enough for text content.
     */
    public void addContent(String value) throws IOException {
        if (opened) {
            this.writer.write('>');
            opened = false;
        }
        StringBuilder builder = new StringBuilder();
        int len = value.length();
        for (int index = 0; index < len; index++) {
            char ch = value.charAt(index);
            switch (ch) {
                case '<':
                    builder.append("&lt;"); break;
                case '&' :
                    builder.append("&amp;"); break;
                default:
                    builder.append(ch); break;
             }
        }
        this.writer.append(builder);
     }

    /**
     * The start tag is finished first so that the newline lands in content and not inside the tag.
     */
    public void writeNewline() throws IOException {
        if (opened) {
            writer.write('>');
            opened = false;
        }

        writer.write('\n');
    }
}
