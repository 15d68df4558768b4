package unnamed;

/**
 * Marks a state after which nothing is refreshed any more.
 */
public interface TerminalState {
}
