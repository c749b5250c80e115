package unnamed;

import java.util.Vector;

/**
 * An element of the tree XmlReader builds. Its children are XmlElement nodes and String text, in
 * document order.
 */
public class XmlElement {

    private String name;
    private Vector attributes;
    private Vector children = new Vector();

    XmlElement(String name, Vector attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    static XmlAttribute findAttribute(Vector attributes, String name) {
        if (attributes != null) {
            for (int i = 0; i < attributes.size(); i++) {
                XmlAttribute a = (XmlAttribute) attributes.elementAt(i);
                if (a.getName().equals(name)) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Adds a child. Text that follows text is joined to it, so an element's text is one child.
     */
    void addChild(Object child) {
        int last = this.children.size() - 1;
        if (child instanceof String && last >= 0 && this.children.elementAt(last) instanceof String) {
            this.children.setElementAt((String) this.children.elementAt(last) + child, last);
        } else {
            this.children.addElement(child);
        }
    }

    public String getName() {
        return this.name;
    }

    public int getChildCount() {
        return this.children.size();
    }

    /**
     * A String for text, an XmlElement for an element. An index out of range throws.
     */
    public Object getChild(int i) {
        return this.children.elementAt(i);
    }

    /**
     * XmlTag.ELEMENT (4) for an element, XmlTag.TEXT (128) for text.
     */
    public int getChildType(int i) {
        return this.children.elementAt(i) instanceof XmlElement ? XmlTag.ELEMENT : XmlTag.TEXT;
    }

    /**
     * The child element at i, or null when that child is text.
     */
    public XmlElement getElement(int i) {
        Object child = this.children.elementAt(i);
        return child instanceof XmlElement ? (XmlElement) child : null;
    }

    /**
     * The attribute with this name, or null when there is none.
     */
    public XmlAttribute getAttribute(String name) {
        return findAttribute(this.attributes, name);
    }

    public int getAttributeCount() {
        return this.attributes.size();
    }

    /**
     * The XmlAttribute entries in document order.
     */
    public Vector getAttributes() {
        return this.attributes;
    }
}
