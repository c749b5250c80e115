package unnamed;

/**
 * A name and its decoded value, as read from a start tag.
 */
public class XmlAttribute {

    private String name;
    private String value;

    XmlAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
