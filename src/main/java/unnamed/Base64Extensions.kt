package unnamed

import android.util.Base64

/**
 * Base64 (without line breaks) of the bytes, as the profiles table stores encrypted pins.
 */
fun ByteArray.encodeBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

/**
 * The bytes of a Base64 text written by encodeBase64.
 */
fun String.decodeBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)
