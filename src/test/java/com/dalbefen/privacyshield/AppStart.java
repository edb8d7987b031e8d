/*
 * Launches the splash screen as the launcher would, follows the activity it starts to the
 * dashboard, and prints the status title, the subtitle and each card's texts. Nothing is asserted,
 * so it fails only if a step throws.
 */
package com.dalbefen.privacyshield;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * Starts the app under Robolectric as the launcher does and prints what the dashboard shows. Not
 * a test: run it with the README's start command.
 */
public class AppStart extends AppHarness {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Advances the main looper 400 ms so work the splash screen posts with a delay has run and
        // its next activity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ScanResultActivity dashboard = Robolectric.buildActivity(ScanResultActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();

        System.out.println("== " + dashboard.getTitle() + ": " + texts(dashboard.findViewById(R.id.status_text_title))
                + " " + texts(dashboard.findViewById(R.id.status_text_subtitle)));
        RecyclerView cards = dashboard.findViewById(R.id.cards_container_rv);
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            System.out.println("[card " + i + "] " + String.join(" | ", texts(card(dashboard, i))));
        }
    }
}
