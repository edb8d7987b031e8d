/*
 * Loads one fixed remote page in a WebView. The first link that page navigates to is handed to
 * whatever app handles it, and the activity closes. A load error also closes the activity, so it
 * never stays open on a broken page.
 */
package com.dalbefen.privacyshield;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewPsActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_ps);

        WebView webView = (WebView) findViewById(R.id.webview_ps);
        // If the layout lacks this view, the activity stays open showing nothing.
        if (webView != null) {
            webView.setWebViewClient(new WebViewClient(){

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY means the launched activity is not kept on the back stack once
                    // the user leaves it.
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    );

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    url.replaceFirst("market://", "https://play.google.com/store/apps/")
                            )));
                        } catch (ActivityNotFoundException e2) {
                            e2.printStackTrace();
                        }
                    }

                    // The activity finishes whether or not any handler was found.
                    finish();
                    // The link was handed to another app, so the closing view does not load it.
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // This overload is called from API 23 on, and also for subresource errors, so
                    // any failed resource on the page closes the activity.
                    finish();
                }
            });
            webView.loadUrl("https://app.adjust.com/TRACKER_TOKEN");
        }
    }
}
