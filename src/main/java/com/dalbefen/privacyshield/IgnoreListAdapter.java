/*
 * Shows each ignored scan entry as a row with its name, an icon and a button that stops ignoring
 * it. getView binds rows through a ViewHolder cached in the view's tag. The button's listener
 * resets the entry's report status to 0 in the database and also updates the in-memory item while
 * a full scan is running. It then records a stop-ignore event, drops the entry and refreshes the
 * list. The constructor keeps the caller's list by reference, so these removals also change the
 * caller's list.
 */
package com.dalbefen.privacyshield;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbefen.core.ScanSettings;
import com.dalbefen.security.WAApplication;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.notify.ThreatNotifier;
import com.dalbefen.security.service.ScanAllService;

import java.util.ArrayList;
import java.util.List;

public final class IgnoreListAdapter extends BaseAdapter {

	public IgnoreListAdapter(Context mContext,List<ScanSettings> reportList) {
		super();
		this.context = mContext;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = reportList;
		
	}
	private Context context;
	private List<ScanSettings> items = new ArrayList<ScanSettings>();

	private LayoutInflater inflater = null;
	
	private ScanSettings getItemAt(int index) {
		return items.get(index);
	}
	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public final long getItemId(int position) {
		// Ids are plain positions, so the id of a given entry shifts down by one whenever an
		// earlier entry is removed by its button.
		return position;
	}
	 /**
	  * Holds the three child views of one row, so they are looked up once per inflated view rather
	  * than on every bind.
	  */
	 final class ViewHolder {
		 ImageView icon;// icon
		 TextView label;
		 Button stopButton;
		
		public ViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.item_icon);
			label = (TextView) view.findViewById(R.id.text_label);
			stopButton = (Button) view.findViewById(R.id.stop_ignore_one_button);
		}
	}
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view without a tag carries no holder to reuse, so it is inflated anew instead
		// of being cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.ignore_list_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// The entry is final so the click listener below captures this row's entry; the listener
		// is set again on every bind, so a recycled view never acts on its previous entry.
		final ScanSettings item = getItemAt(position);
		holder.label.setText( item.appName);
		// type 3 is a file on the SD card
		if(item.type == 3){
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sdcard_file));
		}else{
			try {
				// For entries other than files, packageName holds a package name. The
				// default icon covers packages that are no longer installed.
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(item.packageName, PackageManager.GET_META_DATA);
				holder.icon.setImageDrawable(info.loadIcon(context.getPackageManager()));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_default_app));
			}
		}
		holder.stopButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SecurityDatabase.getInstance(context).updateReportStatus(item.packageName, 0);
				// During a running full scan the in-memory item is also set to 0; any exception
				// from that lookup is printed and ignored, and the toast still shows.
				if(ScanAllService.running){
					try {
						WAApplication.getInstance().getItem(item.packageName).status = 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(context, R.string.take_effect_on_next_scan, Toast.LENGTH_SHORT).show();
				}
				ThreatNotifier.recordStopIgnoreEvent(context, item);
				// Removes by object from the shared list; notifyDataSetChanged then redraws the
				// rows from the shortened list.
				items.remove(item);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
	
}
