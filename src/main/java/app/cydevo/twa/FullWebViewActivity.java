package app.cydevo.twa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Full-screen native WebView host for the web app. The start URL can be
 * replaced by the data of the launching intent.
 *
 *  - Navigations to any other host are handed to the system via ACTION_VIEW.
 *  - Main-frame load errors are retried up to 2 times per WebView instance,
 *    after that an error view with retry and open-in-browser buttons is shown.
 *  - On Android 8+ a crashed render process does not end the activity: the
 *    WebView is rebuilt in place with a software layer.
 *  - The WebView's Service Worker directory is wiped once per purge version.
 *  - File inputs open a system chooser offering the gallery (GET_CONTENT) and,
 *    when available, the camera (IMAGE_CAPTURE through a FileProvider URI).
 */
public class FullWebViewActivity extends Activity {
    /**
     * Null after onDestroy and briefly while a render crash is being recovered, so callers check
     * it first.
     */
    private WebView webView;
    private String homeUrl = "https://web.portal.example/";
    /**
     * Automatic reloads made since the last reset; the retry button and a render-crash rebuild
     * both set it back to 0.
     */
    private int retryCount = 0;
    private android.widget.FrameLayout container;
    private android.view.View errorView;
    // Pending callback of the open file chooser; answered exactly once.
    private android.webkit.ValueCallback<android.net.Uri[]> filePathCallback;
    // If camera was launched, capture the URI so onActivityResult can return it when
    // the user takes a photo (EXTRA_OUTPUT path returns no Intent data, only the requested URI).
    private android.net.Uri cameraImageUri;
    // Software layer is a once-and-only-once switch. Once true, we never flip back,
    // no matter how many recoverFromRenderCrash cycles happen.
    private boolean softwareLayer = false;

