/*
 * Base for suspendable bodies: it records the argument count and leaves create to each subclass,
 * which copies its captured fields into the new frame.
 */
package unnamed;

// A suspend body taking arity arguments. create makes a fresh frame bound to a completion.
public abstract class SuspendBody extends ContinuationFrame {
    public final int arity;

    public SuspendBody(int arity, ContinuationRef completion) {
        super(completion);
        this.arity = arity;
    }

    public abstract ContinuationRef create(ContinuationRef completion, Object value);
}
