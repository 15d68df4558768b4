package unnamed;

import android.os.Parcel;

/**
 * Writes a header of an id and a length; the length is filled in once the body is written.
 */
public final class ParcelWriter {
    private ParcelWriter() {
    }

    /**
     * Writes the id and a length placeholder, and returns the position where the body starts.
     */
    public static int beginHeader(Parcel parcel, int id) {
        parcel.writeInt(id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * Records the number of bytes written since start in the placeholder before it.
     */
    public static void finishHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }
}
