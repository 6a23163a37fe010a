/*
 * Native bridge that MainActivity exposes to its page as the Android object. It reads book info
 * from bundled assets, deletes extracted books, and downloads a book archive through the system
 * DownloadManager. A completed download is unzipped into books2 under the private html5 directory
 * and the archive is deleted. A JavaScript callback named by the page then receives the book name
 * and a success flag. Only one completion receiver is registered at a time, held in
 * mDownloadCompleteHandler, and close must be called when the activity leaves to unregister it.
 * downloadBook casts the stored Context to MainActivity, so the interface must be built with that
 * activity.
 */
package net.pellerel.classic_library;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class can be used to access Android native api in javascript.
 */
public class WebAppInterface {
    Context mContext;
    WebView mWebView;
    BroadcastReceiver mDownloadCompleteHandler = null;
    /**
     * Static, so it is shared by every instance. Each completed file path is compared with it
     * before extraction, and it is then set to that path.
     */
    private static String mLastDownloadedFilename = "";

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c, WebView w) {
        mContext               = c;
        mWebView               = w;
    }

    @JavascriptInterface
    public String getBookInfo(String bookName) {
        AssetManager assetManager   = this.mContext.getAssets();
        InputStream in              = null;
        String content              = "";
        // For example, bookName "x" reads assets/books_info/x.js.
        String filename = "books_info/" + bookName + ".js";
        try {
            in = assetManager.open(filename);
            byte[] buf = new byte[10240];
            int len;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((len = in.read(buf)) != -1) {
                bytes.write(buf, 0, len);
            }
            // Decodes with the platform default charset. content is set only after the full read,
            // so any IOException leaves the empty string as the result.
            content = bytes.toString();
        } catch (IOException e) {
            Log.e("STUDENT", "Failed to copy asset file: " + filename, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return content;
    }

    public void deleteRecursive(File fileOrDirectory) {
        // Children are deleted before their directory, since File.delete does not remove a
        // non-empty directory.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    @JavascriptInterface
    public void deleteBook(String bookName) {
        Log.d("STUDENT", "删除" + bookName);
        File HTML5_DIR  = this.mContext.getDir("html5", Context.MODE_PRIVATE); //目录位置:/data/data/app/...
        File TXT_DIR    = new File(HTML5_DIR, "books2");
        // Removes html5/books2/<bookName>, the directory tree that completed downloads are
        // extracted into.
        deleteRecursive(new File(TXT_DIR, bookName));
    }

    /**
     * 注销下载广播
     */
    public void close() {
        if (mDownloadCompleteHandler != null) {
          this.mContext.unregisterReceiver(mDownloadCompleteHandler);
        }
    }

    @JavascriptInterface
    public boolean downloadBook(final String bookName, final String downloadUrl, final String callback) {
        MainActivity act = (MainActivity) this.mContext;
        // Without both permissions, this starts a new permission request and returns false at
        // once; the page has to call again after the user answers.
        if (!act.mGotSdcardPermission || !act.mGotInternetPermission) {
            act.getPermissions();
            return false;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setAllowedOverRoaming(false);
        // 通知栏标题
        request.setTitle("正在下载《" + bookName + "》");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // The archive is saved as classic_library in the public Downloads directory.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "classic_library");
        final DownloadManager manager = (DownloadManager) this.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // 如果存在旧的广播，先注销
        if (mDownloadCompleteHandler != null) {
            // Only the newest receiver stays registered, so the completion of an earlier download
            // that is still running is no longer handled.
            this.mContext.unregisterReceiver(mDownloadCompleteHandler);
        }
        // A one-element array lets the anonymous receiver read the id assigned after it is
        // created. Until enqueue returns, it holds -1.
        final long[] downloadId = {-1};  // 本次请求的下载id
        // 注册广播
        mDownloadCompleteHandler = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("STUDENT", "下载完毕");
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)
                        && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId[0]) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    Bundle extras = intent.getExtras();
                    query.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID)); // 通过下载的id查找
                    Log.i("STUDENT", "download id:" + extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
                    Cursor cursor= manager.query(query);
                    if(cursor.moveToFirst()) {
                        String saveFile = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // A null local URI ends handling without calling back to the page.
                        if (saveFile == null) {
                            cursor.close();
                            return;
                        }
                        File file = new File(Uri.parse(saveFile).getPath());
                        saveFile = file.getAbsolutePath();
                        Log.i("STUDENT", "文件位置: " + saveFile);
                        if (saveFile != mLastDownloadedFilename) {
                            mLastDownloadedFilename = saveFile;
                            File HTML5_DIR = mContext.getDir("html5", Context.MODE_PRIVATE); //目录位置:/data/data/app/...
                            File TXT_DIR = new File(HTML5_DIR, "books2");
                            // 如果书籍目录不存在，新建目录
                            TXT_DIR.mkdir();
                            boolean success = unzip(saveFile, TXT_DIR.getAbsolutePath());
                            // 删除zip文件
                            File downloaded = new File(saveFile);
                            downloaded.delete();
                            if (success) {
                                // For example, callback "onDone" and book "x" run
                                // javascript:onDone('x', true); the name is inserted between
                                // single quotes exactly as given.
                                mWebView.loadUrl("javascript:" + callback + "('" + bookName + "', true);");
                            } else {
                                mWebView.loadUrl("javascript:" + callback + "('" + bookName + "', false);");
                            }
                        }
                    } else {
                        Log.d("STUDENT", "empty cursor :(");
                    }
                    cursor.close();
                }
            }
        };
        // Registered before enqueue, so the completion broadcast cannot arrive before a receiver
        // exists.
        this.mContext.registerReceiver(mDownloadCompleteHandler, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        try {
            // 将下载请求加入下载队列
            downloadId[0] = manager.enqueue(request);
        } catch (Exception e) {
            Log.d("STUDENT", "下载失败：" + downloadUrl);
            e.printStackTrace();
            // If enqueue fails, the receiver stays registered and the page gets false.
            return false;
        }
        Log.d("STUDENT", "开始下载：" + downloadUrl + "到" + Environment.DIRECTORY_DOWNLOADS);
        return true;
    }

    /**
     * 解压文件
     * @param path ZIP文件路径
     * @param destination 解压目标目录
     */
    private boolean unzip(String path, String destination) {
        Log.d("STUDENT", "解压到：" + destination);
        FileInputStream input;
        try {
            input = new FileInputStream(path);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(input));
            ZipEntry zipEntry;
            String szName = "";
            byte[] buffer = new byte[1024];
            // Entries are extracted in stream order. The first IOException, including a rejected
            // entry path, aborts the loop and unzip returns false, leaving already-written files
            // in place.
            while((zipEntry = zipInputStream.getNextEntry()) != null){
                szName = zipEntry.getName();
                File entryFile = resolveEntry(destination, szName);
                if(zipEntry.isDirectory()) {
                    entryFile.mkdirs();//需要创建文件夹，不然会出现FileNotFoundException
                } else {
                    // Parent directories are created because an archive may list a file before its
                    // directory entry, or with no directory entry at all.
                    entryFile.getParentFile().mkdirs();
                    FileOutputStream fileOutputStream = new FileOutputStream(entryFile);
                    int len;
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                    }
                    fileOutputStream.close();
                    zipInputStream.closeEntry();
                }
            }
            zipInputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 取得ZIP条目在解压目录中的位置，条目不能位于解压目录之外
     */
    private static File resolveEntry(String destination, String name) throws IOException {
        // Both paths are canonicalized so that ".." parts and links are resolved before comparing.
        File base = new File(destination).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        // The separator is appended so a sibling such as books2x is not taken as lying inside
        // books2. For example, entry "../a" under html5/books2 resolves to html5/a and is
        // rejected.
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside destination: " + name);
        }
        return target;
    }

    @JavascriptInterface
    public String getApplicationId() {
        // Lets the page read the same application ID that MainActivity checks for "_pay".
        return BuildConfig.APPLICATION_ID;
    }
}
