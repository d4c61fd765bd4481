/*
 * Checks the text form that a LiteMessage's toString produces. Fields print in name order, with
 * nested messages and map entries as indented blocks and one line per list element. Default values
 * are skipped unless a has-method reports the field set. Unknown fields print under their field
 * number. A second test covers each escape in Helpers.escapeBytes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextFormatPrinterTest {
    // As generated: a field prints only where a setter exists.
    public static final class Sample extends LiteMessage {
        static final Sample DEFAULT = new Sample();
        int count, limit;
        boolean hasLimit;
        double ratio;
        String name = "";
        Sample child = DEFAULT;
        List<Integer> items = List.of();
        Map<String, Integer> tags = Map.of();

        public int getCount() { return count; } void setCount(int v) {}
        public int getLimit() { return limit; } void setLimit(int v) {}
        public boolean hasLimit() { return hasLimit; }
        public double getRatio() { return ratio; } void setRatio(double v) {}
        public String getName() { return name; } void setName(String v) {}
        public Sample getChild() { return child; } void setChild(Sample v) {}
        public List<Integer> getItemsList() { return items; }
        public Map<String, Integer> getTagsMap() { return tags; }

        @Override public Object dynamicMethod(int method) { return DEFAULT; }
    }

    @Test
    public void messagePrintsSetFieldsAsText() {
        Sample child = new Sample(), message = new Sample();
        child.count = 1;
        // hasLimit makes limit print even at 0, and -0.0 counts as set, while the child's zero
        // limit and empty name stay out.
        message.count = 7; message.hasLimit = true; message.ratio = -0.0;
        message.name = "a\"b\n";
        message.child = child; message.items = List.of(1, 2);
        message.tags = Map.of("k", 1);
        // Tag 26 is field 3 with wire type 2 (26 = 3·8 + 2), so the bytes print under 3 as an
        // escaped string.
        message.unknownFields = new UnknownFields(1, new int[] {26}, new Object[] {new ByteSequence(new byte[] {'x', 1})});
        // The text starts with a newline, and map entries print as key and value lines.
        assertEquals("\nchild {\n  count: 1\n}\ncount: 7\nitems: 1\nitems: 2\nlimit: 0\nname: \"a\\\"b\\n\"\nratio: -0.0"
                + "\ntags {\n  key: \"k\"\n  value: 1\n}\n3: \"x\\001\"", message.toString());
    }

    @Test
    public void escapeBytesCoversEachEscape() {
        // Covers each named escape, then 0x1f, DEL and 0xff as three-digit octal; 'A' passes
        // unchanged.
        byte[] bytes = {7, '\b', '\f', '\n', '\r', '\t', 11, '\\', '\'', '"', 'A', 0x1f, 0x7f, (byte) 0xff};
        assertEquals("\\a\\b\\f\\n\\r\\t\\v\\\\\\'\\\"A\\037\\177\\377", Helpers.escapeBytes(new ByteSequence(bytes)));
    }
}
