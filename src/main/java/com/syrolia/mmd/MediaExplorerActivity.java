/*
 * Shows the image URLs passed in by MainActivity as a checkable grid and saves the checked ones to
 * an mmd folder under the public Pictures directory. The adapter reports each check change through
 * onItemCheckedChanged, which re-runs updateButtons to enable or dim the download and uncheck-all
 * buttons. A download either saves at once or, when 30 seconds have passed since the last ad,
 * first loads an interstitial. In that case saving happens when the ad fails to load or is closed.
 * saveSelected writes data URLs directly as PNG files, queues other URLs with DownloadManager,
 * then closes the activity.
 */
package com.syrolia.mmd;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import app.media.list.MediaAdapter;
import app.media.list.MediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MediaExplorerActivity extends Activity implements MediaAdapter.ItemCheckListener, View.OnClickListener {

    public View checkAllButton;
    public View uncheckAllButton;
    public View downloadButton;

    /**
     * The adapter shares this list. Checked flags set by the adapter or by the bulk buttons are
     * read by updateButtons and saveSelected.
     */
    public ArrayList<MediaItem> items;
    public MediaAdapter adapter;
    public InterstitialAd interstitialAd;

    @Override
    public void onItemCheckedChanged(MediaItem item, boolean checked) {
        updateButtons();
    }

    /**
     * The download and uncheck-all buttons are enabled only while at least one item is checked.
     * When disabled, they are dimmed to 30% and lose their listener, so taps do nothing.
     */
    public final void updateButtons() {
        boolean atLeastOneChecked = false;
        for (MediaItem item : items) {
            if (item.checked) {
                atLeastOneChecked = true;
                break;
            }
        }

        if (atLeastOneChecked) {
            downloadButton.setAlpha(1f);
            downloadButton.setOnClickListener(this);

            uncheckAllButton.setAlpha(1f);
            uncheckAllButton.setOnClickListener(this);
        } else {
            downloadButton.setAlpha(0.3f);
            downloadButton.setOnClickListener(null);

            uncheckAllButton.setAlpha(0.3f);
            uncheckAllButton.setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_check_all:
                for (MediaItem item : items) {
                    item.checked = true;
                }
                break;
            case R.id.btn_uncheck_all:
                for (MediaItem item : items) {
                    item.checked = false;
                }
                break;
            case R.id.btn_download:
                long now = System.currentTimeMillis();
                // The ad path is taken only when more than 30000 ms have passed since the last
                // recorded ad. For example, a second download 10 s after the first saves at once,
                // while one 31 s after shows an ad again.
                if ((now - MainActivity.lastDownloadTime) > 30000) {
                    MainActivity.lastDownloadTime = now;
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                    // Saving waits for the ad: it runs after the ad closes, or right away if the
                    // ad fails to load.
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            triggerSave(MediaExplorerActivity.this);
                        }

                        @Override
                        public void onAdLoaded() {
                            interstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {
                            triggerSave(MediaExplorerActivity.this);
                        }
                    });
                    // Returning here skips the button refresh below, because saveSelected finishes
                    // the activity.
                    return;
                }
                saveSelected();
                return;
            default:
                return;
        }
        // Only the bulk check buttons reach this point. The grid is redrawn so the checkboxes
        // reflect the new flags.
        updateButtons();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the list extra there is nothing to show, so the activity closes before touching
        // any views.
        if (!getIntent().hasExtra("objects")) {
            finish();
            return;
        }

        items = (ArrayList<MediaItem>) getIntent().getSerializableExtra("objects");
        setContentView(R.layout.activity_media_explorer);
        checkAllButton = findViewById(R.id.btn_check_all);
        uncheckAllButton = findViewById(R.id.btn_uncheck_all);
        downloadButton = findViewById(R.id.btn_download);

        // Check-all is always active, while the other two buttons get their listener from
        // updateButtons.
        checkAllButton.setOnClickListener(this);

        updateButtons();

        RecyclerView recyclerView = findViewById(R.id.recycler);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int thumbWidthDp = 128;
        // The column count is the screen width divided by the pixel width of 128 dp. For example,
        // at 420 dpi, 128 dp is 420/160*128 = 336 px, so a 1080 px screen gives 3 columns.
        int columns = (int) (displayMetrics.widthPixels / (displayMetrics.densityDpi / 160f * thumbWidthDp));

        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        adapter = new MediaAdapter(items, this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

    }

    /**
     * Saves and unchecks every checked item. The count also includes items whose save threw, since
     * those errors are only logged. Remote downloads are only queued, not finished, when the toast
     * appears.
     */
    public final void saveSelected() {
        int saved = 0;
        for (MediaItem item : items) {
            if (!item.checked) {
                continue;
            }

            saved++;
            item.checked = false;
            try {
                saveImage(item.url, item.fileName);
            } catch (Exception e) {
                Log.e("err", e.toString());
            }
        }

        Toast.makeText(this, getString(R.string.image_saved, saved), Toast.LENGTH_SHORT).show();

        finish();
    }

    public final void saveImage(String url, String fileName) {
        // The target folder is Pictures/mmd, created on first use.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "mmd");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }
        String nameWithoutExt;
        try {
            // Strips the last extension: photo.jpg becomes photo and is saved as photo.png. A name
            // with no dot makes substring throw, and the current time in milliseconds is used as
            // the name instead.
            nameWithoutExt = fileName.substring(0, fileName.lastIndexOf("."));
        } catch (Exception e) {
            nameWithoutExt = String.valueOf(System.currentTimeMillis());
        }
        String pngName = nameWithoutExt + ".png";
        File file = new File(mediaStorageDir, pngName);
        try {
            String basePath = mediaStorageDir.getCanonicalPath() + File.separator;
            // Rejects names that resolve outside the folder. For example, ../x.jpg becomes
            // ../x.png, which lands in the parent directory. The exception reaches saveSelected,
            // which logs it.
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        if (url.startsWith("data:image")) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // For data URLs, the payload after the first comma is Base64-decoded into a Bitmap
                // and re-encoded as PNG at quality 100.
                String base64Image = url.substring(url.indexOf(",") + 1);
                byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                decodedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setTitle(pngName);
        request.setDescription(getString(R.string.downloading));
        // The download runs with no notification, stays out of the system downloads list, and
        // writes straight to the file in Pictures/mmd.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        request.setDestinationUri(Uri.parse("file://" + file.getPath()));
        if (downloadManager != null) {
            downloadManager.enqueue(request);
        }
    }

    /**
     * Lets the ad listener start the save through an explicit activity reference.
     */
    public static void triggerSave(MediaExplorerActivity activity) {
        activity.saveSelected();
    }
}
