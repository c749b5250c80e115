/*
 * Checks the XML parser and tree reader: entity, character-reference and CDATA handling, attribute
 * order and quoting, and error messages with positions. It also checks a copy of the theme
 * loader's two tag loops, which must end on truncated input. root wraps a string in XmlParser,
 * hands that to XmlReader and returns the built root element.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class XmlTest {

    private static XmlElement root(String xml) throws IOException {
        XmlReader r = new XmlReader();
        r.setInput(new XmlParser(new StringReader(xml)));
        return r.getRoot();
    }

    /** A channel reply, indented, walked the way CommandHandler.parseChannel walks it. */
    @Test
    public void serverReplyBecomesTree() throws IOException {
        XmlElement root = root("<?xml version=\"1.0\"?>\n<!-- page -->\n<channel>\n"
                + "  <title>News &amp; &lt;More&gt; &#65;&#x42; &copy;</title>\n"
                + "  <link stream='s1' des=\"a &quot;b&quot; &apos;c&apos;\" x:y=\"1\">Clip <![CDATA[<one>]]></link>\n"
                + "  <empty a=\"\"/>\n"
                + "</channel>\n");
        assertEquals("channel", root.getName());
        // The declaration, the comment and the whitespace between elements add no children, so
        // channel has 3.
        assertEquals(3, root.getChildCount());
        assertEquals(XmlTag.ELEMENT, root.getChildType(0));
        // Decimal &#65; and hex &#x42; decode to A and B, while &copy; is kept as written.
        assertEquals("News & <More> AB &copy;", root.getElement(0).getChild(0));

        XmlElement link = root.getElement(1);
        assertEquals("link", link.getName());
        // Text and CDATA join into one text child, so getElement(0) finds no element there.
        assertEquals("Clip <one>", link.getChild(0));
        assertEquals(XmlTag.TEXT, link.getChildType(0));
        assertNull(link.getElement(0));
        assertEquals("a \"b\" 'c'", link.getAttribute("des").getValue());
        assertNull(link.getAttribute("thumb"));
        assertEquals(3, link.getAttributeCount());
        // Attributes keep document order, and prefixed names stay whole.
        XmlAttribute third = (XmlAttribute) link.getAttributes().elementAt(2);
        assertEquals("x:y", third.getName());

        XmlElement empty = root.getElement(2);
        assertEquals("empty", empty.getName());
        assertEquals(0, empty.getChildCount());
        assertEquals("", empty.getAttribute("a").getValue());
    }

    @Test
    public void malformedInputThrowsWithPosition() throws IOException {
        // A mismatched end tag, an unquoted value, a cut-off element, no element at all, and an
        // attribute without a value.
        String[] bad = { "<a>\n<b></a>", "<a x=1/>", "<a><b", "  ", "<a b=\"x\" c>" };
        for (int i = 0; i < bad.length; i++) {
            try {
                root(bad[i]);
                fail(bad[i]);
            } catch (XmlParseException e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf(" @") > 0);
            }
        }
        try {
            root("<a>\n<b></a>");
        } catch (XmlParseException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("@2:7"));
        }
    }

    /** ThemeConfig.loadTheme's two loops, on a good theme and on ones that end early. */
    private static String readTheme(String xml) throws IOException {
        XmlParser p = new XmlParser(new StringReader(xml));
        XmlTag tag;
        String colors = "";
        while ((tag = p.nextTag()).getType() != 64) {}
        // Parse errors are swallowed inside this loop, so only a tag of type 8 ends it; the test's
        // timeout catches a loop that never does.
        while (tag.getType() != 8) {
            try {
                tag = p.nextTag();
                if (tag.getType() == 64) {
                    if (tag.getName().equals("separator")) {
                        colors += "sep=" + p.nextTag().getText() + ";";
                    } else if (tag.getName().equals("menu")) {
                        // A menu without bg adds nothing, as the expected string below shows.
                        colors += "menu=" + tag.getAttribute("bg").getValue() + ";";
                    }
                }
            } catch (Exception e) {
            }
        }
        return colors;
    }

    @Test(timeout = 5000)
    public void themeReadingEnds() throws IOException {
        assertEquals("menu=FF8000;sep=00FF00;menu=1;",
                readTheme("<?xml version=\"1.0\"?>\n<jig>\n  <menu bg=\"FF8000\"/>\n"
                        + "  <separator>00FF00</separator>\n  <menu fg=\"0\"/>\n  <menu bg=\"1\"/>\n</jig>\n"));
        // Cut off inside a tag, and right after a tag whose body text is read.
        assertEquals("", readTheme("<jig><menu bg=\"FF"));
        // When input ends right after the separator start tag, the tag read next has null text.
        assertEquals("sep=null;", readTheme("<jig><separator>"));
        // No start tag at all: the first loop ends by the exception.
        try {
            readTheme("<!-- nothing -->\n");
            fail();
        } catch (XmlParseException e) {
        }
    }
}
