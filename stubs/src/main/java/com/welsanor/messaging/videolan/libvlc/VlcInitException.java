// Stand-in for the old LibVLC Android API's LibVlcException (embedded by the app under
// com.welsanor.messaging.videolan.libvlc; not served): the player could not be set up.
package com.welsanor.messaging.videolan.libvlc;

public class VlcInitException extends Exception {
    public VlcInitException(String message) {
        super(message);
    }
}
