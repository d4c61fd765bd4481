package unnamed;

// A generated message. dynamicMethod(6) answers its type's default instance.
public abstract class LiteMessage extends ReflectiveMessage {
    public abstract Object dynamicMethod(int method);
}
