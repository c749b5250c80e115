package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * A pull parser: each nextTag() call reads the next event from the input. The XML declaration,
 * processing instructions, comments and DOCTYPE are skipped; CDATA is text. Entities are decoded
 * in text and attribute values; text is not trimmed and names keep their prefix.
 */
public class XmlParser {

    private Reader reader;
    /** The next character when one was read ahead, else -2. */
    private int peeked = -2;
    private int line = 1;
    private int column = 0;
    /** Name of the end tag that an empty-element tag still owes. */
    private String pendingEnd;
    /** END_DOCUMENT was the last answer. */
    private boolean endReported;

    public XmlParser(Reader r) {
        this.reader = r;
    }

    /**
     * Reads the next event. Every call consumes input, so a caller that goes on after an
     * XmlParseException reaches the end. At the end of input END_DOCUMENT is returned, even with
     * tags open; the call after it throws, and later calls alternate between the two. So a loop
     * that waits for a start tag ends by the exception, and one that swallows exceptions and
     * waits for END_DOCUMENT ends too.
     */
    public XmlTag nextTag() throws IOException {
        if (this.pendingEnd != null) {
            String name = this.pendingEnd;
            this.pendingEnd = null;
            return new XmlTag(XmlTag.END_TAG, name, null, null);
        }
        while (true) {
            int c = peek();
            if (c == -1) {
                this.endReported = !this.endReported;
                if (!this.endReported) {
                    throw error("read past the end of the document");
                }
                return new XmlTag(XmlTag.END_DOCUMENT, null, null, null);
            }
            this.endReported = false;
            if (c != '<') {
                return readText();
            }
            read();
            c = readChar();
            if (c == '?') {
                skipTo("?>");
            } else if (c == '!') {
                if (peek() == '-') {
                    read();
                    expect('-');
                    skipTo("-->");
                } else if (peek() == '[') {
                    for (int i = 0; i < 7; i++) {
                        expect("[CDATA[".charAt(i));
                    }
                    return new XmlTag(XmlTag.TEXT, null, skipTo("]]>"), null);
                } else {
                    skipDeclaration();
                }
            } else if (c == '/') {
                String name = readName();
                skipWhitespace();
                expect('>');
                return new XmlTag(XmlTag.END_TAG, name, null, null);
            } else {
                return readStartTag(c);
            }
        }
    }

    private XmlTag readStartTag(int first) throws IOException {
        String name = readName(first);
        Vector attributes = new Vector();
        while (true) {
            skipWhitespace();
            int c = readChar();
            if (c == '>') {
                break;
            }
            if (c == '/') {
                expect('>');
                this.pendingEnd = name;
                break;
            }
            String attr = readName(c);
            skipWhitespace();
            expect('=');
            skipWhitespace();
            int quote = readChar();
            if (quote != '"' && quote != '\'') {
                throw error("attribute value not quoted");
            }
            StringBuffer value = new StringBuffer();
            while ((c = readChar()) != quote) {
                if (c == '&') {
                    readEntity(value);
                } else {
                    value.append((char) c);
                }
            }
            attributes.addElement(new XmlAttribute(attr, value.toString()));
        }
        return new XmlTag(XmlTag.START_TAG, name, null, attributes);
    }

    private XmlTag readText() throws IOException {
        StringBuffer sb = new StringBuffer();
        boolean blank = true;
        int c;
        while ((c = peek()) != -1 && c != '<') {
            read();
            if (c == '&') {
                readEntity(sb);
                blank = false;
            } else {
                sb.append((char) c);
                blank = blank && (c == ' ' || c == '\t' || c == '\r' || c == '\n');
            }
        }
        return new XmlTag(blank ? XmlTag.WHITESPACE : XmlTag.TEXT, null, sb.toString(), null);
    }

    /**
     * Decodes the entity after a '&' into sb. An unknown or unfinished entity is kept as written.
     */
    private void readEntity(StringBuffer sb) throws IOException {
        StringBuffer ref = new StringBuffer();
        int c;
        while ((c = peek()) != -1 && (c == '#' || Character.isDigit((char) c)
                || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
            ref.append((char) read());
        }
        String r = ref.toString();
        if (c != ';') {
            sb.append('&').append(r);
            return;
        }
        read();
        if (r.equals("lt")) {
            sb.append('<');
        } else if (r.equals("gt")) {
            sb.append('>');
        } else if (r.equals("amp")) {
            sb.append('&');
        } else if (r.equals("quot")) {
            sb.append('"');
        } else if (r.equals("apos")) {
            sb.append('\'');
        } else {
            try {
                if (r.startsWith("#x")) {
                    sb.append((char) Integer.parseInt(r.substring(2), 16));
                } else if (r.startsWith("#")) {
                    sb.append((char) Integer.parseInt(r.substring(1)));
                } else {
                    sb.append('&').append(r).append(';');
                }
            } catch (NumberFormatException e) {
                sb.append('&').append(r).append(';');
            }
        }
    }

    private String readName() throws IOException {
        return readName(readChar());
    }

    private String readName(int c) throws IOException {
        StringBuffer sb = new StringBuffer();
        while (!isWhitespace(c) && "<>/='\"".indexOf(c) == -1) {
            sb.append((char) c);
            c = peek();
            if (c == -1) {
                throw error("unexpected end of input");
            }
            if (isWhitespace(c) || "<>/='\"".indexOf(c) != -1) {
                break;
            }
            read();
        }
        if (sb.length() == 0) {
            throw error("name expected");
        }
        return sb.toString();
    }

    /** Skips a DOCTYPE or other declaration, with its internal subset. */
    private void skipDeclaration() throws IOException {
        int depth = 0;
        int c;
        while ((c = readChar()) != '>' || depth > 0) {
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            }
        }
    }

    /**
     * Reads up to and including end; returns what came before it.
     */
    private String skipTo(String end) throws IOException {
        StringBuffer sb = new StringBuffer();
        int n = end.length();
        while (!endsWith(sb, end)) {
            sb.append((char) readChar());
        }
        sb.setLength(sb.length() - n);
        return sb.toString();
    }

    private static boolean endsWith(StringBuffer sb, String end) {
        int off = sb.length() - end.length();
        if (off < 0) {
            return false;
        }
        for (int i = 0; i < end.length(); i++) {
            if (sb.charAt(off + i) != end.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private void skipWhitespace() throws IOException {
        while (isWhitespace(peek())) {
            read();
        }
    }

    private void expect(int ch) throws IOException {
        if (readChar() != ch) {
            throw error("'" + (char) ch + "' expected");
        }
    }

    private static boolean isWhitespace(int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /** Reads a character that must be there. */
    private int readChar() throws IOException {
        int c = read();
        if (c == -1) {
            throw error("unexpected end of input");
        }
        return c;
    }

    private int peek() throws IOException {
        if (this.peeked == -2) {
            this.peeked = this.reader.read();
        }
        return this.peeked;
    }

    private int read() throws IOException {
        int c = peek();
        this.peeked = -2;
        if (c == '\n') {
            this.line++;
            this.column = 0;
        } else if (c != -1) {
            this.column++;
        }
        return c;
    }

    /** An XmlParseException at the current position. */
    XmlParseException error(String msg) {
        return new XmlParseException(msg, null, this.line, this.column);
    }
}
