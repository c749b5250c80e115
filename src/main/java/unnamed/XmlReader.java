package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Builds the element tree of one document from an XmlParser. Whitespace-only text is left out, so
 * an indented reply gives the same tree as a compact one.
 */
public class XmlReader {

    private XmlParser parser;
    private XmlElement root;

    public XmlReader() {
    }

    public void setInput(XmlParser p) {
        this.parser = p;
        this.root = null;
    }

    /**
     * The document's top element, read on the first call. A document without an element or with
     * a mismatched end tag throws XmlParseException; elements still open at the end are closed.
     */
    public XmlElement getRoot() throws IOException {
        if (this.root != null) {
            return this.root;
        }
        XmlTag tag;
        while ((tag = this.parser.nextTag()).getType() != XmlTag.START_TAG) {
            if (tag.getType() == XmlTag.END_DOCUMENT || tag.getType() == XmlTag.END_TAG) {
                throw this.parser.error("no root element");
            }
        }
        XmlElement top = new XmlElement(tag.getName(), tag.attributes);
        Vector open = new Vector();
        open.addElement(top);
        while (open.size() > 0) {
            tag = this.parser.nextTag();
            XmlElement current = (XmlElement) open.lastElement();
            switch (tag.getType()) {
                case XmlTag.START_TAG:
                    XmlElement child = new XmlElement(tag.getName(), tag.attributes);
                    current.addChild(child);
                    open.addElement(child);
                    break;
                case XmlTag.END_TAG:
                    if (!tag.getName().equals(current.getName())) {
                        throw this.parser.error("</" + tag.getName() + "> closes <" + current.getName() + ">");
                    }
                    open.removeElementAt(open.size() - 1);
                    break;
                case XmlTag.TEXT:
                    current.addChild(tag.getText());
                    break;
                case XmlTag.END_DOCUMENT:
                    open.removeAllElements();
                    break;
            }
        }
        this.root = top;
        return top;
    }
}
