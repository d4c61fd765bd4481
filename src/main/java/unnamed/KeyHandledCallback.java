package unnamed;

public interface KeyHandledCallback {
    void onKeyEventHandled(boolean handled);
}
