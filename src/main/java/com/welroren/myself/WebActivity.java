/*
 * Loads a page in a WebView, taking the URL and header title from intent extras and keeping the
 * field's default URL when the extra is empty. A WebChromeClient animates a progress bar toward
 * each reported percentage through ProgressAnimation and hides it shortly after the load
 * completes. A WebViewClient swaps between the page and an error view and records the last
 * finished URL in the url field, and the refresh button reloads from that field.
 */
package com.welroren.myself;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welroren.R;

public class WebActivity extends Activity implements OnClickListener {

    public static final String INTENT_URL_KEY = "url";
    public static final String INTENT_HTTP_PARAMS = "params";
    public static final String INTENT_TITLE_KEY = "title";

    private TextView title;
    private ImageView title_back;
    private WebView webView;
    private ProgressBar progressBar;
    private ProgressAnimation progressAnimation;
    private View requestErrorView;
    private Button errRefreshButton;

    /**
     * url is overwritten on every finished page, so the error refresh reloads the last completed
     * page rather than always the first one.
     */
    private String url = "http://www.baidu.com";

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);

        title = (TextView) findViewById(R.id.title_back_txt);
        String titleStr = getIntent().getStringExtra(INTENT_TITLE_KEY);
        if (!TextUtils.isEmpty(titleStr)) {
            title.setText(titleStr);
        }
        String urlStr = getIntent().getStringExtra(INTENT_URL_KEY);
        if (!TextUtils.isEmpty(urlStr)) {
            url = urlStr;
        }
        title_back = (ImageView) findViewById(R.id.title_back);
        title_back.setOnClickListener(this);

        requestErrorView = findViewById(R.id.request_error_view);
        errRefreshButton = (Button) findViewById(R.id.err_refresh);
        errRefreshButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.webProgress);
        progressAnimation = new ProgressAnimation(progressBar);

        webView = (WebView) findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Starts pages at 70% scale, and pinch zoom is enabled above.
        webView.setInitialScale(70);

        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Once a completed load has hidden the bar, it reappears from 0 so the next
                // animation starts from empty.
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                }
                progressBar.postInvalidate();
                // Any running tween is cancelled, then restarted from the bar's current value
                // toward the new percentage, so rapid updates chain smoothly.
                progressBar.clearAnimation();
                progressAnimation.setProgress(progressBar.getProgress(), newProgress);
                progressBar.startAnimation(progressAnimation);
                if (newProgress >= 100) {
                    // At 100% the bar is hidden and reset after 100 ms, leaving the final state
                    // briefly visible.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            progressBar.setProgress(0);
                        }
                    }, 100);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // loadSuccess is set true at each page start and cleared by any error, so a page
            // finish reveals the WebView only when no error arrived in between.
            private boolean loadSuccess;
            private String lastUrl = "";

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadSuccess = true;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebActivity.this.url = url;
                if (loadSuccess) {
                    requestErrorView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

            // An error hides the page and shows the error view until a later successful finish
            // reverses it.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadSuccess = false;
                webView.setVisibility(View.GONE);
                requestErrorView.setVisibility(View.VISIBLE);
            }

            // This always returns true and loads every link in this same WebView instead of
            // handing it to another app; a URL equal to lastUrl is dropped without loading.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (lastUrl.equals(url)) {
                    return true;
                } else {
                    webView.loadUrl(url);
                }
                return true;
            }
        });

        // setLayerType exists only from API 11, which is why this check and the NewApi suppression
        // are there; every later page renders with software layers.
        if (Build.VERSION.SDK_INT > 10) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Tweens the bar from a start value to a target at 20 ms per percent with deceleration; for
     * example 30 to 80 gives an offset of 50 and runs for 1000 ms.
     */
    private class ProgressAnimation extends Animation {
        ProgressBar pb;
        int current;
        int offset;

        ProgressAnimation(ProgressBar pb) {
            this.pb = pb;
            setInterpolator(new DecelerateInterpolator());
        }

        void setProgress(int current, int last) {
            this.current = current;
            offset = last - current;
            setDuration(Math.abs(offset) * 20);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // The value is start plus offset times the interpolated fraction; with a start of 30,
            // an offset of 50 and a fraction of 0.5, the bar shows 55.
            int v = current + (int) (offset * interpolatedTime);
            pb.setProgress(v);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                finish();
                // Applies a fade in place of the default close animation.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.err_refresh:
                // Reloads the last finished URL, or the initial one if no page has finished yet.
                webView.loadUrl(url);
                break;
            default:
                break;
        }
    }
}
