/*
 * Robolectric tests for MediaExplorerActivity, each started with a list of MediaItem objects in
 * the "objects" extra. They cover the two-column grid and how checking cells turns the download
 * and uncheck buttons on and off. They also cover the download path, which waits on the
 * interstitial ad's callbacks before saving, and how saveImage names its files under Pictures/mmd.
 */
package com.syrolia.mmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.list.MediaItem;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaExplorerActivityTest {

    /**
     * MediaAdapter decodes data URLs while binding, so cells built from this constant get a bitmap
     * without any network fetch.
     */
    private static final String PNG = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEklEQVR4nGP4zwAE/0Ho////AB/uBftt3M6tAAAAAElFTkSuQmCC";

    private static MediaExplorerActivity start(String... urls) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (String url : urls) {
            items.add(new MediaItem(url));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaExplorerActivity.class);
        intent.putExtra("objects", items);
        return Robolectric.buildActivity(MediaExplorerActivity.class, intent).setup().get();
    }

    /**
     * The folder that saved files are expected to land in.
     */
    private static File mmdFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "mmd");
    }

    private static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void pickChecksCellsAndEnablesTheButtons() {
        MediaExplorerActivity explorer = start(PNG, PNG, "http://h/dir/photo.jpg");
        RecyclerView grid = explorer.findViewById(R.id.recycler);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(3, grid.getChildCount());
        ImageView image = grid.getChildAt(0).findViewById(R.id.image);
        // The first cell holds PNG, so its bitmap is already set when setup returns.
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        // An alpha of 0.3 with no click listener is how a button shows as disabled while nothing
        // is checked.
        assertEquals(0.3f, explorer.downloadButton.getAlpha(), 0f);
        assertFalse(explorer.uncheckAllButton.hasOnClickListeners());

        // Clicking a checkbox goes through MediaAdapter's check listener, which updates the item
        // and lets the activity enable the buttons.
        grid.getChildAt(1).findViewById(R.id.check).performClick();
        assertTrue(explorer.items.get(1).checked);
        assertEquals(1f, explorer.downloadButton.getAlpha(), 0f);
        assertTrue(explorer.downloadButton.hasOnClickListeners());
        assertEquals(1f, explorer.uncheckAllButton.getAlpha(), 0f);

        explorer.checkAllButton.performClick();
        // The checkboxes are only expected to show the new state after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3; i++) {
            assertTrue(explorer.items.get(i).checked);
            assertTrue(((CheckBox) grid.getChildAt(i).findViewById(R.id.check)).isChecked());
        }
        explorer.uncheckAllButton.performClick();
        for (MediaItem item : explorer.items) {
            assertFalse(item.checked);
        }
        assertEquals(0.3f, explorer.downloadButton.getAlpha(), 0f);
        assertFalse(explorer.downloadButton.hasOnClickListeners());
    }

    @Test
    public void downloadGoesThroughTheAdThenSavesEveryCheckedItem() {
        // Reset so the first download here is not treated as following an earlier one. The second
        // explorer at the end, started right after, finishes as soon as its button is clicked,
        // without the looper being run.
        MainActivity.lastDownloadTime = 0;
        MediaExplorerActivity explorer = start(PNG, PNG, "http://h/dir/photo.jpg", "http://h/..%2Fescape.jpg");
        explorer.checkAllButton.performClick();
        explorer.downloadButton.performClick();
        // The save waits for the ad's callbacks, which are posted to the main looper, so nothing
        // has finished until idle runs them.
        assertFalse(explorer.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();

        File[] saved = mmdFolder().listFiles();
        // All four items are checked. The two data URLs become files, photo.jpg becomes one
        // DownloadManager request, and the item whose last path segment is "../escape.jpg" yields
        // neither, yet the toast still reports 4.
        assertEquals(2, saved.length);
        for (File file : saved) {
            assertNotNull(BitmapFactory.decodeFile(file.getPath()));
        }
        assertEquals(1, downloads(explorer).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(explorer).getRequest(0));
        // The request keeps the URL's base name but with a .png extension. It goes into the mmd
        // folder and shows no notification.
        assertEquals("photo.png", request.getTitle().toString());
        assertEquals("file://" + new File(mmdFolder(), "photo.png").getPath(), request.getDestination().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
        assertEquals(explorer.getString(R.string.image_saved, 4), ShadowToast.getTextOfLatestToast());
        for (MediaItem item : explorer.items) {
            assertFalse(item.checked);
        }
        assertTrue(explorer.isFinishing());

        MediaExplorerActivity again = start("http://h/other.jpg");
        again.checkAllButton.performClick();
        again.downloadButton.performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void saveImageNamesByTimeWithoutADotAndRefusesEscapes() {
        MediaExplorerActivity explorer = start("http://h/dir/photo.jpg");
        long before = System.currentTimeMillis();
        // A null name is expected to produce "<current millis>.png", so the parsed timestamp must
        // fall between the times read before and after the call.
        explorer.saveImage(PNG, null);
        File[] saved = mmdFolder().listFiles();
        assertEquals(1, saved.length);
        long name = Long.parseLong(saved[0].getName().replace(".png", ""));
        assertTrue(name >= before && name <= System.currentTimeMillis());

        try {
            // A name that would leave the mmd folder must throw IllegalArgumentException and write
            // nothing in the parent folder.
            explorer.saveImage(PNG, "../escape.jpg");
            throw new AssertionError("a name outside the mmd folder was accepted");
        } catch (IllegalArgumentException expected) {
            assertFalse(new File(mmdFolder().getParentFile(), "escape.png").exists());
        }
    }
}
