/*
 * Groups TrueHD samples into chunks after a sync header has been seen. readSyncHeader sets
 * sawSync, and appendSample ignores samples until then. After that it sums sample sizes and writes
 * one metadata record for every 16 samples through flushChunk. Fewer pending samples are written
 * only when flushChunk is called directly.
 */
package unnamed;

public final class TrueHdSyncReader {
  public final byte[] headerBuffer = new byte[10];
  public int pendingCount;
  public long startTimeUs;
  public int startFlags;
  public int chunkSize;
  public int nextOffset;
  public boolean sawSync;

  public final void flushChunk(SampleSink trackOutput, SampleEncryption encryption) {
    // The record uses the first sample's time and flags, the summed size and the last sample's
    // offset; with nothing pending it writes nothing.
    if (pendingCount > 0) {
            trackOutput.writeSampleMetadata(
              startTimeUs,
              startFlags,
              chunkSize,
              nextOffset,
              encryption);
        pendingCount = 0;
    }
  }

  public final void appendSample(
      SampleSink trackOutput,
      long timeUs,
      int sampleFlags,
      int chunkSize,
      int nextOffset,
      SampleEncryption encryption) {
        StateChecks.checkState(
            "TrueHD chunk samples must be contiguous in the sample queue.", this.nextOffset <= chunkSize + nextOffset);
    if (sawSync) {
            pendingCount++;
            // Example: samples of 100, 120 and 80 bytes give chunkSize 300, kept with the first
            // sample's time and flags.
            if (pendingCount == 1) {
                startTimeUs = timeUs;
                startFlags = sampleFlags;
                this.chunkSize = 0;
            }
            this.chunkSize += chunkSize;
            this.nextOffset = nextOffset;
            if (pendingCount >= 16) {
                flushChunk(trackOutput, encryption);
            }
    }
  }

  public final void readSyncHeader(PeekableInput input) {
    if (sawSync) {
      // The header has already been found.
      return;
    }
    input.peekFully(headerBuffer, 0, headerBuffer.length);
    // Resetting the peek leaves the input position unchanged.
    input.resetPeek();
    // The header is identified by its sync bytes; the frame size is derived from byte 8 or 9.
        int frameSize = 0;
        if (headerBuffer[4] == -8 && headerBuffer[5] == 114 && headerBuffer[6] == 111 && (headerBuffer[7] & 254) == 186) {
            // Masking byte 7 with 254 matches two values, and 187 selects byte 9, otherwise byte
            // 8. If that byte is 0x30, (0x30 >> 4) & 7 is 3 and the size is 40 << 3 = 320; the
            // size is never zero once the bytes match.
            frameSize = 40 << ((headerBuffer[(headerBuffer[7] & 255) == 187 ? 9 : 8] >> 4) & 7);
        }
        if (frameSize != 0) {
      // A TrueHD header was found.
      sawSync = true;
    }
  }
}
