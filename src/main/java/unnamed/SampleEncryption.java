package unnamed;

/**
 * Encryption data of a sample, handed through to the sink unchanged.
 */
public interface SampleEncryption {
}
