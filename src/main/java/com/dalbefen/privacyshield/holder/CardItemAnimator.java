package com.dalbefen.privacyshield.holder;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates the dashboard's cards as they are added, removed or changed.
 */
public class CardItemAnimator extends DefaultItemAnimator {
}
