/*
 * Opens the event viewer from the dashboard's events card and checks its list: two entries, each
 * with a title and a time. Clear all then empties both the list and the database.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.dalbefen.security.database.SecurityDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EventViewerTest extends AppHarness {
    @Test
    public void eventsCardOpensViewerListingNewestFirstAndClearAllEmptiesIt() throws Exception {
        SecurityDatabase db = SecurityDatabase.getInstance(app);
        db.recordEvent(1005);
        // The pause gives the event recorded later, while the dashboard starts, a strictly later
        // time than this one, so the newest-first order is fixed.
        Thread.sleep(5);

        ScanResultActivity dashboard = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        card(dashboard, dashboard.cards.indexOf(dashboard.cardList)).findViewById(R.id.btn_master).performClick();
        EventViewerActivity viewer = Robolectric.buildActivity(EventViewerActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ListView list = viewer.findViewById(R.id.event_list);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("App activated", texts(list.getChildAt(0)).get(0));
        // The second text is the time: three word characters, two digits and a comma, then hh:mm
        // and AM or PM.
        assertTrue(texts(list.getChildAt(0)).get(1).matches("\\w{3} \\d\\d, \\d\\d:\\d\\d[AP]M"));
        assertEquals("Phone boost", texts(list.getChildAt(1)).get(0));

        viewer.findViewById(R.id.clear_all_bt).performClick();
        // The test waits for clearing to finish rather than asserting right after the click.
        waitFor(() -> viewer.findViewById(R.id.empty_hint_text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(db.listEvents(null).isEmpty());
    }
}
