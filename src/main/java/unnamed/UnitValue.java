/*
 * One shared instance, returned by every body that completes without a value.
 */
package unnamed;

// The result of a body that returns nothing.
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();
}
