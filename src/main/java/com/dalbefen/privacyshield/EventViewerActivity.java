/*
 * Shows stored security events as a list of date and title rows, with a button that deletes them
 * all. onCreate loads the events once from SecurityDatabase into an EventAdapter, whose rows reuse
 * inflated views through a ViewHolder kept in each view's tag. Clearing runs the database delete
 * on a background thread, then returns to the UI thread to hide the list and button and show the
 * empty hint. onResume applies the same empty-state layout when the adapter starts with no rows.
 */
package com.dalbefen.privacyshield;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbefen.core.NameValueEntry;
import com.dalbefen.security.database.SecurityDatabase;

import java.util.ArrayList;
import java.util.List;

public class EventViewerActivity extends android.support.v7.app.AppCompatActivity {

    private ListView   eventList;

    private Button     clearAllButton;

    private TextView   emptyHintText;

    private EventAdapter adapter;

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        setContentView(R.layout.activity_event_viewer);

        // Events are read once, here. The adapter keeps this list, and nothing in the activity
        // reloads it later.
        adapter = new EventAdapter(this, SecurityDatabase.getInstance(this).listEvents("100"));

        eventList = (ListView) findViewById(R.id.event_list);

        eventList.setAdapter(adapter);

        emptyHintText = (TextView) findViewById(R.id.empty_hint_text);

        // A missing or failing support action bar is only logged, so the screen still opens
        // without the up arrow and title.
        try {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.event_viewer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        clearAllButton = (Button) findViewById(R.id.clear_all_bt);

        clearAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // The database delete runs off the main thread. The view changes go back through
                // runOnUiThread because views may only be touched on the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        SecurityDatabase.getInstance(EventViewerActivity.this).clearEvents();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter's list is not re-read, so the empty state comes from
                                // hiding the list and button rather than from the adapter count.
                                adapter.notifyDataSetChanged();
                                eventList.setVisibility(View.GONE);
                                clearAllButton.setVisibility(View.GONE);
                                emptyHintText.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }.start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the empty case is handled here. A non-empty list keeps the visibilities set by the
        // layout file, while zero events hides the list and button and shows the hint.
        if (adapter.getCount() == 0) {
            adapter.notifyDataSetChanged();
            eventList.setVisibility(View.GONE);
            clearAllButton.setVisibility(View.GONE);
            emptyHintText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adapts a fixed list of NameValueEntry items. Row ids are simply the positions, so the row at
     * position 3 has id 3.
     */
    public final class EventAdapter extends BaseAdapter {

        private List<NameValueEntry> events  = new ArrayList<NameValueEntry>();
        private Context              context = null;
        private LayoutInflater       inflater = null;

        public EventAdapter(Context context, List<NameValueEntry> events) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.events = events;
        }

        private NameValueEntry getEvent(int position) {
            return events.get(position);
        }

        @Override
        public final int getCount() {
            return events.size();
        }

        @Override
        public final Object getItem(int position) {
            return getEvent(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            // A recycled row whose tag holds a ViewHolder skips both inflation and the two
            // findViewById lookups. Any other row is inflated without being attached to the
            // parent, because the ListView attaches it itself.
            if (convertView != null && convertView.getTag() != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            else {
                convertView = inflater.inflate(R.layout.event_viewer_item, parent, false);

                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            NameValueEntry event = getEvent(position);
            // Each row shows the entry's date in the first TextView and its title as the
            // description.
            viewHolder.dateText.setText(event.date);
            viewHolder.descText.setText(event.title);

            return convertView;
        }

        final class ViewHolder {
            TextView dateText;
            TextView descText;

            public ViewHolder(View convertView) {
                dateText = (TextView) convertView.findViewById(R.id.event_date);
                descText = (TextView) convertView.findViewById(R.id.event_desc);
            }

        }
    }
}
