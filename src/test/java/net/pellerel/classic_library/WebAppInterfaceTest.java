/*
 * Tests for the JavaScript bridge that the activity registers on its WebView under the name
 * "Android". Book info is read from the assets, and a download is refused until permissions are
 * granted. After the download completes, its zip is unpacked into the "books2" folder under the
 * private "html5" directory and the page's callback is run as a javascript: URL. Deleting a book
 * and reporting the application id are checked as well. finishDownload plays the DownloadManager's
 * part, so each test controls when a download completes and what its zip holds.
 */
package net.pellerel.classic_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.findViewById(R.id.webview);
    private final WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    private final File books = new File(activity.getDir("html5", Context.MODE_PRIVATE), "books2");
    private final DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

    /** The host's part: the zip arrives where the request asked for it, then the download broadcast. */
    private File finishDownload(long id, String... entries) throws Exception {
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        cursor.moveToFirst();
        File zip = new File(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
        cursor.close();
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
            }
        }
        // The broadcast carries the download id, and idling the main looper runs the bridge's
        // receiver before the zip is returned for the caller to check.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return zip;
    }

    @Test
    public void bookInfoIsTheAssetTextOrEmpty() throws Exception {
        try (InputStream in = activity.getAssets().open("books_info/lunyu.js")) {
            // The "\A" delimiter makes the Scanner return the whole asset as one token.
            assertEquals(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), bridge.getBookInfo("lunyu"));
        }
        assertEquals("", bridge.getBookInfo("no_such_book"));
    }

    @Test
    public void downloadAsksForPermissionsThenUnzipsTheBookAndCallsBack() throws Exception {
        ShadowActivity.PermissionsRequest atStart = shadowOf(activity).getLastRequestedPermission();
        // Before permissions are granted the call returns false and issues a new permission
        // request instead of a download.
        assertFalse(bridge.downloadBook("lunyu", "http://localhost/lunyu.zip", "done"));
        assertNotSame(atStart, shadowOf(activity).getLastRequestedPermission());

        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(100, atStart.requestedPermissions, new int[]{granted, granted, granted});
        assertTrue(bridge.downloadBook("lunyu", "http://localhost/lunyu.zip", "done"));
        // Requests are numbered from 0 in the order they are made, so ids 0 to 3 match the four
        // downloads below.
        assertEquals("正在下载《lunyu》", shadowOf(shadowOf(manager).getRequest(0)).getTitle());
        // A zip that is no longer there shows it was deleted after unpacking. Directory entries
        // ending in "/" create folders.
        assertFalse(finishDownload(0, "lunyu/", "lunyu/text.js", "lunyu/notes.txt").exists());
        assertEquals("lunyu/text.js", new Scanner(new File(books, "lunyu/text.js")).nextLine());
        assertTrue(new File(books, "lunyu/notes.txt").exists());
        assertEquals("javascript:done('lunyu', true);", shadowOf(webView).getLastLoadedUrl());

        assertTrue(bridge.downloadBook("evil", "http://localhost/evil.zip", "done"));
        // The "../" entry would land outside books2. Nothing may be written there, and the
        // callback must report false.
        assertFalse(finishDownload(1, "evil/", "../evil.txt").exists());
        assertFalse(new File(books.getParentFile(), "evil.txt").exists());
        assertEquals("javascript:done('evil', false);", shadowOf(webView).getLastLoadedUrl());

        // a second download started before the first ends answers only to its own download id
        assertTrue(bridge.downloadBook("daodejing", "http://localhost/daodejing.zip", "done"));
        assertTrue(bridge.downloadBook("lunyu", "http://localhost/lunyu.zip", "done"));
        finishDownload(2, "daodejing/", "daodejing/text.js");
        // Completing id 2 must neither unpack daodejing nor run a callback, so the last URL is
        // still the evil one.
        assertFalse(new File(books, "daodejing").exists());
        assertEquals("javascript:done('evil', false);", shadowOf(webView).getLastLoadedUrl());
        assertFalse(finishDownload(3, "lunyu/", "lunyu/text.js").exists());
        assertEquals("javascript:done('lunyu', true);", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void deleteRemovesOnlyThatBook() throws Exception {
        // A nested file checks that deletion removes the whole folder tree, while the sibling book
        // must remain.
        new File(books, "lunyu/chapters").mkdirs();
        new File(books, "lunyu/chapters/1.js").createNewFile();
        new File(books, "daodejing").mkdirs();
        bridge.deleteBook("lunyu");
        assertFalse(new File(books, "lunyu").exists());
        assertTrue(new File(books, "daodejing").exists());
    }

    @Test
    public void applicationIdIsThePackage() {
        assertEquals(activity.getPackageName(), bridge.getApplicationId());
    }
}
