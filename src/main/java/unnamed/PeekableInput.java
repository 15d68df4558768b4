/*
 * Input that a reader peeks bytes from into a buffer, and whose peek it can reset.
 */
package unnamed;

public interface PeekableInput {
    void peekFully(byte[] target, int offset, int length);

    void resetPeek();
}
