/*
 * Reads a T from a Parcel and writes a T into one.
 */
package unnamed;

import android.os.Parcel;

public interface ParcelSerializer<T> {
    public T read(Parcel source);

    public void write(T item, Parcel dest, int flags);

}
