/*
 * Two tests of sharing a file into the app through ShareToActivity, each started with an
 * ACTION_SEND intent. The first signs in and stores a message from 1002, so the share screen's
 * chat list has a chat to offer. It taps the first chat row and checks that the started chat
 * window gets 1002 and the file's own path. The second does not sign in and uses a content URI
 * from the CameraFiles provider, whose display name contains a folder. It checks that the share
 * copies the stream to a file of the same length, which the started screen then receives. Only the
 * first test creates a session, so the teardown skips stopping one when it is null.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.share.to.ShareToActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ChatMessageStore;
import unnamed.Message2;

/** A file shared from another app goes, through the share screen's chat list, into the chosen chat. */
@RunWith(RobolectricTestRunner.class)
public class ShareToTest {
    private Backend backend;
    /**
     * Set only by the signed-in test; the teardown stops it when it is present.
     */
    private ImSession session;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        if (session != null) {
            session.stop();
        }
        backend.stop();
    }

    @Test
    public void sharedFileIsHandedToTheChosenChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the share screen offers its chat list while the messaging service is connected
        session = new ImSession(app).signIn("1001");
        // A message from 1002 gives the chat list a conversation with 1002 to show.
        ChatMessageStore.getInstance(app).insertMessage(new Message2("m1", false, "1002", "", new Date(), "Hi", true, ""));
        File photo = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Four bytes of content; only the file's path is checked in this test.
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)).setClass(app, ShareToActivity.class);
        ShareToActivity share = Robolectric.buildActivity(ShareToActivity.class, send).setup().get();
        Fragment list = share.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertNotNull("no chat list to share to", list);
        ListView chats = list.getView().findViewById(R.id.chatsList);
        MainLooperWait.await(() -> chats.getAdapter() != null && chats.getAdapter().getCount() > 0);
        // Moves past rows whose item is not an unnamed.ListItem, and stops at the first one that
        // is.
        int row = 0;
        while (!(chats.getAdapter().getItem(row) instanceof unnamed.ListItem)) {
            row++;
        }
        // The row index is passed both as the position and as the item id.
        chats.performItemClick(chats.getAdapter().getView(row, null, chats), row, row);

        Intent chat = shadowOf(share).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1002", chat.getStringExtra("other_id"));
        ArrayList<String> files = chat.getStringArrayListExtra("filesToBeShared");
        // A file URI is handed on as the file's own absolute path, so nothing is copied here.
        assertEquals(photo.getAbsolutePath(), files.get(0));
    }

    @Test
    public void sharedFileNamedWithItsFolderIsCopiedForTheShare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the test provider under "camera.files", so queries for the URI below reach
        // CameraFiles.
        Robolectric.setupContentProvider(CameraFiles.class, "camera.files");
        Uri photo = Uri.parse("content://camera.files/7");
        // The resolver returns these four bytes as the content stream, while the provider answers
        // only the name query.
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G'}));

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, photo).setClass(app, ShareToActivity.class);
        ShareToActivity share = Robolectric.buildActivity(ShareToActivity.class, send).setup().get();

        // signed out, the share goes on to the login screen with the copied file
        ArrayList<String> files = shadowOf(share).getNextStartedActivity().getStringArrayListExtra("filesToBeShared");
        // The started screen's list must hold a copied file path.
        assertNotNull("the shared photo was not copied", files.get(0));
        // The copy has the four bytes of the registered stream.
        assertEquals(4, new File(files.get(0)).length());
    }

    /** Another app's files, each named with the folder it is in, as some file managers report them. */
    public static class CameraFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One DISPLAY_NAME column with a single row, whatever the URI and projection ask for,
            // so every query returns the name that includes the folder.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"Camera/photo.png"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not used by the tests, so insert, delete and update do nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
