package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A saved login: the server, the extension and its pin. The profile database keeps the pin only
 * encrypted (encryptedPin); the plain pin is filled in when it is decrypted. An id of -1 marks a
 * profile that is not stored yet; stored profiles are ordered by id, which is their priority.
 * enabled tells that the profile came from a QR code.
 */
public class Profile implements Parcelable {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String server;
    private final String extension;
    private String pin;
    private int id;
    private boolean enabled;
    private byte[] encryptedPin;
    private boolean dirty;

    public Profile(String server, String extension, String pin) {
        this(server, extension, pin, -1);
    }

    public Profile(String server, String extension, String pin, int id) {
        this(server, extension, pin, id, false, null);
    }

    public Profile(String server, String extension, String pin, int id, boolean enabled, byte[] encryptedPin) {
        this.server = server != null ? server : "";
        this.extension = extension != null ? extension : "";
        this.pin = pin != null ? pin : "";
        this.id = id;
        this.enabled = enabled;
        this.encryptedPin = encryptedPin;
    }

    protected Profile(Parcel in) {
        server = in.readString();
        extension = in.readString();
        pin = in.readString();
        id = in.readInt();
        enabled = in.readInt() == 1;
        encryptedPin = in.createByteArray();
        dirty = in.readInt() == 1;
    }

    public String getServer() {
        return server;
    }

    public String getServerName() {
        return server;
    }

    public String getExtension() {
        return extension;
    }

    public String getPin() {
        return pin;
    }

    /** A changed pin must be stored again, so the profile turns dirty. */
    public void setPin(String pin) {
        String newPin = pin != null ? pin : "";
        if (!newPin.equals(this.pin)) {
            this.pin = newPin;
            // The encrypted copy belongs to the old pin.
            this.encryptedPin = null;
            this.dirty = true;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Stored profiles come out of the database highest id first. */
    public int getPriority() {
        return id;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            this.dirty = true;
        }
    }

    public byte[] getEncryptedPin() {
        return encryptedPin;
    }

    public void setEncryptedPin(byte[] encryptedPin) {
        this.encryptedPin = encryptedPin;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** A profile needs at least a server and an extension. */
    public boolean isValid() {
        return !TextUtils.isEmpty(server) && !TextUtils.isEmpty(extension);
    }

    /** The same account: same server (ignoring case) and same extension, whatever the pin. */
    public boolean isSameProfile(Profile other) {
        return other != null && server.equalsIgnoreCase(other.server) && extension.equals(other.extension);
    }

    /** A pin is known, in plain or encrypted form. */
    public boolean hasPin() {
        return !TextUtils.isEmpty(pin) || hasSavedPassword();
    }

    /** The database holds an encrypted pin for this profile. */
    public boolean hasSavedPassword() {
        return encryptedPin != null && encryptedPin.length > 0;
    }

    /** The plain pin is set but has no encrypted copy yet. */
    public boolean needsEncryption() {
        return encryptedPin == null && !TextUtils.isEmpty(pin);
    }

    /** The pin is only held encrypted: it has to be revealed before use. */
    public boolean isPasswordHidden() {
        return TextUtils.isEmpty(pin) && hasSavedPassword();
    }

    public void encryptPin(PasswordCryptor cryptor) {
        if (TextUtils.isEmpty(pin)) {
            return;
        }
        encryptedPin = cryptor.encryptData(pin.getBytes(UTF_8));
        dirty = true;
    }

    /** Fills the plain pin from the encrypted one; a profile without one keeps its pin. */
    public void decryptPin(PasswordCryptor cryptor) {
        if (!hasSavedPassword()) {
            return;
        }
        byte[] plain = cryptor.decryptData(encryptedPin);
        if (plain != null) {
            pin = new String(plain, UTF_8);
        }
    }

    public void revealPassword(PasswordCryptor cryptor) {
        if (isPasswordHidden()) {
            decryptPin(cryptor);
        }
    }

    /** Equal when server, extension and pin match. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Profile)) return false;
        Profile other = (Profile) o;
        return server.equals(other.server) && extension.equals(other.extension) && pin.equals(other.pin);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{server, extension, pin});
    }

    /** The pin is never written out. */
    @Override
    public String toString() {
        return "Profile(id=" + id + ", server=" + server + ", extension=" + extension
                + ", fromQr=" + enabled + ", hasPin=" + hasPin() + ", dirty=" + dirty + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(server);
        dest.writeString(extension);
        dest.writeString(pin);
        dest.writeInt(id);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeByteArray(encryptedPin);
        dest.writeInt(dirty ? 1 : 0);
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
