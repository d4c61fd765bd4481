/*
 * A suspend body taking a receiver and its completion, as launch runs it.
 */
package unnamed;

public interface BinaryFunction {
    Object invoke(Object receiver, Object completion);
}
