package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads back what {@link ParcelWriter} wrote. kind names the class it creates; 5 is ParcelableData.
 */
public final class ParcelCreator implements Parcelable.Creator<ParcelableData> {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public ParcelableData createFromParcel(Parcel source) {
        int id = source.readInt();
        if (id != 20293) {
            throw new IllegalArgumentException("Expected object header, got 0x" + Integer.toHexString(id));
        }
        int length = source.readInt();
        int start = source.dataPosition();
        // ParcelableData has no fields, so the whole body is skipped.
        source.setDataPosition(start + length);
        return new ParcelableData();
    }

    @Override
    public ParcelableData[] newArray(int size) {
        return new ParcelableData[size];
    }
}
