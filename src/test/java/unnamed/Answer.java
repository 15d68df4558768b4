/*
 * Records how a channel call was answered, so tests can assert on it afterwards: any of the three
 * callbacks sets answered, and notImplemented is stored as the code "notImplemented".
 */
package unnamed;

/**
 * Records the answer to one channel call.
 */
final class Answer implements ChannelResult {
    boolean answered;
    Object value;
    String code;
    String message;

    @Override
    public void success(Object result) {
        answered = true;
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        answered = true;
        this.code = code;
        this.message = message;
    }

    @Override
    public void notImplemented() {
        answered = true;
        code = "notImplemented";
    }
}
