package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextFormatPrinterTest {
    // A message shaped like generated lite code: getters, setters, a has-method, a list and a map.
    public static final class Sample extends LiteMessage {
        static final Sample DEFAULT = new Sample();
        int count;
        boolean flag;
        int limit;
        boolean hasLimit;
        double ratio;
        String name = "";
        Sample child;
        final List<Integer> items = new ArrayList<>();
        final Map<String, Integer> tags = new LinkedHashMap<>();

        public int getCount() { return count; }
        void setCount(int v) { count = v; }
        public boolean getFlag() { return flag; }
        void setFlag(boolean v) { flag = v; }
        public int getLimit() { return limit; }
        public boolean hasLimit() { return hasLimit; }
        void setLimit(int v) { limit = v; hasLimit = true; }
        public double getRatio() { return ratio; }
        void setRatio(double v) { ratio = v; }
        public String getName() { return name; }
        void setName(String v) { name = v; }
        public Sample getChild() { return child == null ? DEFAULT : child; }
        void setChild(Sample v) { child = v; }
        public List<Integer> getItemsList() { return items; }
        public Map<String, Integer> getTagsMap() { return tags; }

        @Override
        public Object dynamicMethod(int method) {
            return DEFAULT;
        }
    }

    @Test
    public void messagePrintsSetFieldsAsText() {
        Sample child = new Sample();
        child.setCount(1);
        Sample message = new Sample();
        message.setCount(7);
        message.setFlag(false);
        message.setLimit(0);
        message.setRatio(-0.0);
        message.setName("a\"b\n");
        message.setChild(child);
        message.items.add(1);
        message.items.add(2);
        message.tags.put("k", 1);
        message.unknownFields = new UnknownFields(1, new int[] {26}, new Object[] {new ByteSequence(new byte[] {'x', 1})});
        assertEquals("\nchild {\n  count: 1\n}\ncount: 7\nitems: 1\nitems: 2\nlimit: 0\nname: \"a\\\"b\\n\"\nratio: -0.0"
                + "\ntags {\n  key: \"k\"\n  value: 1\n}\n3: \"x\\001\"", message.toString());
    }

    @Test
    public void escapeBytesEscapesControlQuoteAndHighBytes() {
        byte[] bytes = {7, '\b', '\f', '\n', '\r', '\t', 11, '\\', '\'', '"', 'A', 0x1f, 0x7f, (byte) 0xff};
        assertEquals("\\a\\b\\f\\n\\r\\t\\v\\\\\\'\\\"A\\037\\177\\377", Helpers.escapeBytes(new ByteSequence(bytes)));
    }
}
