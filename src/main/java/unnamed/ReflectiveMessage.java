package unnamed;

import java.lang.reflect.Method;

// A message whose fields TextFormatPrinter reads through its getters.
public abstract class ReflectiveMessage {
    public UnknownFields unknownFields;

    public static Object invokeMethod(Method method, Object target) {
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // A message's string is its text form.
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        TextFormatPrinter.printMessage(this, text, 0);
        return text.toString();
    }
}
