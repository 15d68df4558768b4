/*
 * Callback that is handed text describing update progress, one message per call.
 */
package unnamed;

public interface UpdateProgressListener {
    void onProgress(String text);
}
