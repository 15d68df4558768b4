/*
 * Work started with no arguments and no result; a lambda can supply it.
 */
package unnamed;

public interface PendingTask {
    void start();
}
