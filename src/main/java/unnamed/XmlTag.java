package unnamed;

import java.util.Vector;

/**
 * One event of XmlParser: a start tag with its attributes, an end tag, a text run or the end of
 * the document.
 */
public class XmlTag {

    /** Child type of an element in XmlElement. */
    public static final int ELEMENT = 4;
    public static final int END_DOCUMENT = 8;
    public static final int END_TAG = 16;
    public static final int START_TAG = 64;
    public static final int TEXT = 128;
    /** Text made of whitespace only. */
    public static final int WHITESPACE = 256;

    private int type;
    private String name;
    private String text;
    /** XmlAttribute entries in document order; null for all but start tags. */
    Vector attributes;

    XmlTag(int type, String name, String text, Vector attributes) {
        this.type = type;
        this.name = name;
        this.text = text;
        this.attributes = attributes;
    }

    public int getType() {
        return this.type;
    }

    /**
     * The tag name, prefix included; null for text and the end of the document.
     */
    public String getName() {
        return this.name;
    }

    /**
     * The decoded text of TEXT and WHITESPACE events, else null.
     */
    public String getText() {
        return this.text;
    }

    /**
     * The attribute with this name, or null when the tag has none such.
     */
    public XmlAttribute getAttribute(String name) {
        return XmlElement.findAttribute(this.attributes, name);
    }
}
