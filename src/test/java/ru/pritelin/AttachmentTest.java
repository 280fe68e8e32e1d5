/*
 * Drives the attachment flow of buyer chat 5001 against the fake server. Two tests open the chat,
 * tap the add button and a popup item, and answer the GET_CONTENT picker with a file written to
 * the app's cache. They then check the server's newest message and the bytes it stored.
 * answerPicker returns only once the server's newest message names the file, so the checks after
 * it can read lastOnServer directly. The third test taps an image row that the server already
 * holds and checks the preview fragment it opens.
 */
package ru.pritelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import ru.pritelin.ui.activities.Main;

/** Attachments in a buyer chat, opened by tapping its row in the chat list. */
public class AttachmentTest extends AppTestBase {
    /**
     * Granted before the chat opens in the file test, so no permission prompt comes between the
     * popup item and the picker.
     */
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Bytes used both as the upload and as the value compared with the server's stored copy. The
     * tests expect the drawn picture to have an intrinsic width of 8.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGM4oaGBFTEMLQkAgl1GAWqNFmsAAAAASUVORK5CYII=");

    /** The system picker that the chat opened answers with the file; the upload finishes. */
    private void answerPicker(Main main, String type, File file) {
        // This is the next activity started for a result. It is null, and the next line throws, if
        // the chat started no picker.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(type, picker.intent.getType());
        // Delivers RESULT_OK with a file URI, as if the user had picked the file, and this starts
        // the upload.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Only the ending is matched: for "photo.png" any stored name ending in "_photo.png"
        // counts, whatever comes before the underscore.
        waitFor(() -> String.valueOf(lastOnServer().get("fileName")).endsWith("_" + file.getName()));
    }

    private File write(String name, byte[] bytes) throws Exception {
        // The file goes in the cache dir so the file URI handed to the app points at a local file
        // it can read.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private Map<String, Object> lastOnServer() {
        List<Map<String, Object>> messages = server.chatMessages("buyer", 5001);
        // The newest message is the last in the list. This throws if the chat has no messages.
        return messages.get(messages.size() - 1);
    }

    /** The image view of the newest picture row, once its picture is loaded. */
    private ImageView lastImage(Main main) {
        // A one-element array lets the lambda store the view, because locals captured by a lambda
        // must be effectively final.
        ImageView[] found = new ImageView[1];
        waitFor(() -> {
            ListView list = messageList(main);
            // Reset on every poll so that a row no longer among the children is not kept from an
            // earlier round.
            found[0] = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView image = list.getChildAt(i).findViewById(R.id.image);
                // Later children overwrite earlier ones, so the lowest picture row on screen wins.
                if (image != null) found[0] = image;
            }
            // Also waits for the drawable, because the row can appear before its picture is
            // loaded.
            return found[0] != null && found[0].getDrawable() != null;
        });
        return found[0];
    }

    @Test
    public void pickedImageIsUploadedAndShownAfterTheStoragePermission() throws Exception {
        Main main = openChat(1, "buyer@example.net");
        main.findViewById(R.id.btnAdd).performClick();
        tapPopupItem("Image");
        // The image item needs storage permission. The picker that answerPicker expects starts
        // only after it is granted.
        grantStoragePermission(main);

        answerPicker(main, "image/*", write("photo.png", PNG));

        Map<String, Object> uploaded = lastOnServer();
        assertEquals(true, uploaded.get("isAuthor"));
        assertTrue(uploaded.get("fileName").toString().endsWith("_photo.png"));
        assertArrayEquals(PNG, server.file(uploaded.get("fileName").toString()));
        assertEquals(8, lastImage(main).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void pickedFileIsUploadedAndCanBeSaved() throws Exception {
        // Granted up front, so the File item goes straight to the picker.
        shadowOf(app).grantPermissions(STORAGE);
        Main main = openChat(1, "buyer@example.net");
        byte[] terms = "Terms of sale".getBytes("UTF-8");
        main.findViewById(R.id.btnAdd).performClick();
        tapPopupItem("File");
        answerPicker(main, "*/*", write("terms.txt", terms));
        String name = lastOnServer().get("fileName").toString();
        assertArrayEquals(terms, server.file(name));

        // Lets the list show the new file row before it is tapped.
        settle();
        tapRow(messageList(main), "terms.txt");
        tapPopupItem("Save");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The expected path uses the server-side name, with its prefix, not the local "terms.txt".
        File saved = new File(app.getStorageDir(), name);
        assertEquals("File saved: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(terms, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void previewOpensForAServerImage() {
        Main main = openChat(1, "buyer@example.net");
        // The row showing "09:20" holds an image from the server. Tapping it should add a fragment
        // tagged "ImagePreview".
        tapRow(messageList(main), "09:20");
        settle();
        androidx.fragment.app.Fragment preview = main.getSupportFragmentManager().findFragmentByTag("ImagePreview");
        assertNotNull(preview);
        // The cast holds only if the preview fragment's root view is the ImageView itself.
        ImageView image = (ImageView) preview.getView();
        waitFor(() -> image.getDrawable() != null);
        assertEquals(8, image.getDrawable().getIntrinsicWidth());
    }
}
