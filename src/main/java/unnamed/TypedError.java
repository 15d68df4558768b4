/*
 * ErrorBase subclass whose only own state is an integer code.
 */
package unnamed;

public final class TypedError extends ErrorBase {

    public final int code;

    public TypedError(int code) {
        this.code = code;
    }
}
