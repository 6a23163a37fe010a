/*
 * Robolectric tests that drive the main activity through its lifecycle and check what it sets up
 * and how it reacts. The launch, the copied page files, the WebView settings and the "Android"
 * bridge are checked first. Link routing, permission answers, ad timing, auto-bookmark calls and
 * the back key follow. Each test works on one activity that the shared controller creates, starts
 * and resumes, and it reads results back through the Robolectric shadows of the WebView and the
 * application.
 */
package net.pellerel.classic_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each listed name must exist as a non-empty file in the private "html5" directory after
     * launch.
     */
    private static final String[] PAGE_FILES = {"app.css", "app.js", "chdict.js", "index.html", "items.js",
            "info.js", "trad.js", "jquery.min.js", "WebSpeech.js"};

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity
     * that has already been created, started and resumed once.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView webView = activity.findViewById(R.id.webview);

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Each pause().resume() pair adds one resume to the one done by setup(), so times = 2 brings
     * the activity to its third resume.
     */
    private static void resume(ActivityController<MainActivity> started, int times) {
        for (int i = 0; i < times; i++) {
            started.pause().resume();
        }
    }

    @Test
    public void launcherStartsTheLibraryPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent's component names the class to start, and asSubclass throws a
        // ClassCastException if that class is not MainActivity or a subclass of it.
        MainActivity started = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup().get();

        File html5 = started.getDir("html5", Context.MODE_PRIVATE);
        for (String name : PAGE_FILES) {
            assertTrue(name, new File(html5, name).length() > 0);
        }
        assertEquals(1, started.getSharedPreferences("info", Context.MODE_PRIVATE).getInt("version", 0));
        WebView page = started.findViewById(R.id.webview);
        assertEquals("file://" + html5.getAbsolutePath() + "/index.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(page.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(page).getJavascriptInterface("Android") instanceof WebAppInterface);
    }

    @Test
    public void httpLinksOpenInTheBrowserAndLocalOnesStay() {
        // Clearing the queue first means the next assertion sees only the activity that this link
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        String link = "https://example.org/book";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A file URL must return false so the WebView loads it itself, and it must start no
        // activity.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///index.html#lunyu"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void permissionAnswersSetStorageAndInternetApart() {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;
        // The three answers line up with the three requested permissions. Denying the second
        // clears the storage flag but leaves the internet flag set.
        activity.onRequestPermissionsResult(100, asked, new int[]{granted, denied, granted});
        assertFalse(activity.mGotSdcardPermission);
        assertTrue(activity.mGotInternetPermission);
        activity.onRequestPermissionsResult(100, asked, new int[]{granted, granted, granted});
        assertTrue(activity.mGotSdcardPermission);
        assertTrue(activity.mGotInternetPermission);
    }

    @Test
    public void loadedInterstitialShowsOnTheThirdResumeOncePerDay() {
        // Running all tasks includes the interstitial's 3000 ms delayed task, so isLoaded() is
        // true before the resumes.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        resume(controller, 2);
        // A non-zero "lasttime" in the "ads" preferences records that the interstitial was shown
        // on the third resume.
        long shownAt = activity.getSharedPreferences("ads", Context.MODE_PRIVATE).getLong("lasttime", 0);
        assertTrue(shownAt > 0);

        // A fresh activity in the same test shares the stored preferences. Its setup resume plus
        // three more passes a third resume, yet the timestamp must stay as it was.
        ActivityController<MainActivity> sameDay = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        resume(sameDay, 3);
        assertEquals(shownAt, sameDay.get().getSharedPreferences("ads", Context.MODE_PRIVATE).getLong("lasttime", 0));
    }

    @Test
    public void bannerShowsAgainOnTheThirdResumeBeforeTheInterstitialLoads() throws Exception {
        View banner = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner starts visible and must be hidden after more than 20 seconds have passed and
        // the main looper has run its due tasks.
        Thread.sleep(20500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());

        resume(controller, 2);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // A timestamp of 0 shows that no interstitial was shown on these resumes.
        assertEquals(0, activity.getSharedPreferences("ads", Context.MODE_PRIVATE).getLong("lasttime", 0));
    }

    @Test
    public void stopSavesAndRestartRemovesTheAutoBookmark() {
        controller.pause().stop();
        assertEquals("javascript:saveAutoBookmark();", lastUrl());
        controller.restart();
        assertEquals("javascript:removeAutoBookmark();", lastUrl());
    }

    @Test
    public void backKeyGoesBackInThePageThenUnregistersTheDownloadAndFinishes() {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int granted = PackageManager.PERMISSION_GRANTED;
        // Granting all three permissions lets downloadBook return true and register its download
        // receiver.
        activity.onRequestPermissionsResult(100, asked, new int[]{granted, granted, granted});
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        assertTrue(bridge.downloadBook("lunyu", "http://localhost/lunyu.zip", "onBookDownloaded"));
        // Two history entries make canGoBack true, so the first back press only navigates.
        shadowOf(webView).pushEntryToHistory(lastUrl());
        shadowOf(webView).pushEntryToHistory(lastUrl() + "#lunyu");

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With one entry left the page cannot go back, so the second press must unregister the
        // receiver and finish the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertTrue(activity.isFinishing());
    }
}
