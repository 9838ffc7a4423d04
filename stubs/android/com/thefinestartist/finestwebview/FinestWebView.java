// Stand-in for FinestWebView: opens the page in a full-screen dialog holding a title, a progress bar and a
// web view that keeps following links itself.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FinestWebView {

    public static class Builder {

        private final Activity mActivity;
        private String mTitle;
        private Integer mProgressBarColor;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder titleDefault(String title) {
            mTitle = title;
            return this;
        }

        public Builder progressBarColor(int color) {
            mProgressBarColor = color;
            return this;
        }

        public void show(String url) {
            Dialog dialog = new Dialog(mActivity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
            LinearLayout layout = new LinearLayout(mActivity);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView title = new TextView(mActivity);
            title.setText(mTitle != null ? mTitle : url);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mActivity.getResources().getDisplayMetrics());
            title.setPadding(padding, padding, padding, padding);
            layout.addView(title);

            final ProgressBar progressBar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            if (mProgressBarColor != null) {
                progressBar.setProgressTintList(ColorStateList.valueOf(mProgressBarColor));
            }
            layout.addView(progressBar);

            WebView webView = new WebView(mActivity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    progressBar.setProgress(progress);
                    progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
                }
            });
            layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            dialog.setContentView(layout);
            dialog.show();
            webView.loadUrl(url);
        }
    }
}
