/*
 * Robolectric tests that drive MainActivity through its storage-permission prompt, the in-page
 * browser, image detection, the hand-off to MediaExplorerActivity, the menu, back navigation and
 * the first-run tutorial. Most tests call startGranted, which grants both storage permissions
 * before setup so the activity skips the prompt. startAndAnswerDialog grants nothing, so the
 * prompt appears and can be answered. Work the activity posts to the main looper is only seen
 * after idle runs it.
 */
package com.syrolia.mmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.media.list.MediaItem;
import app.tutorial.overlay.OverlayView;
import app.tutorial.overlay.TutorialTarget;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both permissions are requested together; startAndAnswerDialog expects exactly these two in
     * the request.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Because the permissions are granted on the application before the activity is built, webView
     * is already set when the test gets the activity.
     */
    private static MainActivity startGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Scans only the decor view's direct children. Null means the tutorial overlay was never added
     * or has been removed, as TutorialOverlay.showNext does after its last step.
     */
    private static OverlayView overlayOf(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof OverlayView) {
                return (OverlayView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that, without permissions, the prompt shows the expected title and message and no web
     * view exists yet, then accepts it. The request is expected under code 10001 and to cover both
     * storage permissions.
     */
    private MainActivity startAndAnswerDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_permissions),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.write_permissions_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(activity.webView);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(10001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        return activity;
    }

    @Test
    public void permissionDialogGrantBuildsTheBrowser() {
        MainActivity activity = startAndAnswerDialog();
        shadowOf(app).grantPermissions(STORAGE);
        // The test delivers the permission result itself, with the same request code and one grant
        // for each of the two permissions.
        activity.onRequestPermissionsResult(10001, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("http://www.google.com", shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void permissionDenialClosesTheActivity() {
        MainActivity activity = startAndAnswerDialog();
        shadowOf(app).denyPermissions(STORAGE);
        activity.onRequestPermissionsResult(10001, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browseLoadsTypedAddressesAndReportsPageUrl() {
        MainActivity activity = startGranted();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("http://www.google.com", web.getLastLoadedUrl());

        activity.urlInput.setText("example.com");
        activity.urlInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("http://example.com", web.getLastLoadedUrl());
        activity.urlInput.setText("https://example.org/a");
        activity.urlInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("https://example.org/a", web.getLastLoadedUrl());

        // Finishing a page is expected to run JavaScript that hands window.location.href to the
        // interface registered as "urlInterface". Calling that interface must then update the
        // address field, but only once the main looper has run.
        web.getWebViewClient().onPageFinished(activity.webView, "https://example.org/a");
        assertEquals("javascript:window.urlInterface.onUrlChange(window.location.href);", web.getLastLoadedUrl());
        ((MainActivity.UrlInterface) web.getJavascriptInterface("urlInterface")).onUrlChange("https://example.org/b");
        idle();
        assertEquals("https://example.org/b", activity.urlInput.getText().toString());
        assertTrue(web.getLastEvaluatedJavascript().contains("getElementsByTagName('img')"));
    }

    @Test
    public void detectShowsTheCountOfNonEmptySources() {
        MainActivity activity = startGranted();
        activity.findViewById(R.id.btn_refresh_media).performClick();
        ShadowWebView web = shadowOf(activity.webView);
        assertTrue(web.getLastEvaluatedJavascript().contains("findAllTags"));
        // The result has three entries, one of them empty. The label and the stored list both
        // count 2, so the empty string is dropped while the data: URL is kept.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("[\"http://h/a.jpg\",\"\",\"data:image/png;base64,AAAA\"]");

        assertEquals(View.VISIBLE, activity.moveNextContainer.getVisibility());
        assertEquals(activity.getString(R.string.images_founds, 2),
                ((TextView) activity.findViewById(R.id.media_label)).getText().toString());
        assertEquals(2, ((ArrayList<?>) activity.moveNextContainer.getTag()).size());
    }

    @Test
    public void detectHidesAndForgetsTheListOnNothingOrBadJson() {
        MainActivity activity = startGranted();
        // Each round first shows one found image, so the assertions prove that an empty array and
        // a "null" result both reset the container, rather than just leaving its starting state.
        for (String result : new String[]{"[]", "null"}) {
            activity.showMediaFromJson("[\"http://h/a.jpg\"]");
            activity.showMediaFromJson(result);
            assertEquals(View.GONE, activity.moveNextContainer.getVisibility());
            assertNull(activity.moveNextContainer.getTag());
        }
    }

    @Test
    public void containerOpensTheExplorerWithTheFoundItems() {
        MainActivity activity = startGranted();
        activity.showMediaFromJson("[\"http://h/a.jpg\",\"http://h/b.png\"]");
        activity.moveNextContainer.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaExplorerActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<?> items = (ArrayList<?>) started.getSerializableExtra("objects");
        assertEquals("http://h/b.png", ((MediaItem) items.get(1)).url);

        // Started with no "objects" extra, the explorer is expected to finish at once.
        MediaExplorerActivity withoutList = Robolectric.buildActivity(MediaExplorerActivity.class).create().get();
        assertTrue(withoutList.isFinishing());
    }

    @Test
    public void menuAboutShowsAToast() {
        MainActivity activity = startGranted();
        activity.findViewById(R.id.menu).performClick();
        idle();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(1, list.getAdapter().getCount());
        // Position 0 is the only menu entry, and clicking it is expected to show the "About"
        // toast.
        list.performItemClick(null, 0, 0);
        assertEquals("You Clicked : About", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStepsThroughWebHistoryThenCloses() {
        // Here the prompt is cancelled without granting, so there is no browser history to step
        // through and back finishes the activity.
        MainActivity waiting = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        waiting.onBackPressed();
        assertTrue(waiting.isFinishing());

        MainActivity activity = startGranted();
        // While the web view can go back, a back press is spent on one goBack. Only when it cannot
        // does back finish the activity.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tutorialWalksThreeStepsOnceOnly() {
        MainActivity activity = startGranted();
        OverlayView overlay = overlayOf(activity);
        assertNotNull(overlay);
        assertEquals(activity.getString(R.string.url_input_summary), ((TutorialTarget) overlay.getChildAt(0)).summary);
        String[] titles = {activity.getString(R.string.url_input_title),
                activity.getString(R.string.detect_images_title), activity.getString(R.string.download)};
        // Each click on the overlay is expected to advance one step, so the titles must appear in
        // exactly this order.
        for (String title : titles) {
            assertEquals(View.VISIBLE, overlay.getVisibility());
            TutorialTarget step = (TutorialTarget) overlay.getChildAt(0);
            assertEquals(title, step.title);
            overlay.performClick();
        }
        // After the third click the overlay is gone. A fresh activity gets none either, since
        // showNext stored "tutorial_cling" in the activity's preferences after the last step.
        assertNull(overlayOf(activity));
        assertNull(overlayOf(startGranted()));
    }
}
