/*
 * Three tests of sending a photo from the chat window with 1002. takenPhoto writes a small JPEG
 * into an album and registers it with a test media store, chatWithBob builds the chat window, and
 * openImageChooser goes through the attachment menu and returns the chooser intent the window
 * started for a result. The first test drives the chooser and the preview, then checks the stanza
 * that arrives at a raw peer connection and the bytes the backend stored. The other two skip the
 * chooser and give the chat window a hand-made result intent carrying "images" and "captions"
 * lists. stop() disconnects the peer first, then the session, then the backend, and skips
 * whichever a test did not create.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import com.welsanor.imagechooser.activity.ImageChooserActivity;
import com.welsanor.imagechooser.activity.PreviewImageActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.inteam.stubs.server.BackendState;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import unnamed.AttachmentExtension;
import unnamed.ImagePreviewFragment;

/**
 * A photo picked in the chat window's image chooser (album, picture, preview with caption) is
 * uploaded to the backend and reaches the other person as an attachment with the caption.
 */
@RunWith(RobolectricTestRunner.class)
public class SendAttachmentTest {
    /**
     * Namespace under which the attachment extension is both filtered for and read back.
     */
    private static final String NS = "http://www.welsanor.com/im";
    private Backend backend;
    private ImSession session;
    /**
     * Plain XMPP connection signed in as 1002, standing in for the other person's phone; only the
     * first test creates it.
     */
    private XMPPTCPConnection bob;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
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
    public void chosenPhotoWithCaptionReachesBob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        bob = ImSession.peer("1002");
        // Copy-on-write, because Smack's listener thread adds to the list while the test thread
        // reads it.
        List<Message> received = new CopyOnWriteArrayList<>();
        // Collects only messages that carry an "attachment" extension in NS, so other traffic does
        // not count as received.
        bob.addAsyncStanzaListener(stanza -> received.add((Message) stanza), new StanzaExtensionFilter("attachment", NS));
        File photo = takenPhoto(app, "Camera", "beach.jpg");

        ConversationActivity chat = chatWithBob(app);
        Intent choose = openImageChooser(chat);
        ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class, choose).setup().get();
        // The first tap opens the first album (the "Camera" one created above); idling loads its
        // pictures into the same grid, and the second tap picks the first picture, which starts
        // the preview for a result.
        tapFirst(chooser.findViewById(R.id.gvFiles));
        shadowOf(Looper.getMainLooper()).idle();
        tapFirst(chooser.findViewById(R.id.gvFiles));
        Intent previewIntent = shadowOf(chooser).getNextStartedActivityForResult().intent;
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, previewIntent).setup().get();
        // The caption is set on every image preview page; one photo was picked, so this fills the
        // single caption.
        for (Fragment page : preview.getSupportFragmentManager().getFragments()) {
            if (page instanceof ImagePreviewFragment) {
                ((ImagePreviewFragment) page).getCaptionField().setText("At the beach");
            }
        }
        preview.findViewById(R.id.btnOk).performClick();
        // Robolectric does not pass results between activities, so each result is handed back by
        // hand: the preview's result goes to the chooser, and then the chooser's result goes to
        // the chat window.
        shadowOf(chooser).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        shadowOf(chat).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // The upload and the send complete off the test thread, so the test waits until the peer
        // has received a message.
        ImSession.await(() -> !received.isEmpty());
        Message message = received.get(0);
        // The extension carries the file name and the id under which the backend stored the
        // upload.
        AttachmentExtension attachment = message.getExtension("attachment", NS);
        assertEquals("At the beach", message.getBody());
        assertEquals("beach.jpg", attachment.fileName);
        BackendState.Attachment uploaded;
        // The attachments map is read while holding the state object's lock, looked up by the file
        // id from the message.
        synchronized (backend.state()) {
            uploaded = backend.state().attachments.get(attachment.fileId);
        }
        // The upload must match the photo on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), uploaded.data);
    }

    @Test
    public void rejectedTokenOnUploadSignsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        File photo = takenPhoto(app, "Camera", "beach.jpg");
        ConversationActivity chat = chatWithBob(app);
        Intent choose = openImageChooser(chat);
        // Tokens expire only after the chat is open, so the upload request is the first call to
        // meet the rejected token.
        backend.expireTokens("1001");
        // Stands in for the chooser's result: one image path with an empty caption at the same
        // position.
        shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("images", new ArrayList<>(List.of(photo.getPath())))
                .putStringArrayListExtra("captions", new ArrayList<>(List.of(""))));

        // Success is the login screen being started from the signed-in main activity.
        assertNotNull("LoginActivity was not started", LoginFlow.awaitStarted(session.main, LoginActivity.class));
    }

    @Test
    public void photoSentBeforeImConnectsIsShownFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only a LoginFlow sign-in follows, with no ImSession, so this test starts no messaging
        // session before the photo is sent.
        ImSession.clearSingletons();
        LoginFlow.signIn(app, "1001");
        File photo = takenPhoto(app, "Camera", "beach.jpg");
        ConversationActivity chat = chatWithBob(app);
        shadowOf(chat).receiveResult(openImageChooser(chat), Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("images", new ArrayList<>(List.of(photo.getPath())))
                .putStringArrayListExtra("captions", new ArrayList<>(List.of("At the beach"))));

        // Any toast is taken as the sign that the send attempt is over.
        ImSession.await(() -> ShadowToast.getLatestToast() != null);
        // The row showing the caption must show its failed-status icon.
        View failed = ChatPaths.shownRow(chat, R.id.tvBody, "At the beach").findViewById(R.id.ivFailedStatus);
        assertTrue("the unsent photo is not shown failed", failed.isShown());
    }

    private static ConversationActivity chatWithBob(Application app) {
        // The extras the chat window is opened with: the other user's id, an empty server name and
        // isMUC set to false.
        Intent open = new Intent(app, ConversationActivity.class)
                .putExtra("other_id", "1002").putExtra("serverName", "").putExtra("isMUC", false);
        return Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
    }

    /** Attachment, then the image entry: the chooser the chat window starts for a result. */
    private static Intent openImageChooser(ConversationActivity chat) {
        chat.findViewById(R.id.flAttachment).performClick();
        // Picks the second entry of the dialog that the attachment button opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return shadowOf(chat).getNextStartedActivityForResult().intent;
    }

    /** A JPEG in an album of the phone's storage, known to its media store; storage access granted. */
    private static File takenPhoto(Application app, String album, String name) throws Exception {
        // Photos go under DCIM/<album> on external storage, for example DCIM/Camera/beach.jpg.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album);
        dir.mkdirs();
        File photo = new File(dir, name);
        // A real 16 by 12 JPEG file, so the picked file is an actual image, not empty bytes.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Installs the test provider under the MediaStore authority, so media queries reach it.
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        ContentValues row = new ContentValues();
        // The bucket id is the album name's hash, so every photo in an album gets the same bucket;
        // the row's DATA holds the file path.
        row.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        row.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        row.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // Both storage permissions are granted up front, so no permission request gets in the way.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return photo;
    }

    private static void tapFirst(GridView grid) {
        // performItemClick needs a view, so one is built from the adapter for position 0, with
        // item id 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
    }
}