    /**
     * The view is returned hidden and is attached to the current container only by showErrorView.
     */
    private android.view.View createErrorView() {
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setGravity(android.view.Gravity.CENTER);
        root.setPadding(60, 0, 60, 0);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText("页面加载失败");
        title.setTextSize(20);
        title.setTextColor(Color.parseColor("#134e4a"));
        title.setGravity(android.view.Gravity.CENTER);
        root.addView(title);

        TextView hint = new TextView(this);
        hint.setText("可能是网络波动或缓存异常。\n请检查网络后重试，或改用浏览器打开。");
        hint.setTextSize(14);
        hint.setTextColor(Color.parseColor("#55706c"));
        hint.setGravity(android.view.Gravity.CENTER);
        hint.setPadding(0, 24, 0, 40);
        root.addView(hint);

        android.widget.Button retry = new android.widget.Button(this);
        retry.setText("重试");
        retry.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // A manual retry restores the full budget of two automatic reloads for the
                // failures that follow.
                retryCount = 0;
                showWebView();
                try {
                    webView.clearCache(true);
                    webView.loadUrl(homeUrl);
                } catch (Throwable ignore) {}
            }
        });
        root.addView(retry, new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        android.widget.Button browser = new android.widget.Button(this);
        browser.setText("用浏览器打开");
        browser.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                openInBrowser();
            }
        });
        android.widget.LinearLayout.LayoutParams bl = new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        bl.topMargin = 24;
        root.addView(browser, bl);

        root.setVisibility(android.view.View.GONE);
        return root;
    }

    /** Wipes the WebView's `Service Worker` directory once per purge version,
     *  leaving the HTTP cache and cookies in place. */
    private void clearServiceWorkerCache() {
        try {
            android.content.SharedPreferences sp = getSharedPreferences("app", MODE_PRIVATE);
            // A missing key reads as 0, so a fresh install purges once and then records the
            // target.
            int lastPurgedForVersion = sp.getInt("purgedVersion", 0);
            // Raising this number makes every install purge once more.
            final int TARGET = 7;
            if (lastPurgedForVersion >= TARGET) return;

            // The WebView profile lives in app_webview beside the files directory, so the path is
            // built from the parent.
            java.io.File dir = getFilesDir().getParentFile(); // app data directory
            if (dir != null) {
                java.io.File swDir = new java.io.File(dir, "app_webview/Default/Service Worker");
                deleteRecursively(swDir);
            }
            // The version is recorded even if some files could not be deleted, so the purge is not
            // attempted again.
            sp.edit().putInt("purgedVersion", TARGET).apply();
        } catch (Throwable ignore) {}
    }

    /**
     * Children are removed first because a directory can be deleted only when empty; each failure
     * is ignored and the walk goes on.
     */
    private static void deleteRecursively(java.io.File f) {
        try {
            if (f == null || !f.exists()) return;
            if (f.isDirectory()) {
                java.io.File[] kids = f.listFiles();
                if (kids != null) for (java.io.File k : kids) deleteRecursively(k);
            }
            f.delete();
        } catch (Throwable ignore) {}
    }

    private void openInBrowser() {
        // Give immediate feedback before leaving this screen.
        try { Toast.makeText(this, "正在为您打开浏览器版本…", Toast.LENGTH_SHORT).show(); }
        catch (Throwable ignore) {}

        // ACTION_VIEW of the home page for browsable apps, started in a new task.
        try {
            // This always opens the site root, not the current homeUrl.
            android.content.Intent it = new android.content.Intent(
                android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://web.portal.example/"));
            it.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
            it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Throwable ignore) {}

        // The activity finishes even when no browser could be started.
        finish();
    }

    /**
     * With two allowed reloads, failures one and two each clear the cache and reload after 600 ms;
     * the third failure shows the error view.
     */
    private void retryLoad() {
        if (retryCount < 2 && webView != null) {
            retryCount++;
            try { webView.clearCache(true); } catch (Throwable ignore) {}
            webView.postDelayed(new Runnable() {
                public void run() {
                    try { webView.loadUrl(homeUrl); } catch (Throwable ignore) {}
                }
            }, 600);
        } else {
            showErrorView();
        }
    }

    private void showWebView() {
        if (errorView != null) errorView.setVisibility(android.view.View.GONE);
        if (webView != null) webView.setVisibility(android.view.View.VISIBLE);
    }

    private void initWebView() {
        // Each call builds a fresh container and replaces the content view, which detaches any
        // previous error view.
        container = new android.widget.FrameLayout(this);

        // The new container has no error view yet; it is created on demand.
        errorView = null;

        webView = new WebView(this);
        // Set only by crash recovery, so the first WebView always keeps the default layer.
        if (softwareLayer) {
            webView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        container.addView(webView);
        setContentView(container);

        // Paint the status and navigation bars in the brand teal.
        try {
            getWindow().setStatusBarColor(Color.parseColor("#0f766e"));
            getWindow().setNavigationBarColor(Color.parseColor("#0f766e"));
        } catch (Throwable ignore) {}

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        try { s.setDatabaseEnabled(true); } catch (Throwable ignore) {}

        try { s.setAllowFileAccess(true); } catch (Throwable ignore) {}
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Disable zooming; the page's viewport meta decides the layout.
        s.setSupportZoom(false);
        // LOAD_DEFAULT respects HTTP cache headers.
        try { s.setCacheMode(WebSettings.LOAD_DEFAULT); } catch (Throwable ignore) {}

        // On Android 8+ the client also handles render-process crashes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setWebViewClient(new RenderCrashAwareClient());
        } else {
            webView.setWebViewClient(new NavigationWebViewClient());
        }
        // WebChromeClient.onShowFileChooser path — required for <input type="file">.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<android.net.Uri[]> cb, FileChooserParams params) {
                // Previous chooser still open? Resolve it as cancelled before adopting a new one.
                if (filePathCallback != null) {
                    // The WebView waits for one answer per request, so the old callback is
                    // cancelled before it is replaced.
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = cb;

                // Gallery picker, with the camera offered as an extra choice when available.
                final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                galleryIntent.setType("image/*");

                // With no extra intents the chooser lists only the gallery pickers.
                Intent[] extras = new Intent[0];
                // Cleared up front so a URI from an earlier chooser can't be returned for this
                // one.
                cameraImageUri = null;
                try {
                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                        // The camera writes the photo to a cache file shared through the FileProvider.
                        java.io.File cacheRoot = new java.io.File(getCacheDir(), "camera");
                        // A missing directory that cannot be created is sent to the catch below,
                        // leaving only the gallery.
                        if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
                            throw new java.io.IOException("mkdir failed");
                        }
                        java.io.File camFile = java.io.File.createTempFile("shot-", ".jpg", cacheRoot);
                        cameraImageUri = androidx.core.content.FileProvider.getUriForFile(
                            FullWebViewActivity.this,
                            getPackageName() + ".fileprovider",
                            camFile);
                        cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraImageUri);
                        // The grants let the camera app write the photo into this app's cache
                        // file.
                        cameraIntent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        extras = new Intent[]{ cameraIntent };
                    }
                } catch (Throwable ignore) {
                    // Any failure while preparing the camera drops it from the chooser.
                    cameraImageUri = null;
                }

                Intent chooser = Intent.createChooser(galleryIntent, "选择或拍摄图片");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras);

                try {
                    // 1001 is the request code onActivityResult matches.
                    startActivityForResult(chooser, 1001);
                    return true;
                } catch (Throwable t) {
                    // The callback is dropped here because this chooser never answers it.
                    filePathCallback = null;
                    try {
                        Toast.makeText(FullWebViewActivity.this,
                            "当前系统环境暂不支持选择图片，请改用「手动添加」",
                            Toast.LENGTH_LONG).show();
                    } catch (Throwable ignore) {}
                    return false;
                }
            }
        });

        webView.loadUrl(homeUrl);
    }

    /**
     * softwareLayer is set before the rebuild so initWebView applies it to the new view. If the
     * rebuild throws, the activity falls back to the browser and finishes.
     */
    private void recoverFromRenderCrash() {
        softwareLayer = true;
        try {
            // Release any pending file chooser callback so the next chooser can open.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            if (webView != null) {
                // The view is detached from the container before it is destroyed.
                container.removeView(webView);
                webView.destroy();
                webView = null;
            }
        } catch (Throwable ignore) {}
        try {
            // The new WebView starts with the full retry budget.
            retryCount = 0;
            initWebView();
        } catch (Throwable ex) {
            openInBrowser();
        }
    }

    private void showErrorView() {
        // Created at most once per container and reused on later failures.
        if (errorView == null) {
            errorView = createErrorView();
            container.addView(errorView);
        }
        errorView.setVisibility(android.view.View.VISIBLE);
        if (webView != null) webView.setVisibility(android.view.View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored, as are results whose callback was already answered,
        // such as during crash recovery.
        if (requestCode != 1001 || filePathCallback == null) return;
        android.net.Uri[] results = null;
        // On cancel, or when neither a picked item nor a camera URI is available, null is passed,
        // meaning nothing was chosen.
        if (resultCode == RESULT_OK) {
            // A picked item on the result intent takes precedence over the camera URI.
            if (data != null && data.getData() != null) {
                // Gallery path — user picked a single item from GET_CONTENT.
                results = new android.net.Uri[]{ data.getData() };
            } else if (cameraImageUri != null) {
                // Camera path — we gave a custom output URI; no data on the result intent.
                results = new android.net.Uri[]{ cameraImageUri };
            }
        }
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
        // The captured file stays in the cache directory; only the reference is cleared.
        cameraImageUri = null;
    }

    @Override
    public void onBackPressed() {
        try {
            // On the error screen, back closes the activity instead of walking the WebView
            // history.
            if (errorView != null && errorView.getVisibility() == android.view.View.VISIBLE) {
                finish();
                return;
            }
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return;
            }
        } catch (Throwable ignore) {}
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before initWebView creates a WebView in this activity.
        clearServiceWorkerCache();

        // If launched via deep link, use the given URL as home
        try {
            android.content.Intent intent = getIntent();
            // Only an https URI on exactly this host replaces the default start URL; anything else
            // is ignored.
            if (intent != null && isAppUri(intent.getData())) {
                homeUrl = intent.getData().toString();
            }
        } catch (Throwable ignore) {}

        try {
            initWebView();
        } catch (Throwable ex) {
            // Don't leave the user staring at a blank screen.
            openInBrowser();
        }
    }

    private static boolean isAppUri(Uri uri) {
        // The scheme is matched case-insensitively and the host exactly as returned, so subdomains
        // are rejected.
        return uri != null
            && "https".equalsIgnoreCase(uri.getScheme())
            && "web.portal.example".equals(uri.getHost());
    }

    @Override
    protected void onDestroy() {
        try { if (webView != null) webView.destroy(); } catch (Throwable ignore) {}
        webView = null;
        super.onDestroy();
    }

    private class NavigationWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            retryLoad();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures are ignored; a null request is treated as a main-frame failure.
            if (request != null && !request.isForMainFrame()) return;
            retryLoad();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Any page starting to load hides the error view.
            showWebView();
            // Remember the current page of the app's own site for reloads
            if (url != null && isAppUri(Uri.parse(url))) homeUrl = url;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(Uri.parse(url));
        }

        /**
         * Returning false keeps the navigation in the WebView. Returning true cancels it after
         * handing the URI to ACTION_VIEW; a failed hand-off is dropped silently.
         */
        private boolean handleUrl(Uri uri) {
            if (uri != null) {
                String host = uri.getHost();
                // Any scheme on this host stays inside the WebView.
                if ("web.portal.example".equals(host)) return false;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Throwable ignore) {}
            return true;
        }
    }

    private class RenderCrashAwareClient extends NavigationWebViewClient {
        /**
         * Returning true keeps the app process alive, but the crashed view must not be used again.
         * Posting avoids destroying it inside its own callback.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
            // Rebuild on a later pass of the main loop.
            webView.post(new Runnable() {
                public void run() { recoverFromRenderCrash(); }
            });
            return true; // tell the framework we handled it
        }
    }
}
