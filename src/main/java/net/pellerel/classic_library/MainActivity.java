/*
 * Hosts the reader as a local HTML5 page in a WebView and runs ads and permission requests around
 * it. On each create, initApp copies the bundled web assets into the app's private html5
 * directory, and only then is index.html loaded from there, with a WebAppInterface exposed to the
 * page as the JavaScript object Android. Builds whose application ID lacks "_pay" load a banner
 * and an interstitial. In those builds, onResume and hideAdLater share a resume counter, a
 * shrinking banner timeout and a stored last-shown time to decide when ads appear. The permission
 * flags set here are read by WebAppInterface before it starts a download.
 */
package net.pellerel.classic_library;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    private WebView mWebView = null;
    private AdView mAdView = null;
    private Context mContext = null;
    private InterstitialAd mInterstitialAd;
    /**
     * Delay in milliseconds before the banner is hidden. Each hideAdLater call lowers it by 10000,
     * so it goes 20000, 10000, then 0, after which the banner is hidden at once.
     */
    private int mAdTimeout = 20000;
    /**
     * Counts the resumes that passed the once-a-day check in onResume. It lives only as long as
     * this activity instance.
     */
    private int mResumeTimes = 0;
    private WebAppInterface mWebAppInterface = null;   // Web调用本地接口
    /**
     * Both flags stay false until getPermissions or onRequestPermissionsResult sets them, and
     * WebAppInterface.downloadBook refuses to start while either is false.
     */
    public  boolean mGotSdcardPermission = false;      // 是否获取到了存储卡权限
    public  boolean mGotInternetPermission = false;    // 是否获取到了网络访问权限

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化应用
        mContext = getApplicationContext();
        // mContext must be assigned before this call, since initApp reads it. The copy must also
        // finish before index.html is loaded below, or the page would open stale or missing files.
        initApp();
        setContentView(R.layout.activity_main);

        // 加载html5网页
        mWebView = findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();     // 获得webview设置
        webSettings.setJavaScriptEnabled(true);          // 设置可以支持js
        webSettings.setDomStorageEnabled(true);          // 设置可以使用localStorage
        webSettings.setBuiltInZoomControls(true);        // 显示缩放按钮
        webSettings.setDisplayZoomControls(false);       // 隐藏自带的缩放工具条

        mWebAppInterface = new WebAppInterface(this, mWebView);
        // The page reaches this object as window.Android, and only its methods marked
        // @JavascriptInterface are callable from script.
        mWebView.addJavascriptInterface(mWebAppInterface, "Android");

        // 网页中的http链接交给浏览器打开，其它链接仍在当前webview中显示
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL whose text contains "http" anywhere, https included, is handed to an
                // external viewer instead of loading here. Returning false lets the WebView itself
                // load other links, such as local file pages.
                if (url.contains("http")) {
                    // 打开浏览器查看
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // mContext is the application context, not an activity, so starting an
                    // activity from it needs FLAG_ACTIVITY_NEW_TASK.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);
                    return true;
                }
                return false;
            }
        });

        // 支持JS的alert功能
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Sets the target url to be loaded in webview
        String url = "file://" + mContext.getDir("html5", Context.MODE_PRIVATE).getAbsolutePath() + "/index.html";
        // Loads the copy that initApp wrote into the private html5 directory, not the asset
        // itself.
        mWebView.loadUrl(url);

        // 显示广告
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        // 判断是否是付费版本，付费版本不显示广告
        if (!BuildConfig.APPLICATION_ID.contains("_pay")) {
            // The ad views are set up only here, so in a "_pay" build mAdView and mInterstitialAd
            // stay null and onResume skips all ad logic.
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // This first call schedules the banner to hide after 20 seconds.
            hideAdLater();

            // 插页广告
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest interstitialAdRequest = new AdRequest.Builder().build();
            // Loading runs asynchronously, and onResume shows the interstitial only once isLoaded
            // reports true.
            mInterstitialAd.loadAd(interstitialAdRequest);
        }

        // 获取权限
        getPermissions();
    }

    private void initApp() {
        try {
            // If the package lookup fails, both the whole copy and the version save are skipped.
            int newVerCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            SharedPreferences share = getSharedPreferences("info", Context.MODE_PRIVATE);
            share.getInt("version", 0);
            File HTML5_DIR = mContext.getDir("html5", Context.MODE_PRIVATE); // 目录位置:/data/data/app/...
            // 从assets目录下拷贝文件
            AssetManager assetManager = getAssets();
            // These nine files are copied on every start, overwriting earlier copies. A file that
            // fails is logged and skipped, and the loop goes on with the next one.
            String files[] = new String[]{"app.css","app.js","chdict.js","index.html","items.js","info.js","trad.js","jquery.min.js","WebSpeech.js"};
            for (String filename : files) {
                InputStream in      = null;
                OutputStream out    = null;
                try {
                    in = assetManager.open(filename);
                    File outFile = new File(HTML5_DIR, filename);
                    out = new FileOutputStream(outFile);
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                } finally {
                    // Each stream is closed in its own try, so a failure closing one still lets
                    // the other close.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            // 保存当前版本号
            SharedPreferences.Editor sharedEdit = share.edit();
            // 提交
            try {
                sharedEdit.putInt("version", newVerCode);
                // commit writes the version synchronously, so it is stored before initApp returns.
                sharedEdit.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("STUDENT", "finished copy assets files");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both are null in "_pay" builds, so no ad logic runs there.
        if (mInterstitialAd == null || mAdView == null) {
            return;
        }
        // 每天只显示插页广告一次
        Long now = Calendar.getInstance().getTime().getTime();
        SharedPreferences share = getSharedPreferences("ads", Context.MODE_PRIVATE);
        Long lastTime = share.getLong("lasttime", 0);
        // 86400*1000 is 86,400,000 ms, one day, and it fits in an int. While an interstitial was
        // shown less than a day ago and no resume has been counted yet, this returns without
        // counting, so the counter stays at 0.
        if (lastTime > 0 && now - lastTime < 86400*1000 && mResumeTimes == 0) {
            return;
        }

        // 在用户每恢复3次时，显示广告
        mResumeTimes ++;
        // Only every third counted resume goes on: counts 1 and 2 return, 3 continues, then 6, 9
        // and so on. The first onResume right after onCreate already counts as 1.
        if (mResumeTimes % 3 != 0) {
            return;
        }
        // 刚启动时不显示插页广告，要等广告加载完毕后才显示。
        if (mInterstitialAd.isLoaded()) {
            // Rechecked here because a counter above zero skips the earlier test. For example,
            // after a show on count 3, count 6 within the same day ends here.
            if (lastTime > 0 && now - lastTime < 86400*1000) {
                return;
            }
            mInterstitialAd.show();
            // 存入应用的配置参数
            SharedPreferences.Editor sharedEdit = share.edit();
            // Stores the show time that both one-day checks above compare against.
            sharedEdit.putLong("lasttime", now);
            sharedEdit.commit();
        }
        else {
            // With no interstitial ready, the banner is shown again, and each hideAdLater call
            // hides it sooner.
            mAdView.setVisibility(View.VISIBLE);
            hideAdLater();
        }
    }

    /**
     * 保存自动书签
     */
    @Override
    public void onStop() {
        // Asks the page to run its saveAutoBookmark function while the activity stops; onRestart
        // undoes this with removeAutoBookmark.
        mWebView.loadUrl("javascript:saveAutoBookmark();");
        Log.d("STUDENT", "onStop");
        super.onStop();
    }

    @Override
    public void onRestart() {
        mWebView.loadUrl("javascript:removeAutoBookmark();");
        Log.d("STUDENT", "onRestart");
        super.onRestart();
    }

    /**
     * 监听返回键被按下的事件
     */
    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. Only when no history is left is the download
        // receiver unregistered and the activity finished.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            mWebAppInterface.close();  // 取消下载广播
            super.onBackPressed();
        }
    }

    protected void hideAdLater() {
        // At 0 or below, the banner is hidden at once and the timeout is no longer lowered.
        if (mAdTimeout <= 0) {
            mAdView.setVisibility(View.GONE);
            return;
        }
        // The Handler is bound to the calling thread's looper, here the main thread. The Timer
        // runs its task on its own background thread, but views must be changed on the UI thread,
        // so the task posts the change through this Handler.
        final Handler handler = new Handler();
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            mAdView.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // Trace: the call from onCreate hides the banner after 20000 ms and leaves 10000; the next
        // call hides it after 10000 ms and leaves 0; any later call hides it immediately.
        timer.schedule(task, mAdTimeout);
        // 下次再调用该函数时，将提前隐藏广告
        mAdTimeout -= 10000;
    }

    /**
     * 获取关键权限
     */
    public void getPermissions() {
        // Runtime requests exist from API 23 (M). Below that, permissions are granted at install,
        // so both flags are set directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!mGotSdcardPermission || !mGotInternetPermission) {
                // The result arrives later in onRequestPermissionsResult under request code 100,
                // and the flags stay unchanged until then.
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET
                }, 100);
            }
        } else {
            mGotInternetPermission = true;
            mGotSdcardPermission   = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults.length == 3) {
                // Indexes follow the order of the request array: 0 and 1 are the two storage
                // permissions, which are both needed, and 2 is INTERNET.
                mGotSdcardPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                mGotInternetPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
            } else {
                // Any other length, such as the empty arrays returned when the request is
                // interrupted, clears both flags.
                mGotSdcardPermission = false;
                mGotInternetPermission = false;
            }
        }
    }
}
