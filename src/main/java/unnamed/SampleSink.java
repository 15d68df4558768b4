/*
 * Receives the metadata of one written sample: time, flags, size, offset and encryption.
 */
package unnamed;

public interface SampleSink {
    void writeSampleMetadata(long timeUs, int flags, int size, int offset, SampleEncryption encryption);
}
