/*
 * A Parcelable with no fields: it writes only a header that is opened and closed at once, and its
 * CREATOR is a ParcelCreator built with 5.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableData extends SafeParcelableBase {
    public static final Parcelable.Creator<ParcelableData> CREATOR = new ParcelCreator(5);

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerStart = ParcelWriter.beginHeader(dest, 20293);
        ParcelWriter.finishHeader(dest, headerStart);
    }
}
