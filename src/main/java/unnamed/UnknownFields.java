/*
 * Three slots read together: tags and values match by index, and count gives how many entries
 * there are.
 */
package unnamed;

// Fields a message kept without knowing them: count entries of tag and value.
public final class UnknownFields {
    public final int count;
    public final int[] tags;
    public final Object[] values;

    public UnknownFields(int count, int[] tags, Object[] values) {
        this.count = count;
        this.tags = tags;
        this.values = values;
    }
}
