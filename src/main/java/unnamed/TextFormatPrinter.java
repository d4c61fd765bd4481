/*
 * Renders a reflective message as indented text by finding its accessors through reflection.
 * printMessage sorts public no-argument get and has methods and collects setter names. For each
 * getter it decides whether the field is a list, a map or a single value, and whether it is set,
 * before handing it to printField. printField expands lists and maps and recurses into map entries
 * and nested messages, indenting two more spaces per level. Unknown fields come last, printed
 * under their field numbers.
 */
package unnamed;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class TextFormatPrinter {
    /**
     * A fixed run of 80 spaces that indent copies from, so no padding string is built per call.
     */
    public static final char[] SPACES = new char[80];

    static {
        Arrays.fill(SPACES, ' ');
    }

    /**
     * Appends at most 80 spaces per pass: depth 170 appends 80, 80, then 10, and zero or negative
     * depth appends nothing.
     */
    public static void indent(int depth, StringBuilder stringBuilder) {
        while (depth > 0) {
            int take = 80;
            if (depth <= 80) {
                take = depth;
            }
            stringBuilder.append(SPACES, 0, take);
            depth -= take;
        }
    }

    public static void printField(StringBuilder stringBuilder, int indentLevel, String fieldName, Object fieldValue) {
        // Each list item or map entry prints as a repeat of the same field name at the same
        // indent; an empty list or map prints nothing.
        if (fieldValue instanceof List) {
            for (final Object item : (List) fieldValue) {
                printField(stringBuilder, indentLevel, fieldName, item);
            }
        }
        else if (fieldValue instanceof Map) {
            for (final Map.Entry entry : (Set<Map.Entry>) ((Map) fieldValue).entrySet()) {
                printField(stringBuilder, indentLevel, fieldName, entry);
            }
        }
        else {
            stringBuilder.append('\n');
            indent(indentLevel, stringBuilder);
            // Converts camel case to snake case, so "fooBar" becomes "foo_bar" and "URL" becomes
            // "u_r_l"; numeric names from unknown fields pass through unchanged.
            if (!fieldName.isEmpty()) {
                final StringBuilder converted = new StringBuilder();
                converted.append(Character.toLowerCase(fieldName.charAt(0)));
                for (int i = 1; i < fieldName.length(); ++i) {
                    final char ch = fieldName.charAt(i);
                    if (Character.isUpperCase(ch)) {
                        converted.append("_");
                    }
                    converted.append(Character.toLowerCase(ch));
                }
                fieldName = converted.toString();
            }
            stringBuilder.append(fieldName);
            if (fieldValue instanceof String) {
                stringBuilder.append(": \"");
                final String text = (String)fieldValue;
                // Strings are encoded with TextEncoding.CHARSET and then escaped exactly like byte
                // fields.
                stringBuilder.append(Helpers.escapeBytes(new ByteSequence(text.getBytes(TextEncoding.CHARSET))));
                stringBuilder.append('\"');
            }
            else if (fieldValue instanceof ByteSequence) {
                stringBuilder.append(": \"");
                stringBuilder.append(Helpers.escapeBytes((ByteSequence)fieldValue));
                stringBuilder.append('\"');
            }
            else if (fieldValue instanceof ReflectiveMessage) {
                stringBuilder.append(" {");
                // Nested messages print two spaces deeper, and the closing brace lines up with the
                // field name.
                printMessage((ReflectiveMessage)fieldValue, stringBuilder, indentLevel + 2);
                stringBuilder.append("\n");
                indent(indentLevel, stringBuilder);
                stringBuilder.append("}");
            }
            else if (fieldValue instanceof Map.Entry) {
                stringBuilder.append(" {");
                final Map.Entry mapEntry = (Map.Entry)fieldValue;
                // A map entry prints as a block with "key" and "value" subfields.
                printField(stringBuilder, indentLevel + 2, "key", mapEntry.getKey());
                printField(stringBuilder, indentLevel + 2, "value", mapEntry.getValue());
                stringBuilder.append("\n");
                indent(indentLevel, stringBuilder);
                stringBuilder.append("}");
            }
            else {
                stringBuilder.append(": ");
                // Any other value, including null, prints through its string form.
                stringBuilder.append(fieldValue);
            }
        }
    }

    /**
     * @param message the current {@link ReflectiveMessage}
     * @param stringBuilder the current {@link StringBuilder}
     * @param indentLevel the current text indent level
     */
    public static void printMessage(ReflectiveMessage message, StringBuilder stringBuilder, int indentLevel) {
        final HashSet setters = new HashSet();
        final HashMap<String,Method> hasFieldMethods = new HashMap<>();
        final TreeMap<String, Method> getterMethods = new TreeMap<>();
        // Call class's getDeclaredMethods() method via reflection.
        for (final Method m : message.getClass().getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            // A name shorter than three characters cannot begin with set, has or get, so it is
            // skipped early.
            if (m.getName().length() < 3) {
                continue;
            }
            // Setter names are recorded whatever their visibility or parameters; they serve only
            // as the membership check for singular fields.
            if (m.getName().startsWith("set")) {
                setters.add(m.getName());
            }
            else {
                // has and get methods count only when public and taking no parameters.
                if (!Modifier.isPublic(m.getModifiers())) {
                    continue;
                }
                if (m.getParameterTypes().length != 0) {
                    continue;
                }
                if (m.getName().startsWith("has")) {
                    hasFieldMethods.put(m.getName(), m);
                }
                else {
                    if (!m.getName().startsWith("get")) {
                        continue;
                    }
                    getterMethods.put(m.getName(), m);
                }
            }
        }
        // The TreeMap prints fields in alphabetical order of getter name, not in declaration
        // order.
        for (final Map.Entry<String, Method> entry : getterMethods.entrySet()) {
            final String name = entry.getKey().substring(3);
            // A getter such as getItemsList returning a List prints field "Items" once per
            // element; names ending in OrBuilderList fall through to the singular checks.
            if (name.endsWith("List") && !name.endsWith("OrBuilderList") && !name.equals("List")) {
                final Method listGetter = entry.getValue();
                if (listGetter != null && listGetter.getReturnType().equals(List.class)) {
                    final String listName = name.substring(0, name.length() - 4);
                    final Object list = ReflectiveMessage.invokeMethod(listGetter, message);
                    printField(stringBuilder, indentLevel, listName, list);
                    continue;
                }
            }
            // A map getter must return Map, be public and not be deprecated; getLabelsMap prints
            // as field "Labels".
            if (name.endsWith("Map") && !name.equals("Map")) {
                final Method mapGetter = entry.getValue();
                if (mapGetter != null && mapGetter.getReturnType().equals(Map.class) && !mapGetter.isAnnotationPresent(Deprecated.class) && Modifier.isPublic(mapGetter.getModifiers())) {
                    final String mapName = name.substring(0, name.length() - 3);
                    final Object map = ReflectiveMessage.invokeMethod(mapGetter, message);
                    printField(stringBuilder, indentLevel, mapName, map);
                    continue;
                }
            }
            // Singular fields need a matching setter. A "...Bytes" getter is skipped when the same
            // name without that suffix has a getter, so getNameBytes beside getName does not print
            // the value twice.
            if (!setters.contains("set" + name) || (name.endsWith("Bytes") && getterMethods.containsKey(
                    "get" + name.substring(0, name.length() - 5)))) {
                continue;
            }
            final Method getter = entry.getValue();
            final Method hasMethod = hasFieldMethods.get("has" + name);
            if (getter != null) {
                final Object current = ReflectiveMessage.invokeMethod(getter, message);
                boolean value = true;
                // A has-method decides whether the field is present; without one, fields holding
                // their default value are skipped.
                if (hasMethod != null) {
                    value = (boolean)ReflectiveMessage.invokeMethod(hasMethod, message);
                    if (!value) {
                        continue;
                    }
                }
                else {
                    // Without a has-method, skip fields that hold their default value
                    if (current instanceof Boolean) {
                        value = !(boolean)current;
                    }
                    else if (current instanceof Integer) {
                        value = (int)current == 0;
                    }
                    else if (current instanceof Float) {
                        // Raw bits are compared, so only +0.0 counts as the default, while -0.0
                        // and NaN are printed.
                        value = Float.floatToRawIntBits((float) current) == 0;
                    }
                    else if (current instanceof Double) {
                        value = Double.doubleToRawLongBits((double) current) == 0L;
                    }
                    else if (current instanceof String) {
                        value = current.equals("");
                    }
                    else if (current instanceof ByteSequence) {
                        value = current.equals(ByteSequence.EMPTY);
                    }
                    else if (current instanceof LiteMessage) {
                        // A nested message counts as unset only when it is the very object that
                        // dynamicMethod(6) returns; this compares identity, not equality.
                        value = current == ((LiteMessage)current).dynamicMethod(6);
                    }
                    else {
                        // Any other value counts as default only when it is an enum at ordinal 0;
                        // null is never default.
                        value = current instanceof Enum && ((Enum)current).ordinal() == 0;
                    }
                    if (value)
                        continue;
                }
                printField(stringBuilder, indentLevel, name, current);
            }
        }
        final UnknownFields unknownFields = message.unknownFields;
        if (unknownFields != null) {
            for (int j = 0; j < unknownFields.count; ++j) {
                // Drops the low three bits of each tag, so tag 82 prints as field 10.
                printField(stringBuilder, indentLevel, String.valueOf(unknownFields.tags[j] >>> 3), unknownFields.values[j]);
            }
        }
    }
}
