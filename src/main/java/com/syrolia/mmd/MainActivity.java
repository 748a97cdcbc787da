/*
 * Hosts an in-app browser that finds the images on the loaded page and hands them to
 * MediaExplorerActivity. Once storage permissions are granted, setupUi builds the WebView, URL
 * bar, buttons, first-run tutorial and banner ad. Each finished page load injects a script that
 * calls back into UrlInterface. UrlInterface then runs an image-collecting script and passes its
 * JSON result to showMediaFromJson, and the detect button runs the same script on demand.
 * showMediaList stores the found list as the tag of the move-next container, and tapping that
 * container starts the explorer with the list as an extra.
 */
package com.syrolia.mmd;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.media.list.MediaItem;
import app.tutorial.overlay.OverlayView;
import app.tutorial.overlay.TutorialDismissListener;
import app.tutorial.overlay.TutorialOverlay;
import app.tutorial.overlay.TutorialTarget;
import app.tutorial.overlay.ViewTarget;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These views stay null until setupUi runs, and setupUi waits for the storage permissions, so
     * anything reached before then must not touch them.
     */
    public WebView webView;
    public EditText urlInput;
    public View moveNextContainer;

    /**
     * Epoch milliseconds of the last download that went through the ad path. MediaExplorerActivity
     * reads and writes it to allow at most one interstitial per 30 seconds. Because it starts at
     * zero, the first download in a process always takes the ad path.
     */
    public static long lastDownloadTime = 0;

    public final WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // After every page load, this calls the bridge registered as urlInterface in setupUi
            // with the page's current address, which starts image detection for the new page.
            view.loadUrl("javascript:window.urlInterface.onUrlChange(window.location.href);");
        }
    };

    public class UrlInterface {

        @JavascriptInterface
        public void onUrlChange(String url) {
            // Bridge calls arrive on a WebView background thread, but the WebView and the EditText
            // may only be used on the UI thread, so the work is posted there.
            runOnUiThread(() -> {
                webView.evaluateJavascript(
                        "function findAllTags() {" +
                                "    var doms = document.getElementsByTagName('img');" +
                                "    var domsSrcs = [];" +
                                "    for (var i = 0; i < doms.length; i++) {" +
                                "        domsSrcs.push(doms[i].src);" +
                                "    }" +
                                "    doms = document.getElementsByTagName('i');" +
                                "    for (var i = 0; i < doms.length; i++) {" +
                                "        var bg = doms[i].style.backgroundImage;" +
                                "        if (bg !== null && bg !== '') {" +
                                "           domsSrcs.push(bg.slice(4, -1).replace(/['\"]/g, \"\"));" +
                                "        }" +
                                "    }" +
                                "    return domsSrcs;" +
                                "}" +
                                "(function() {" +
                                "return findAllTags()" +
                                "})();",
                        MainActivity.this::showMediaFromJson);
                // Mirrors the page's current address in the URL bar, including addresses reached
                // through redirects and links followed inside the page.
                urlInput.setText(url);
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the window first appears, even though the URL bar
        // can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onCreate(savedInstanceState);

        int write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int read = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The UI is built right away only when both permissions are already granted.
        boolean hasPermission = write == PackageManager.PERMISSION_GRANTED && read == PackageManager.PERMISSION_GRANTED;

        if (hasPermission) {
            setupUi();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.write_permissions));
            builder.setMessage(getString(R.string.write_permissions_message));
            // Request code 10001 ties this request to the check in onRequestPermissionsResult.
            DialogInterface.OnClickListener listener = (dialog, which) -> ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 10001);
            builder.setPositiveButton(android.R.string.ok, listener);
            builder.create().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10001) {
            // Only the first result decides whether the UI is built or the activity closes, and
            // that result is for the write permission, since it is listed first in the request.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupUi();
            } else {
                finish();
            }
        }
    }

    /**
     * Builds the whole screen. It is called once permissions are in place, either from onCreate or
     * after the request is granted.
     */
    public final void setupUi() {
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this);

        urlInput = findViewById(R.id.url_input);
        webView = findViewById(R.id.webview);
        moveNextContainer = findViewById(R.id.move_next_container);
        View menuButton = findViewById(R.id.menu);

        // Loads the typed address on the Done action or on a hardware Enter key-down.
        urlInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null
                            && event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String url = v.getText().toString();
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                webView.loadUrl(url);
            }
            // Returning false leaves the event unconsumed, so the default editor handling still
            // runs.
            return false;
        });

        // The page-finished script and evaluateJavascript both need JavaScript. The bridge must be
        // registered before the first load below so that onPageFinished can reach it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(pageClient);
        webView.addJavascriptInterface(new UrlInterface(), "urlInterface");

        webView.loadUrl("http://www.google.com");

        menuButton.setOnClickListener(this);
        View detectButton = findViewById(R.id.btn_refresh_media);
        moveNextContainer.setOnClickListener(this);
        detectButton.setOnClickListener(this);

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        // The tutorial runs only while the preference flag tutorial_cling is unset or false.
        boolean tutorialShown = sharedPreferences.getBoolean("tutorial_cling", false);

        if (!tutorialShown) {
            TutorialOverlay tutorialOverlay = new TutorialOverlay(this);
            TutorialTarget urlTarget = new TutorialTarget(this, null);
            urlTarget.title = getString(R.string.url_input_title);
            urlTarget.summary = getString(R.string.url_input_summary);
            urlTarget.color = getColor(R.color.colorAccent);
            urlTarget.target = new ViewTarget(this, R.id.url_input);
            // Targets are queued in the order they are introduced: URL bar, detect button, then
            // the download container.
            tutorialOverlay.targets.offer(urlTarget);
            TutorialTarget detectTarget = new TutorialTarget(this, null);
            detectTarget.title = getString(R.string.detect_images_title);
            detectTarget.summary = getString(R.string.detect_images_summary);
            detectTarget.target = new ViewTarget(this, R.id.btn_refresh_media);
            detectTarget.color = getColor(R.color.colorAccent);
            tutorialOverlay.targets.offer(detectTarget);
            TutorialTarget downloadTarget = new TutorialTarget(this, null);
            downloadTarget.title = getString(R.string.download);
            downloadTarget.summary = getString(R.string.download_summary);
            downloadTarget.target = new ViewTarget(this, R.id.move_next_container);
            downloadTarget.color = getColor(R.color.colorAccent);
            tutorialOverlay.targets.offer(downloadTarget);
            tutorialOverlay.listener = new TutorialOverlay.TutorialListener() {
            };
            // attach a full-screen overlay to the decor view and show the first target
            if (!tutorialOverlay.started) {
                // Setting started first means this block never attaches a second overlay view to
                // the same TutorialOverlay.
                tutorialOverlay.started = true;
                tutorialOverlay.currentIndex = -1;
                (tutorialOverlay.overlayView = new OverlayView(tutorialOverlay.activity))
                        .setOnClickListener(new TutorialDismissListener(tutorialOverlay));
                FrameLayout overlay = tutorialOverlay.overlayView;
                Window window = tutorialOverlay.activity.getWindow();
                ((ViewGroup) window.getDecorView()).addView(overlay,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                overlay.setVisibility(View.INVISIBLE);
                tutorialOverlay.showNext();
            }
        }

        // The banner ad is requested last, after the browser and tutorial are in place.
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first, once the browser is built.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Dispatches on the tapped view's id. The three views handled here all register this
        // activity as their listener in setupUi.
        switch (id) {
            case R.id.menu:
                // The popup has a single About entry, and choosing it only shows a toast with the
                // entry's title.
                PopupMenu menu = new PopupMenu(this, view);
                menu.getMenu().add(getString(R.string.about));
                menu.setOnMenuItemClickListener(item -> {
                    Toast.makeText(MainActivity.this, "You Clicked : " + item.getTitle(), Toast.LENGTH_SHORT).show();
                    return true;
                });
                menu.show();
                break;
            case R.id.btn_refresh_media:
                // Runs the same image-collecting script as UrlInterface, so the list can be
                // refreshed after the page changes without a new load.
                webView.evaluateJavascript(
                        "function findAllTags() {" +
                                "    var doms = document.getElementsByTagName('img');" +
                                "    var domsSrcs = [];" +
                                "    for (var i = 0; i < doms.length; i++) {" +
                                "        domsSrcs.push(doms[i].src);" +
                                "    }" +
                                "    doms = document.getElementsByTagName('i');" +
                                "    for (var i = 0; i < doms.length; i++) {" +
                                "        var bg = doms[i].style.backgroundImage;" +
                                "        if (bg !== null && bg !== '') {" +
                                "           domsSrcs.push(bg.slice(4, -1).replace(/['\"]/g, \"\"));" +
                                "        }" +
                                "    }" +
                                "    return domsSrcs;" +
                                "}" +
                                "(function() {" +
                                "return findAllTags()" +
                                "})();",
                        this::showMediaFromJson);
                break;
            case R.id.move_next_container:
                // The tag holds the list set by showMediaList and is null when no images were
                // found, in which case a tap does nothing.
                if (view.getTag() != null) {
                    ArrayList<MediaItem> items = (ArrayList<MediaItem>) view.getTag();
                    Intent mediaExplorer = new Intent(this, MediaExplorerActivity.class);
                    // The ArrayList goes in as a Serializable extra under the key objects.
                    // MediaExplorerActivity requires that key and closes without it.
                    mediaExplorer.putExtra("objects", items);
                    startActivity(mediaExplorer);
                }
                break;
        }
    }

    /**
     * Turns the script result into MediaItem entries, skipping empty strings. A result that is not
     * a JSON array, such as null from a failed script, throws JSONException and hides the
     * container through showMediaList(null).
     */
    public void showMediaFromJson(String json) {
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<MediaItem> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String src = array.getString(i);
                if (!src.isEmpty()) {
                    list.add(new MediaItem(src));
                }
            }
            showMediaList(list);
        } catch (JSONException e) {
            showMediaList(null);
        }
    }

    /**
     * A null or empty list clears the tag and hides the container. Otherwise the list becomes the
     * tag and the label shows its size, e.g. 12 for twelve collected URLs.
     */
    public final void showMediaList(ArrayList<MediaItem> list) {
        int length = list != null ? list.size() : 0;
        if (length > 0) {
            moveNextContainer.setTag(list);
            moveNextContainer.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.media_label)).setText(getString(R.string.images_founds, length));
        } else {
            moveNextContainer.setTag(null);
            moveNextContainer.setVisibility(View.GONE);
        }
    }
}
