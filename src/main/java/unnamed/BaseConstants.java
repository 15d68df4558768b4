/*
 * Shares UNSET, zero, set in a static block, so it is not a compile-time constant.
 */
package unnamed;

public abstract class BaseConstants extends BaseComponent {
    public static final int UNSET;

    static {
        UNSET = 0;
    }
}
