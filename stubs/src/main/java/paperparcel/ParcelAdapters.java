// Stand-in for PaperParcel's StaticAdapters (not served): the built-in adapters, under the names
// that the generated PaperParcel* classes of the source tree call.
package paperparcel;

import android.os.Parcel;

public final class ParcelAdapters {
    /** A String, null included (Parcel.writeString/readString keep null). */
    public static final TypeAdapter<String> stringAdapter = new TypeAdapter<String>() {
        @Override
        public String readFrom(Parcel source) {
            return source.readString();
        }

        @Override
        public void writeTo(String value, Parcel dest, int flags) {
            dest.writeString(value);
        }
    };

    private ParcelAdapters() {
    }
}
