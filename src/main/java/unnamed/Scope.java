package unnamed;

// The receiver handed to a launched body. Bodies stop their work once it is no longer active.
public interface Scope {
    boolean isActive();
}
