/*
 * A suspend body that runs a RetryAction's probe once and returns unit; create builds a fresh
 * frame for each launch, carrying the same session and action.
 */
package unnamed;

/** Kind 8: runs a RetryAction's blocking probe on the session's scope. */
public final class SessionBlock extends SuspendBody implements BinaryFunction {
    public final int kind;
    public final TunnelSession session;
    public final RetryAction action;

    public SessionBlock(TunnelSession session, RetryAction action, ContinuationRef completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.session = session;
        this.action = action;
    }

    /**
     * The receiver is ignored, because create drops the value, so the body depends only on the
     * action it was built with.
     */
    @Override
    public final Object invoke(Object receiver, Object completion) {
        return ((SessionBlock) create((ContinuationRef) completion, receiver)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final ContinuationRef create(ContinuationRef completion, Object value) {
        return new SessionBlock(session, action, completion, kind);
    }

    @Override
    public final Object invokeSuspend(Object outcome) {
        Helpers.throwOnFailure(outcome);
        action.probe();
        return UnitValue.INSTANCE;
    }
}
