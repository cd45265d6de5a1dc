/*
 * Shows a web page or a local HTML file in a `WebView`, with a title bar and progress bar.
 * `startWebViewActivity` passes the URL or path and the title as extras; `initView` applies the
 * title, configures the `WebView` and then loads the content, resolving bare paths under the app's
 * assets. The title bar switches to the page's own title only while it still shows the placeholder
 * text. Back walks the `WebView` history before closing the screen. `JsBridge`, registered as
 * "AndroidJsBridge", lets the page trigger back navigation or a toast and lets native code call a
 * page function; `onDestroy` detaches everything and destroys the view.
 */
package com.sellevik.social.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.ToastUtils;

/**
 * 网页内容展示Activity
 */
public class WebViewActivity extends BaseActivity {
    private static final String TAG = "WebViewActivity";

    // 传递参数的键
    public static final String KEY_HTML_URL = "html_url";
    /**
     * Extra keys; both are written by `startWebViewActivity` and read in `initView` and
     * `loadHtmlContent`.
     */
    public static final String KEY_PAGE_TITLE = "page_title";

    // 视图组件
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private TextView mTvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImmersionBar.with(this)
                .statusBarColor(R.color.white)
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .init();

    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void initView() {
        // 初始化视图
        mWebView = findViewById(R.id.web_view);
        mProgressBar = findViewById(R.id.progress_bar);
        mTvTitle = findViewById(R.id.tv_title_text);
        ImageView ivBack = findViewById(R.id.iv_go_back);

        // 返回按钮点击事件
        ivBack.setOnClickListener(v -> onBackPressed());

        // 获取传递的标题
        String pageTitle = getIntent().getStringExtra(KEY_PAGE_TITLE);
        // A null or empty title leaves the layout's placeholder text in place, which is the
        // condition the title callbacks below test before overwriting it.
        if (pageTitle != null && !pageTitle.isEmpty()) {
            mTvTitle.setText(pageTitle);
        }

        // 配置WebView
        initWebViewSettings();

        // 加载HTML内容
        loadHtmlContent();
    }

    @Override
    protected void initData() {
        // 数据初始化已在initView中处理
    }

    /**
     * 配置WebView设置
     */
    private void initWebViewSettings() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true); // 启用JavaScript
        settings.setDomStorageEnabled(true); // 启用DOM存储
        settings.setAllowFileAccess(true); // 允许访问本地文件
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT); // 缓存模式

        // 支持缩放
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // 自适应屏幕
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // HTTPS页面不加载HTTP混合内容（Android 9.0+）
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // 添加JavaScript接口（用于Android与JS通信）
        mWebView.addJavascriptInterface(new JsBridge(), "AndroidJsBridge");

        // 设置WebViewClient处理页面加载事件
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 在当前WebView中加载页面，不跳转到浏览器
                view.loadUrl(url);
                // Returning true tells the `WebView` the host handled the navigation; the explicit
                // `loadUrl` is what actually loads it in place.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 页面开始加载，显示进度条
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 页面加载完成，隐藏进度条
                mProgressBar.setVisibility(View.GONE);
                // 尝试获取页面标题
                if (mTvTitle.getText().equals("网页内容")) {
                    mTvTitle.setText(view.getTitle());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // 加载错误处理
                mProgressBar.setVisibility(View.GONE);
                LogUtils.e(TAG, "页面加载失败：" + description);
            }
        });

        // 设置WebChromeClient处理页面元素（如进度、标题等）
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // 更新进度条
                mProgressBar.setProgress(newProgress);
                // The bar is hidden both here and in `onPageFinished`, whichever comes first.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // 页面标题更新
                if (mTvTitle.getText().equals("网页内容")) {
                    mTvTitle.setText(title);
                }
            }
        });
    }

    /**
     * 加载HTML文件内容
     */
    private void loadHtmlContent() {
        // 获取传递的HTML文件URL或路径
        String htmlUrl = getIntent().getStringExtra(KEY_HTML_URL);

        // Without a URL there is nothing to show, so the screen closes at once.
        if (htmlUrl == null || htmlUrl.isEmpty()) {
            finish();
            return;
        }

        // 加载网络URL或本地文件
        if (htmlUrl.startsWith("http://") || htmlUrl.startsWith("https://")) {
            // 加载网络资源
            mWebView.loadUrl(htmlUrl);
        } else if (htmlUrl.startsWith("file:///android_asset/")) {
            // 加载assets目录下的本地文件
            mWebView.loadUrl(htmlUrl);
        } else if (htmlUrl.startsWith("file://")) {
            // 加载其他本地文件
            mWebView.loadUrl(htmlUrl);
        } else {
            // 自动添加file://和assets前缀
            mWebView.loadUrl("file:///android_asset/" + htmlUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // 处理返回键，支持WebView内部历史记录
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // 释放WebView资源
        if (mWebView != null) {
            // Clients are detached and loading stopped before `destroy`, so no late callback
            // reaches the progress bar or title; nulling the field makes the `null` check skip a
            // repeated teardown.
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.stopLoading();
            mWebView.removeJavascriptInterface("AndroidJsBridge");
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Android与JavaScript交互的接口
     */
    public class JsBridge {
        /**
         * 供JS调用Android方法的示例
         */
        @JavascriptInterface
        public void goBack() {
            // Bridge methods are invoked on a `WebView` background thread, so UI work is posted to
            // the main thread.
            runOnUiThread(() -> onBackPressed());
        }

        /**
         * 供JS调用显示Toast的示例
         */
        @JavascriptInterface
        public void showToast(String message) {
            runOnUiThread(() -> ToastUtils.showShort(WebViewActivity.this, message));
        }

        /**
         * 调用JS方法的示例
         */
        public void callJsMethod(String jsMethod, String params) {
            // Posting runs the script on the `WebView`'s thread. Backslashes are escaped before
            // quotes so the added backslashes are not doubled, for example it's becomes it\'s. A
            // null `params` is formatted as the text null, so the function receives the string
            // "null".
            mWebView.post(() -> {
                // 转义参数，避免破坏JS字符串字面量
                String safeParams = params == null ? null : params.replace("\\", "\\\\").replace("'", "\\'");
                String js = String.format("javascript:%s('%s')", jsMethod, safeParams);
                // `evaluateJavascript` exists from KitKat and reports the script's return value,
                // which is logged; older versions run the `javascript:` URL through `loadUrl` with
                // no result.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript(js, value -> LogUtils.d(TAG, "JS执行结果：" + value));
                } else {
                    mWebView.loadUrl(js);
                }
            });
        }
    }

    /**
     * 启动WebViewActivity的静态方法
     * @param htmlUrl html文件URL或路径
     * @param title 页面标题
     */
    public static void startWebViewActivity(Activity activity, String htmlUrl, String title) {
        // Launches through `ActionUtils` with the URL and title stored under the keys this
        // activity reads back.
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(KEY_HTML_URL, htmlUrl);
        intent.putExtra(KEY_PAGE_TITLE, title);
        ActionUtils.startActivity(activity, intent);
    }
}
