/*
 * Shows a full-screen splash layout for 400 ms, then opens ScanResultActivity and finishes itself.
 * The new intent carries over the launch intent's action and extras, so whatever started the app
 * reaches the next screen unchanged. The Handler is bound to the main thread, and onDestroy clears
 * its pending callback.
 */
package com.dalbefen.privacyshield;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full-screen splash screen activity.
 */
public class SplashActivity extends android.support.v7.app.AppCompatActivity {
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These window flags are set before setContentView, which is the latest point where
        // requestWindowFeature is accepted.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
        final Intent launchIntent = getIntent();

        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(SplashActivity.this, ScanResultActivity.class);
                if (launchIntent != null) {
                    // Forwarding the action and extras means an extra given at launch arrives at
                    // ScanResultActivity as if it had been launched directly.
                    intent.setAction(launchIntent.getAction());
                    Bundle extras = launchIntent.getExtras();
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                }
                startActivity(intent);
                // Finishing removes the splash from the back stack, so Back does not return to it.
                finish();
            }
        }, 400L);
    }

    @Override
    protected void onDestroy() {
        // Leaving within the delay opens no dashboard.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
