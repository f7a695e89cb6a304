/*
 * Tests incoming attachments for 1001 in a signed-in IM session, with peer 1002 on its own XMPP
 * connection sending messages that carry an AttachmentExtension naming a file the backend holds.
 * The photo test waits until the message store has a preview file of the photo's length and
 * compares its bytes. It then sends a PDF, opens the conversation, taps the file row to download
 * it and taps again to get an ACTION_VIEW intent of type application/pdf. The second test expires
 * 1001's tokens before the photo arrives and expects the rejected download to start LoginActivity.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.inteam.stubs.server.BackendState;
import java.io.File;
import java.nio.file.Files;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import unnamed.AttachmentExtension;
import unnamed.ChatMessageStore;
import unnamed.Message2;

/**
 * A photo someone sends is downloaded from the backend (on Wi-Fi, at once) into a local file;
 * a file is a drawn row of the chat that a tap downloads and the next tap opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttachmentDownloadTest {
    /**
     * Only the length and the exact content of these bytes are checked against what the app
     * downloads.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    private static final byte[] MINUTES = "%PDF-1.4 minutes".getBytes();
    /**
     * These are set inside the tests; stop() closes whichever were set, peer first, then the
     * session, then the backend.
     */
    private Backend backend;
    private ImSession session;
    private XMPPTCPConnection bob;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        // Both files are owned by 1002 and are stored before any session starts, so they already
        // exist when the messages that name them arrive.
        storeAttachment("f9photo", "photo.jpg", "image/jpeg", PHOTO);
        storeAttachment("f9minutes", "minutes.pdf", "application/pdf", MINUTES);
    }

    /** A file 1002 uploaded, held by the backend stand-in under {@code fid}. */
    private void storeAttachment(String fid, String fileName, String contentType, byte[] data) {
        BackendState.Attachment attachment = new BackendState.Attachment();
        attachment.fid = fid;
        attachment.fileName = fileName;
        attachment.contentType = contentType;
        attachment.data = data;
        attachment.owner = "1002";
        // backend.state() is shared with the backend; the map is written under its lock, as the
        // other tests in this package also read and write it.
        synchronized (backend.state()) {
            backend.state().attachments.put(fid, attachment);
        }
    }

    @After
    public void stop() {
        if (bob != null) {
            bob.disconnect();
        }
        if (session != null) {
            session.stop();
        }
        backend.stop();
    }

    @Test
    public void receivedPhotoIsDownloadedAndAFileOnTap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        bob = ImSession.peer("1002");
        Message photo = new Message("1001@" + ImSession.DOMAIN, Message.Type.chat);
        photo.setStanzaId("m9photo");
        // The extension names f9photo, the id under which startBackend stored these bytes, along
        // with the file's name, type and length.
        photo.addExtension(new AttachmentExtension(null, "f9photo", "photo.jpg", "image/jpeg", PHOTO.length, true, 0));
        bob.sendStanza(photo);

        ChatMessageStore store = ChatMessageStore.getInstance(app);
        // Comparing the preview's length waits out a file that is still being written, not just
        // its creation.
        ImSession.await(() -> {
            Message2 stored = store.getMessage("m9photo");
            return stored != null && stored.mediaInfo != null && stored.mediaInfo.previewFile != null
                    && stored.mediaInfo.previewFile.length() == PHOTO.length;
        });
        File file = store.getMessage("m9photo").mediaInfo.previewFile;
        assertArrayEquals(PHOTO, Files.readAllBytes(file.toPath()));

        Message minutes = new Message("1001@" + ImSession.DOMAIN, Message.Type.chat);
        minutes.setStanzaId("m9minutes");
        minutes.addExtension(new AttachmentExtension(null, "f9minutes", "minutes.pdf", "application/pdf", MINUTES.length, false, 0));
        bob.sendStanza(minutes);
        // The row can only be drawn once the message is in the store.
        ImSession.await(() -> store.getMessage("m9minutes") != null);
        // An empty serverName and isMUC false open the one-to-one chat with 1002.
        Intent open = new Intent(app, ConversationActivity.class)
                .putExtra("other_id", "1002").putExtra("serverName", "").putExtra("isMUC", false);
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        // shownRow finds the drawn row whose file-name view reads minutes.pdf; the first tap on
        // its parent layout starts the download.
        ChatPaths.shownRow(chat, R.id.tvFileName, "minutes.pdf").findViewById(R.id.llParentMessage).performClick();
        // The wait ends when the store records a local file for the message, which the download
        // sets.
        ImSession.await(() -> store.getMessage("m9minutes").mediaInfo.localFile != null);
        assertArrayEquals(MINUTES, Files.readAllBytes(store.getMessage("m9minutes").mediaInfo.localFile.toPath()));
        // The row is looked up again after the download, and this second tap opens the file
        // instead of fetching it.
        ChatPaths.shownRow(chat, R.id.tvFileName, "minutes.pdf").findViewById(R.id.llParentMessage).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void rejectedTokenOnDownloadSignsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        bob = ImSession.peer("1002");
        // The tokens are expired after sign-in but before the photo is sent, so the download
        // request is the one rejected.
        backend.expireTokens("1001");
        Message photo = new Message("1001@" + ImSession.DOMAIN, Message.Type.chat);
        photo.setStanzaId("m9photo");
        photo.addExtension(new AttachmentExtension(null, "f9photo", "photo.jpg", "image/jpeg", PHOTO.length, true, 0));
        bob.sendStanza(photo);

        // The rejection is expected to end the session by starting LoginActivity from the main
        // screen.
        assertNotNull("LoginActivity was not started", LoginFlow.awaitStarted(session.main, LoginActivity.class));
    }
}
