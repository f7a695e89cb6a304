// Stand-in for PaperParcel's TypeAdapter (not served): reads and writes one field value, with the
// member names that the generated PaperParcel* classes of the source tree call.
package paperparcel;

import android.os.Parcel;

public interface TypeAdapter<T> {
    T readFrom(Parcel source);

    void writeTo(T value, Parcel dest, int flags);
}
