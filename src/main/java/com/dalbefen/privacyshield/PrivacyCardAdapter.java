/*
 * Drives a RecyclerView dashboard built from one List<Object> of mixed cards: scan status, boost,
 * one card per detected threat, native ads, an event summary and a banner. getItemViewType maps
 * each element's class to a numeric type, onCreateViewHolder builds the matching holder with click
 * callbacks, and onBindViewHolder paints it from the item's fields and the static
 * ScanAllService.running flag. Button callbacks route into startScan, resolveItem and ignoreItem,
 * which change the list, the SecurityDatabase reports, the application-wide flagged set and the
 * event card, then send notify calls so RecyclerView positions stay in step. Bulk "resolve all"
 * queues app packages in WAApplication.packageNames and opens one uninstall screen at a time, with
 * the resolving field blocking a second run while its dialog is open.
 */
package com.dalbefen.privacyshield;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdsManager;
import com.dalbefen.core.AppState;
import com.dalbefen.core.NameValueEntry;
import com.dalbefen.core.ScanSettings;
import com.dalbefen.core.ShellExecutor;
import com.dalbefen.security.WAApplication;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.notify.ScanUtils;
import com.dalbefen.security.notify.ThreatNotifier;
import com.dalbefen.security.service.ScanAllService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class PrivacyCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set to true when the user removes the banner card through its remove button; being static,
     * the value outlives this adapter instance and nothing in this class resets it.
     */
    public static boolean bannerRemoved = false;
    public static LinearLayout scanLayout = null;
    /**
     * Shared with every single-ad holder and with the horizontal ad strip; a single-ad bind whose
     * holder has no ad yet calls loadAds on it.
     */
    public NativeAdsManager adsManager;
    /**
     * True from the first "resolve all" tap until its dialog closes by yes, cancel or back; while
     * true, further "resolve all" taps on either button do nothing, and it is reset at once when
     * there is nothing to resolve.
     */
    public boolean resolving = false;
    Context context;
    /**
     * Every element is one card, and its class picks the view type; positions in this list are the
     * positions passed to every notify call, so each add or remove here must be paired with the
     * matching notify call.
     */
    List<Object> items;
    /**
     * Fetched once in the constructor; some methods call SecurityDatabase.getInstance(context)
     * again instead of using this field.
     */
    SecurityDatabase resultStore;
    /**
     * The horizontal ad strip last built by onCreateViewHolder for type 105; each new holder of
     * that type replaces the reference with a fresh NativeAdScrollView.
     */
    private NativeAdScrollView adScrollView;

    /**
     * A null list becomes a new empty list, so getItemCount returns 0 instead of throwing; a
     * non-null list is kept by reference, so the caller and this adapter share one list and
     * changes made by either side must be followed by notify calls.
     */
    public PrivacyCardAdapter(Context context, List<Object> items, NativeAdsManager adsManager) {
        this.context = context;
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }

        this.resultStore = SecurityDatabase.getInstance(context);
        this.adsManager = adsManager;
    }

    // wraps a path in single quotes so the shell treats it as one literal argument
    private static String shellQuote(String path) {
        // Each embedded quote closes the quoted run, adds an escaped quote and reopens it: for
        // /sdcard/it's.apk the result is '/sdcard/it'\''s.apk', which the shell reads back as the
        // original path.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * Skips the start when ScanAllService.running is already true, so repeated taps on "deep scan"
     * do not send more ACTION_SCAN_ALL intents to a scan in progress.
     */
    public final void startScan() {
        if (!ScanAllService.running) {
            Intent intent = new Intent(context, ScanAllService.class);
            intent.setAction("ACTION_SCAN_ALL");
            context.startService(intent);
        }
    }

    /**
     * Marks the threat's report with status 1, the same value updateReportStatus receives, then
     * logs an ignored event, drops the card, redraws the event card and broadcasts
     * UpdateScanResultStatus.
     */
    public final void ignoreItem(com.dalbefen.privacyshield.ThreatInfo threat) {
        // The report is looked up by packageName and dereferenced without a null check, so a
        // report must exist for that key before ignore is offered.
        ScanSettings item = resultStore.getReport(threat.packageName);
        item.status = 1;

        // While a scan is running the package also leaves the application's flagged set and the
        // whole report is written back with insertReport; when idle only the stored status is
        // updated.
        if (ScanAllService.running) {
            WAApplication.getInstance().privacyHelper.flaggedItems.remove(threat.packageName);
            SecurityDatabase.getInstance(context).insertReport(item);
        } else {
            SecurityDatabase.getInstance(context).updateReportStatus(threat.packageName, 1);
        }

        ThreatNotifier.recordIgnoredEvent(context, item);

        // The card is removed before attachEvents runs, so the index looked up for the event card
        // is its position after the removal.
        removeItem(threat);

        // When attachEvents returns a card, its current index in items is redrawn; a null result
        // means no event row is refreshed.
        com.dalbefen.privacyshield.ItemHolder eventCard = ThreatNotifier.attachEvents(context, items);
        if (eventCard != null) {
            notifyItemChanged(items.indexOf(eventCard));
        }

        // An action-only broadcast with no extras, the same one resolveItem sends for sourceDir
        // threats, telling listeners that result status changed.
        Intent intent = new Intent();
        intent.setAction("UpdateScanResultStatus");
        context.sendBroadcast(intent);
    }

    /**
     * The notified position comes from indexOf, so if an equal element already sits earlier in the
     * list, that earlier position is reported instead of the new last one.
     */
    public final void addItem(Object o) {
        items.add(o);
        notifyItemInserted(items.indexOf(o));
    }

    /**
     * pos must be between 0 and the list size inclusive, or List.add throws
     * IndexOutOfBoundsException before any notify call runs.
     */
    public final void insertItem(Object o, int pos) {
        items.add(pos, o);
        notifyItemInserted(pos);
    }

    /**
     * Type 3 is a file at packageName, and type 1 is an installed app to uninstall. Every other
     * type is a file at the sourceDir path, which may need root to delete. In each branch
     * packageName stays the key for the store and the pending set.
     */
    public final void resolveItem(final com.dalbefen.privacyshield.ThreatInfo threat) {
        // Success is judged only by the file being gone after deleteFile; if it still exists
        // nothing else changes and the card stays.
        if (threat.type == 3) // File
        {
            // packageName holds the file path for type 3, so the same string is the delete target
            // and the key for every cleanup call below.
            ScanUtils.deleteFile(context, threat.packageName); // remove leftover

            if (!new File(threat.packageName).exists()) {
                // Cleanup runs in this order: flagged set, removal event, stored report,
                // application item, and finally the card itself.
                WAApplication.getInstance().privacyHelper.flaggedItems.remove(threat.packageName);
                ThreatNotifier.recordRemovedEvent(context, threat.entry);
                resultStore.deleteReport(threat.packageName);
                WAApplication.getInstance().removeItem(threat.packageName);
                removeItem(threat);
            }
        } else if (threat.type == 1) // App
        {
            // The package name is both the uninstall target and the key used to find the card if
            // the screen cannot open.
            String pkg = threat.packageName;

            try {
                // When the uninstall screen opens, this method leaves the card and the stored
                // report unchanged.
                ScanUtils.openPackageUninstall(context, pkg);
            } catch (ActivityNotFoundException e) {
                // item's package does not exist, so we need to remove it from result list
                int index = items.indexOf(threat);

                // The index is read before removal so notifyItemRemoved gets the old position; if
                // the threat was not in the list indexOf gave -1 and no notify is sent.
                items.remove(threat);
                if (index >= 0) {
                    notifyItemRemoved(index);
                }

                // Taken after the removal, so the event card's index already reflects the shorter
                // list.
                com.dalbefen.privacyshield.ItemHolder eventCard = ThreatNotifier.attachEvents(context, items);
                if (eventCard != null) {
                    notifyItemChanged(items.indexOf(eventCard));
                }
            } catch (Exception e) {
                // Any other failure is only logged; the list and the store stay as they were.
                e.printStackTrace();
            }
        } else // other types: file at the sourceDir path
        {
            // Non-app, non-type-3 threats locate their file through sourceDir. packageName is still
            // the key used in the store.
            File f = new File(threat.sourceDir);

            // remove leftover (may need superuser right)
            if (f.exists()) {
                // Root is tried two ways: first isSuperUserInstalled, then a manual probe for an
                // su binary in the two usual system locations.
                ShellExecutor executor = new ShellExecutor();
                boolean installed = ShellExecutor.isSuperUserInstalled();
                if (installed) {
                    // /system is remounted first so the following commands can write there, and
                    // chattr -ia clears the immutable and append-only attributes, either of which
                    // would make rm fail; the path is quoted so spaces or quotes in it stay one
                    // argument.
                    executor.execCommands(new String[]{
                            "mount -o remount /system",
                            "chattr -ia " + shellQuote(threat.sourceDir),
                            "rm " + shellQuote(threat.sourceDir)
                    }, true, context.getFilesDir().getAbsolutePath(), 10000);
                } else {
                    // Both probes run with the false flag, unlike the root commands, and only
                    // their output text is kept.
                    String su = executor.exec("ls /system/bin/su", false).output;
                    String xbinSu = executor.exec("ls /system/xbin/su", false).output;

                    // An su binary counts as found when an output, trimmed, ends in "su": for
                    // "/system/xbin/su" the test is true, while empty output or text ending in
                    // anything else leaves that location false.
                    boolean suEnabled = (!TextUtils.isEmpty(su) && su.trim().endsWith("su"))
                            || (!TextUtils.isEmpty(xbinSu) && xbinSu.trim().endsWith("su"));

                    // The && short-circuits, so the echo with the true flag runs only after an su
                    // binary was found, and only exit code 0 from it enables the root commands.
                    boolean testSu = suEnabled && (executor.exec("echo hello", true).exitCode == 0);

                    if (testSu) {
                        // Same three commands and arguments as the isSuperUserInstalled branch
                        // above.
                        executor.execCommands(new String[]{
                                "mount -o remount /system",
                                "chattr -ia " + shellQuote(threat.sourceDir),
                                "rm " + shellQuote(threat.sourceDir)
                        }, true, context.getFilesDir().getAbsolutePath(), 10000);
                    } else {
                        // Without working root the file cannot be removed here, so it still exists
                        // at the check below and the card stays; the user gets an upgrade offer
                        // whose cancel path leads to a second dialog pointing at the app's system
                        // settings page.
                        new AlertDialog.Builder(context).setTitle(R.string.do_you_want_to_upgrade).
                                setMessage(R.string.premium_promotion_tips).setPositiveButton(R.string.upgrade_now,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The positive button leaves the app for the market page;
                                        // the dialog does not change the list or the store.
                                        ScanUtils.openAntiSpyMarket(context);
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Shown only after the first dialog's cancel; it has just
                                        // one button, which opens system settings for
                                        // threat.packageName.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.remove_sytstem_trojan_no_root_title).
                                                setMessage(R.string.remove_system_trojan_no_root_msg).setPositiveButton(R.string.app_info,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ScanUtils.openAppSettings(context, threat.packageName);
                                                    }
                                                });

                                        builder.create().show();
                                    }
                                }).create().show();
                    }
                }
            }

            // Runs whether or not deletion was attempted: if the file was already absent when the
            // tap arrived, the card and records are cleared at once; if deletion failed or no root
            // was found, nothing is cleared.
            if (!f.exists()) {
                // This branch drops the card first and then clears the flagged set, event, report
                // and application item, all keyed by packageName rather than sourceDir.
                removeItem(threat);
                WAApplication.getInstance().privacyHelper.flaggedItems.remove(threat.packageName);
                ThreatNotifier.recordRemovedEvent(context, threat.entry);
                resultStore.deleteReport(threat.packageName);
                WAApplication.getInstance().removeItem(threat.packageName);
            }

            // Sent in this branch on every tap, even when the file stays; the type 1 and type 3
            // branches send no broadcast.
            Intent intent = new Intent();
            intent.setAction("UpdateScanResultStatus");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Removes only the first element equal to the argument, and any exception from the list or the
     * notify call is logged and swallowed so the caller keeps running.
     */
    public final void removeItem(Object object) {
        try {
            if (items.contains(object)) {
                int index = items.indexOf(object);

                if (index >= 0) {
                    items.remove(index);
                    notifyItemRemoved(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Type codes 101 to 107 follow the instanceof checks in order; a null element or any other
        // class gives 0, for which onCreateViewHolder returns no holder.
        int viewType = 0;
        Object item = items.get(position);

        if (item != null) {
            if (item instanceof PrivacyHelper) {
                viewType = 101;
            } else if (item instanceof com.dalbefen.privacyshield.ThreatInfo) {
                viewType = 102;
            } else if (item instanceof ScanLimits) {
                viewType = 103;
            } else if (item instanceof NativeAdHolder) {
                viewType = 104;
            } else if (item instanceof Placeholder) {
                viewType = 105;
            } else if (item instanceof com.dalbefen.privacyshield.ItemHolder) {
                viewType = 106;
            } else if (item instanceof Marker) {
                viewType = 107;
            }
        }

        return viewType;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null element leaves the recycled holder showing whatever its previous bind painted.
        final Object item = items.get(position);

        if (item == null) {
            return;
        }

        // The branch is chosen by holder class, and the cast to PrivacyHelper relies on
        // getItemViewType having mapped that class to 101, the type that builds a ScanViewHolder.
        if (holder instanceof ScanViewHolder) {
            PrivacyHelper scanProgressItem = (PrivacyHelper) item;

            // A non-empty action is a pending progress event; it is cleared after painting, so the
            // next bind of the same item takes the idle or running branch instead of replaying the
            // event.
            if (!scanProgressItem.action.isEmpty()) {
                // For these setup-phase actions the progress area shows with both buttons hidden
                // and the bar indeterminate; total and progress are not read in this branch.
                if (scanProgressItem.action.equals("com.dalbefen.privacyshield.intent.action.SCE_SCAN_INIT_BEGIN") ||
                        scanProgressItem.action.equals("com.dalbefen.privacyshield.intent.action.SCE_SCAN_INIT_VDB") ||
                        scanProgressItem.action.equals("com.dalbefen.privacyshield.intent.action.SCE_SCAN_INIT_APP") ||
                        scanProgressItem.action.equals("com.dalbefen.privacyshield.intent.action.SCE_SCAN_INIT_SYSTEM") ||
                        scanProgressItem.action.equals("com.dalbefen.privacyshield.intent.action.SCAN_INIT_STORAGE") ||
                        scanProgressItem.action.equals("com.dalbefen.privacyshield.intent.action.SCAN_INIT_END") ||
                        scanProgressItem.action.equals("com.dalbefen.privacyshield.intent.action.SCE_BOOST_INIT_BEGIN") ||
                        scanProgressItem.action.equals("com.dalbefen.privacyshield.intent.action.SCE_BOOST_INIT_END")) {
                    // The container and buttons are switched only when the container is not
                    // already visible, so later events in the same phase only touch the bar.
                    if (((ScanViewHolder) holder).scanProgressContainer.getVisibility() != View.VISIBLE) {
                        ((ScanViewHolder) holder).scanProgressContainer.setVisibility(View.VISIBLE);
                        ((ScanViewHolder) holder).masterButton.setVisibility(View.INVISIBLE);
                        ((ScanViewHolder) holder).slaveButton.setVisibility(View.INVISIBLE);
                    }

                    (((ScanViewHolder) holder).progressBar).setIndeterminate(true);
                } else if (scanProgressItem.action.equals("com.dalbefen.privacyshield.intent.action.SCE_SCAN_ONE_BEGIN") ||
                        scanProgressItem.action.equals("com.dalbefen.privacyshield.intent.action.SCE_SCAN_ONE_END")) {
                    // Per-item events move the bar only while the service is running; otherwise
                    // the bar keeps its state, though title, description and the cleared action
                    // still apply below.
                    if (ScanAllService.running) {
                        if (((ScanViewHolder) holder).scanProgressContainer.getVisibility() != View.VISIBLE) {
                            ((ScanViewHolder) holder).scanProgressContainer.setVisibility(View.VISIBLE);
                            ((ScanViewHolder) holder).masterButton.setVisibility(View.INVISIBLE);
                            ((ScanViewHolder) holder).slaveButton.setVisibility(View.INVISIBLE);
                        }

                        ((ScanViewHolder) holder).progressBar.setIndeterminate(false);
                        ((ScanViewHolder) holder).progressBar.setMax(scanProgressItem.total);
                        ((ScanViewHolder) holder).progressBar.setProgress(scanProgressItem.progress);
                    }
                } else if (scanProgressItem.action.equals("com.dalbefen.privacyshield.intent.action.SCAN_FINISH")) {
                    ((ScanViewHolder) holder).scanProgressContainer.setVisibility(View.GONE);
                    ((ScanViewHolder) holder).masterButton.setVisibility(View.VISIBLE);

                    // The button texts set here are the card's state: onMasterClick and
                    // onSlaveClick compare the tapped button's text with "deep scan" and "resolve
                    // all" to pick the action, so changing these strings changes behaviour.
                    if (ScanUtils.countThreatCards(items) > 0) {
                        ((ScanViewHolder) holder).masterButton.setText(context.getResources().getString(R.string.resolve_all));
                        ((ScanViewHolder) holder).slaveButton.setText(context.getResources().getString(R.string.deep_scan));
                        (((ScanViewHolder) holder).slaveButton).setVisibility(View.VISIBLE);
                    } else {
                        ((ScanViewHolder) holder).masterButton.setText(context.getResources().getString(R.string.deep_scan));
                        ((ScanViewHolder) holder).slaveButton.setVisibility(View.INVISIBLE);

                        // inform top layer
                        if (!ScanAllService.running) {
                            // AV_JOB_DONE is sent only when no threat cards remain and no scan is
                            // running.
                            Intent intent = new Intent();
                            intent.setAction("com.dalbefen.privacyshield.intent.action.AV_JOB_DONE");
                            context.sendBroadcast(intent);
                        }
                    }

                    ((ScanViewHolder) holder).progressBar.setMax(scanProgressItem.total);
                    ((ScanViewHolder) holder).progressBar.setProgress(scanProgressItem.progress);
                }

                ((ScanViewHolder) holder).scanAction.setText(scanProgressItem.title);
                ((ScanViewHolder) holder).scanActionItem.setText(scanProgressItem.description);

                // Consuming the action means a rebind caused by any other change does not reapply
                // this event.
                scanProgressItem.action = "";
            } else if (!ScanAllService.running) {
                // The status ladder picks the most severe non-zero count: with virusCount 0,
                // adwareCount 2 and puaCount 5 the card reads "need attention" and "adware found".
                if (scanProgressItem.virusCount > 0) {
                    scanProgressItem.statusText = context.getResources().getString(R.string.in_danger);
                    scanProgressItem.subtitle = context.getResources().getString(R.string.virus_found);
                } else if (scanProgressItem.adwareCount > 0) {
                    scanProgressItem.statusText = context.getResources().getString(R.string.need_attention);
                    scanProgressItem.subtitle = context.getResources().getString(R.string.adware_found);
                } else if (scanProgressItem.puaCount > 0) {
                    scanProgressItem.statusText = context.getResources().getString(R.string.need_attention);
                    scanProgressItem.subtitle = context.getResources().getString(R.string.potential_issues_found);
                } else {
                    // With every count at zero, any stored report separates the no-findings texts
                    // from "never scanned"; in the first case AV_JOB_DONE is broadcast on every
                    // such bind.
                    if (resultStore.countAllReports() > 0) {
                        scanProgressItem.statusText = context.getResources().getString(R.string.safe);
                        scanProgressItem.subtitle = context.getResources().getString(R.string.everything_is_ok);

                        // send message to top layer
                        Intent intent = new Intent();
                        intent.setAction("com.dalbefen.privacyshield.intent.action.AV_JOB_DONE");
                        context.sendBroadcast(intent);
                    } else {
                        scanProgressItem.statusText = context.getResources().getString(R.string.need_attention);
                        scanProgressItem.subtitle = context.getResources().getString(R.string.never_scanned);
                    }
                }

                // show ongoing notification
                if (ScanUtils.isOngoingNotificationEnabled(context)) {
                    // The ongoing notification is refreshed with the status just computed on each
                    // idle bind when the setting is on.
                    ScanUtils.showAlertNotification(context, scanProgressItem.statusText, scanProgressItem.subtitle);
                }

                ((ScanViewHolder) holder).scanProgressContainer.setVisibility(View.GONE);
                ((ScanViewHolder) holder).masterButton.setVisibility(View.VISIBLE);

                // Same button rules as after SCAN_FINISH, recomputed from the current list on each
                // idle bind.
                if (ScanUtils.countThreatCards(items) > 0) {
                    ((ScanViewHolder) holder).masterButton.setText(context.getResources().getString(R.string.resolve_all));
                    ((ScanViewHolder) holder).slaveButton.setText(context.getResources().getString(R.string.deep_scan));
                    (((ScanViewHolder) holder).slaveButton).setVisibility(View.VISIBLE);
                } else {
                    ((ScanViewHolder) holder).masterButton.setText(context.getResources().getString(R.string.deep_scan));
                    ((ScanViewHolder) holder).slaveButton.setVisibility(View.INVISIBLE);
                }
            } else if (ScanAllService.running) {
                ((ScanViewHolder) holder).masterButton.setVisibility(View.INVISIBLE);
                ((ScanViewHolder) holder).slaveButton.setVisibility(View.INVISIBLE);
                ((ScanViewHolder) holder).scanProgressContainer.setVisibility(View.VISIBLE);

                // The bar becomes determinate only when both values are non-zero: total 120 with
                // progress 0 spins indeterminately, while progress 30 shows 30 of 120.
                if (scanProgressItem.total != 0 && scanProgressItem.progress != 0) {
                    ((ScanViewHolder) holder).progressBar.setIndeterminate(false);
                    ((ScanViewHolder) holder).progressBar.setMax(scanProgressItem.total);
                    ((ScanViewHolder) holder).progressBar.setProgress(scanProgressItem.progress);
                } else {
                    ((ScanViewHolder) holder).progressBar.setIndeterminate(true);
                }

                ((ScanViewHolder) holder).scanAction.setText(scanProgressItem.title);
                ((ScanViewHolder) holder).scanActionItem.setText(scanProgressItem.description);
            }

            ((ScanViewHolder) holder).statusTitle.setText(scanProgressItem.statusText);
            ((ScanViewHolder) holder).statusSubtitle.setText(scanProgressItem.subtitle);

            ((ScanViewHolder) holder).virusFoundCount.setText(String.format(context.getResources().getString(R.string.n), scanProgressItem.virusCount));

            // Each count is formatted with the same R.string.n pattern and coloured by its own
            // rule, falling back to black at zero so a recycled holder does not keep an earlier
            // colour.
            if (scanProgressItem.virusCount > 0) {
                (((ScanViewHolder) holder).virusFoundCount).setTextColor(context.getResources().getColor(R.color.primary_text_red));
            } else {
                (((ScanViewHolder) holder).virusFoundCount).setTextColor(context.getResources().getColor(R.color.primary_text_black));
            }

            ((ScanViewHolder) holder).adwareFoundCount.setText(String.format(context.getResources().getString(R.string.n), scanProgressItem.adwareCount));

            if (scanProgressItem.adwareCount > 0) {
                (((ScanViewHolder) holder).adwareFoundCount).setTextColor(context.getResources().getColor(R.color.primary_text_orange));
            } else {
                (((ScanViewHolder) holder).adwareFoundCount).setTextColor(context.getResources().getColor(R.color.primary_text_black));
            }

            ((ScanViewHolder) holder).potentialIssueCount.setText(String.format(context.getResources().getString(R.string.n), scanProgressItem.puaCount));

            if (scanProgressItem.puaCount > 0) {
                (((ScanViewHolder) holder).potentialIssueCount).setTextColor(context.getResources().getColor(R.color.primary_text_yellow));
            } else {
                (((ScanViewHolder) holder).potentialIssueCount).setTextColor(context.getResources().getColor(R.color.primary_text_black));
            }

            ((ScanViewHolder) holder).totalScannedCount.setText(String.format(context.getResources().getString(R.string.n), scanProgressItem.scannedTotal));
            // Red when any virus is counted; yellow for adware, potential issues, or no stored
            // report while idle; otherwise the OK icon. With all counts zero, no reports and a
            // scan running, the OK icon still shows.
            if (scanProgressItem.virusCount > 0) {
                (((ScanViewHolder) holder).statusImage).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_status_red));
                (((ScanViewHolder) holder).statusTitle).setTextColor(context.getResources().getColor(R.color.primary_text_red));
            } else if (scanProgressItem.adwareCount > 0 || scanProgressItem.puaCount > 0 ||
                    (resultStore.countAllReports() <= 0 && !ScanAllService.running)) {
                (((ScanViewHolder) holder).statusImage).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_status_yellow));
                (((ScanViewHolder) holder).statusTitle).setTextColor(context.getResources().getColor(R.color.primary_text_orange));
            } else {
                (((ScanViewHolder) holder).statusImage).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_status_ok));
                (((ScanViewHolder) holder).statusTitle).setTextColor(context.getResources().getColor(R.color.primary_text_green));
            }
        } else if (holder instanceof BoostViewHolder) {
            // shownAppCount and shownMemory hold the app and memory values last shown. A bind
            // animates only when the target differs, then records the target so the next bind
            // does not animate again.
            ScanLimits boostItem = (ScanLimits) item;

            // An empty TextView means the holder has never shown a value, so the count animates up
            // from 0 rather than from the recorded shownAppCount.
            if (((BoostViewHolder) holder).appText.getText() != null
                    && !(((BoostViewHolder) holder).appText.getText().toString().isEmpty())) {
                // With shownAppCount 5 and appCount 3 the text animates from 5 to 3 and
                // shownAppCount becomes 3, so a later bind with the same target skips the
                // animation; if animateAndFinish returns false the final value is written
                // directly.
                if (boostItem.appCount != boostItem.shownAppCount) {
                    if (!ScanUtils.animateAndFinish(boostItem.shownAppCount, boostItem.appCount, ((BoostViewHolder) holder).appText,
                            context.getResources().getString(R.string.n), context, PrivacyCardAdapter.this, boostItem, 1)) {
                        ((BoostViewHolder) holder).appText.setText(String.format(context.getResources().getString(R.string.n),
                                boostItem.appCount));
                    }

                    // Recorded at once, not when the animation ends, so a rebind during the
                    // animation does not start a second one.
                    boostItem.shownAppCount = boostItem.appCount;
                }
            } else {
                // Starting from 0 here covers a freshly created holder, since shownAppCount may
                // hold a value painted on a different holder.
                if (!ScanUtils.animateAndFinish(0, boostItem.appCount, ((BoostViewHolder) holder).appText,
                        context.getResources().getString(R.string.n), context, PrivacyCardAdapter.this, boostItem, 1)) {
                    ((BoostViewHolder) holder).appText.setText(String.format(context.getResources().getString(R.string.n),
                            boostItem.appCount));
                }

                // Recorded at once, as in the branch above.
                boostItem.shownAppCount = boostItem.appCount;
            }

            // Memory follows the same shown-versus-target rule as the app count, formatted with
            // the megabyte pattern.
            if (((BoostViewHolder) holder).memText.getText() != null
                    && !(((BoostViewHolder) holder).memText.getText().toString().isEmpty())) {
                // With shownMemory 300 and memory 120 the text animates from 300 down to 120, then
                // shownMemory becomes 120.
                if (boostItem.memory != boostItem.shownMemory) {
                    if (!ScanUtils.animateAndFinish(boostItem.shownMemory, boostItem.memory, ((BoostViewHolder) holder).memText,
                            context.getResources().getString(R.string.n_mb), context, PrivacyCardAdapter.this, boostItem, 2)) {
                        ((BoostViewHolder) holder).memText.setText(String.format(context.getResources().getString(R.string.n_mb),
                                boostItem.memory));
                    }

                    // Recorded at once so repeated binds compare against the new value.
                    boostItem.shownMemory = boostItem.memory;
                }
            } else {
                // A fresh memory view animates from 0, like the app count above.
                if (!ScanUtils.animateAndFinish(0, boostItem.memory, ((BoostViewHolder) holder).memText,
                        context.getResources().getString(R.string.n_mb), context, PrivacyCardAdapter.this, boostItem, 2)) {
                    ((BoostViewHolder) holder).memText.setText(String.format(context.getResources().getString(R.string.n_mb),
                            boostItem.memory));
                }

                // Same immediate record as the other three branches.
                boostItem.shownMemory = boostItem.memory;
            }

            ((BoostViewHolder) holder).tempText.setText(String.format(context.getResources().getString(R.string.n_fahrenheit_celsius), ScanUtils.toFahrenheit(boostItem.temperature), boostItem.temperature));
        } else if (holder instanceof ScanResultViewHolder) {
            // The threat is kept on the holder so its button clicks pass the threat that is bound
            // now, not one from an earlier bind of this recycled view.
            com.dalbefen.privacyshield.ThreatInfo historyItem = (com.dalbefen.privacyshield.ThreatInfo) item;

            (((ScanResultViewHolder) holder)).item = historyItem;

            ((ScanResultViewHolder) holder).appIcon.setImageDrawable(historyItem.icon);

            // Levels 100, 101 and 102 set the icon and rating colour; any other level changes
            // neither, so a recycled holder keeps the icon and colour of its previous bind.
            if (historyItem.level == 100) {
                ((ScanResultViewHolder) holder).superscriptIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_virus));
                (((ScanResultViewHolder) holder).securityRating).setTextColor(context.getResources().getColor(R.color.primary_text_red));
            } else if (historyItem.level == 101) {
                ((ScanResultViewHolder) holder).superscriptIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_adware));
                (((ScanResultViewHolder) holder).securityRating).setTextColor(context.getResources().getColor(R.color.primary_text_orange));
            } else if (historyItem.level == 102) {
                ((ScanResultViewHolder) holder).superscriptIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_potential_issue));
                (((ScanResultViewHolder) holder).securityRating).setTextColor(context.getResources().getColor(R.color.primary_text_yellow));
            }

            ((ScanResultViewHolder) holder).appName.setText(historyItem.appName);

            // The label becomes the rating text, and that text is what the type 1 and type 2
            // branches below compare with the potential-issue string.
            String s = historyItem.label;

            ((ScanResultViewHolder) holder).securityRating.setText(String.format(context.getResources().getConfiguration().locale, "%1$s", s));
            ((ScanResultViewHolder) holder).maliciousDetail.setText(historyItem.description);
            // An empty detail string hides its row with GONE so it takes no space; a non-empty one
            // shows it again, which matters for recycled holders.
            if (!historyItem.packageInfo.isEmpty()) {
                ((ScanResultViewHolder) holder).packageInfo.setVisibility(View.VISIBLE);
                (((ScanResultViewHolder) holder).packageInfo).setText(historyItem.packageInfo);
            } else {
                ((ScanResultViewHolder) holder).packageInfo.setVisibility(View.GONE);
            }

            if (!historyItem.versionInfo.isEmpty()) {
                ((ScanResultViewHolder) holder).versionInfo.setVisibility(View.VISIBLE);
                (((ScanResultViewHolder) holder).versionInfo).setText(historyItem.versionInfo);
            } else {
                ((ScanResultViewHolder) holder).versionInfo.setVisibility(View.GONE);
            }

            if (!historyItem.installDate.isEmpty()) {
                ((ScanResultViewHolder) holder).installDate.setVisibility(View.VISIBLE);
                (((ScanResultViewHolder) holder).installDate).setText(historyItem.installDate);
            } else {
                ((ScanResultViewHolder) holder).installDate.setVisibility(View.GONE);
            }

            // For apps the order of Ignore and Uninstall depends on the rating just set: a
            // potential issue offers Ignore on the main button, anything else Uninstall; the click
            // handler acts on whichever text a button carries.
            if (((ScanResultViewHolder) holder).item.type == 1) {
                ((ScanResultViewHolder) holder).slaveButton.setVisibility(View.VISIBLE);
                // Compares against the rating TextView after it was set above, so the outcome
                // follows historyItem.label.
                if (context.getResources().getString(R.string.potential_issue).contentEquals(((ScanResultViewHolder) holder).securityRating.getText())) {
                    (((ScanResultViewHolder) holder).masterButton).setText(context.getResources().getString(R.string.ignore));
                    ((ScanResultViewHolder) holder).slaveButton.setText(context.getResources().getString(R.string.uninstall));
                } else {
                    (((ScanResultViewHolder) holder).masterButton).setText(context.getResources().getString(R.string.uninstall));
                    ((ScanResultViewHolder) holder).slaveButton.setText(context.getResources().getString(R.string.ignore));
                }
            } else if (((ScanResultViewHolder) holder).item.type == 3) {
                (((ScanResultViewHolder) holder).masterButton).setText(context.getResources().getString(R.string.remove));
                ((ScanResultViewHolder) holder).slaveButton.setVisibility(View.INVISIBLE);
            } else if (((ScanResultViewHolder) holder).item.type == 2) {
                ((ScanResultViewHolder) holder).slaveButton.setVisibility(View.VISIBLE);
                // Type 2 uses Remove instead of Uninstall with the same ordering rule as apps;
                // types other than 1, 2 and 3 keep the button texts left by the previous bind.
                if (context.getResources().getString(R.string.potential_issue).contentEquals(((ScanResultViewHolder) holder).securityRating.getText())) {
                    (((ScanResultViewHolder) holder).masterButton).setText(context.getResources().getString(R.string.ignore));
                    ((ScanResultViewHolder) holder).slaveButton.setText(context.getResources().getString(R.string.remove));
                } else {
                    (((ScanResultViewHolder) holder).masterButton).setText(context.getResources().getString(R.string.remove));
                    ((ScanResultViewHolder) holder).slaveButton.setText(context.getResources().getString(R.string.ignore));
                }
            }
        } else if (holder instanceof SingleAdViewHolder) {
            // Single native ad
            NativeAd nativeAd = ((NativeAdHolder) item).nativeAd;

            // With no ad yet the card keeps its old content and the manager is asked to load ads.
            if (nativeAd != null) {
                View rootView = ((SingleAdViewHolder) holder).rootView;

                Context context = this.context;
                // Views are looked up on every bind, and every one except the media view may be
                // absent from the layout, hence the null checks before use.
                ImageView nativeAdIcon = (ImageView) rootView.findViewById(R.id.nativeAdIcon);
                TextView nativeAdTitle = (TextView) rootView.findViewById(R.id.nativeAdTitle);
                TextView nativeAdBody = (TextView) rootView.findViewById(R.id.nativeAdBody);
                Button nativeAdCallToAction = (Button) rootView.findViewById(R.id.nativeAdCallToAction);
                RelativeLayout adChoicesContainer = (RelativeLayout) rootView.findViewById(R.id.ad_choices_container);
                MediaView nativeAdMedia = (MediaView) rootView.findViewById(R.id.nativeAdMedia);

                String callToAction = nativeAd.getAdCallToAction();
                // The call-to-action and title are replaced only when non-empty, so a missing
                // value leaves the previous text in place; the body is set whenever it is
                // non-null.
                if (callToAction != null && nativeAdCallToAction != null && !callToAction.isEmpty()) {
                    nativeAdCallToAction.setText(callToAction);
                }

                String title = nativeAd.getAdTitle();
                if (title != null && nativeAdTitle != null && !title.isEmpty()) {
                    nativeAdTitle.setText(title);
                }

                String body = nativeAd.getAdBody();
                if (body != null && nativeAdBody != null) {
                    nativeAdBody.setText(body);
                }

                if (nativeAdIcon != null) {
                    // The icon is fetched and placed by the ad SDK's static helper.
                    NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);
                }

                NativeAd.Image coverImage = nativeAd.getAdCoverImage();
                // Without a cover image the media view keeps whatever layout and ad it already
                // had.
                if (coverImage != null) {
                    int width = coverImage.getWidth();
                    int height = coverImage.getHeight();

                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    // The default display's metrics give the screen size in pixels used for the
                    // media view's width and cap.
                    display.getMetrics(outMetrics);

                    // Example: a screen 1080 px wide with dpToPx returning 48 gives 1032; a 1200
                    // by 628 image then scales to 1032 / 1200 × 628 = 540.08, truncated to 540.
                    int adjustedWidth = outMetrics.widthPixels - ScanUtils.dpToPx(context, 16);
                    int maxAdHeight = outMetrics.heightPixels;
                    // Dividing as double keeps the aspect ratio; a width of 0 gives an infinite
                    // value that the int cast turns into Integer.MAX_VALUE, so the cap below
                    // applies, unless height is also 0, when the NaN result casts to 0.
                    int adjustedHeight = (int) (adjustedWidth / (double) width * height);

                    // The height is capped at a third of the screen height: on a 1920 px tall
                    // screen the limit is 640, so the 540 from the example is kept.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(adjustedWidth, Math.min(adjustedHeight, maxAdHeight / 3));
                    nativeAdMedia.setLayoutParams(params);

                    // Set the Media view.
                    nativeAdMedia.setNativeAd(nativeAd);
                }

                // Add adChoices icon
                if (adChoicesContainer != null) {
                    AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd);
                    // A rebound row drops the icon of its previous bind first.
                    adChoicesContainer.removeAllViews();
                    // The icon is rebuilt for the ad bound now, so the container holds only this
                    // ad's AdChoicesView.
                    adChoicesContainer.addView(adChoicesView);
                }

                // Registering the whole card lets the ad SDK handle taps anywhere on it.
                nativeAd.registerViewForInteraction(rootView);

                // setOnClickListener replaces the listener the holder set in its constructor, so
                // after a bind a tap on this button runs this toast directly.
                Button btnThanks = ((Button) (((SingleAdViewHolder) holder).rootView).findViewById(R.id.btn_thanks));
                if (btnThanks != null) {
                    btnThanks.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(context, R.string.ad_thanks_tips, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                if (adsManager != null) {
                    // Only a load is requested here; the card shows an ad on a later bind.
                    adsManager.loadAds();
                }
            }
        } else if (holder instanceof ScrollAdViewHolder) {
            // Scrollable native ads are filled by their NativeAdScrollView

        } else if (holder instanceof EventViewHolder) {
            // The cast relies on getItemViewType having mapped ItemHolder to 106, the type that
            // builds an EventViewHolder.
            com.dalbefen.privacyshield.ItemHolder eventCard = (com.dalbefen.privacyshield.ItemHolder) item;

            if (eventCard != null) {
                // A null entry list is treated as empty. Only the first three entries are shown:
                // title goes to the description and date to the date.
                List<NameValueEntry> valueEntryList = eventCard.items != null ? eventCard.items : new ArrayList<NameValueEntry>();

                // Rows fill from the first three entries in list order: with two entries rows one
                // and two show and row three is INVISIBLE, keeping its space; with none the empty
                // hint replaces row one.
                if (valueEntryList.size() > 0) {
                    (((EventViewHolder) holder).event1Container).setVisibility(View.VISIBLE);
                    (((EventViewHolder) holder).emptyHint).setVisibility(View.GONE);
                    (((EventViewHolder) holder).desc1).setText(valueEntryList.get(0).title);
                    (((EventViewHolder) holder).date1).setText(valueEntryList.get(0).date);
                } else {
                    (((EventViewHolder) holder).event1Container).setVisibility(View.INVISIBLE);
                    (((EventViewHolder) holder).emptyHint).setVisibility(View.VISIBLE);
                }

                // Row two shows only when a second entry exists.
                if (valueEntryList.size() > 1) {
                    (((EventViewHolder) holder).event2Container).setVisibility(View.VISIBLE);
                    (((EventViewHolder) holder).desc2).setText(valueEntryList.get(1).title);
                    (((EventViewHolder) holder).date2).setText(valueEntryList.get(1).date);
                } else {
                    (((EventViewHolder) holder).event2Container).setVisibility(View.INVISIBLE);
                }

                // Row three shows only when a third entry exists; entries past the third are not
                // shown on this card.
                if (valueEntryList.size() > 2) {
                    (((EventViewHolder) holder).event3Container).setVisibility(View.VISIBLE);
                    (((EventViewHolder) holder).desc3).setText(valueEntryList.get(2).title);
                    (((EventViewHolder) holder).date3).setText(valueEntryList.get(2).date);
                } else {
                    (((EventViewHolder) holder).event3Container).setVisibility(View.INVISIBLE);
                }
            } else {
                SimpleDateFormat format = new SimpleDateFormat("LLL dd, hh:mma",
                        context.getResources().getConfiguration().locale);
                (((EventViewHolder) holder).date1).setText(format.format(new Date(System.currentTimeMillis())));
            }
        } else if (holder instanceof BannerAdViewHolder) {
            ((BannerAdViewHolder) holder).bannerItem = (Marker) item;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Type 0 means the element was null or of an unmapped class, and no holder is built for
        // it.
        if (viewType == 0) {
            return null;
        }

        if (viewType == 101) {
            // The scan card's two buttons have no fixed role; each callback reads the tapped
            // button's text, set during bind, to decide between starting a scan and resolving all
            // threats.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_scan, parent, false);
            holder = new ScanViewHolder(view, new ScanViewHolder.ScanListener() {
                @Override
                public void onMasterClick(Button button) {
                    // "deep scan" text on either button starts the scan service through startScan.
                    if (context.getResources().getString(R.string.deep_scan).contentEquals(button.getText())) {
                        startScan();
                    } else if (context.getResources().getString(R.string.resolve_all).contentEquals(button.getText())) {
                        // The guard is set before the dialog appears and is cleared by yes,
                        // cancel, back or an empty count, so a second tap while the dialog is open
                        // is ignored.
                        if (!resolving) {
                            resolving = true;

                            // This pass only counts for the dialog text and changes nothing; each
                            // threat lands in at most one count, checked in order: potential issue
                            // (non-file) as ignore, type 3 as file, type 2 as file or app by its
                            // path, type 1 as app, other types not counted.
                            int ignoreCount = 0;
                            int fileCount = 0;
                            int appCount = 0;

                            for (Object object : items) {
                                if (object instanceof com.dalbefen.privacyshield.ThreatInfo) {
                                    com.dalbefen.privacyshield.ThreatInfo historyItem = (com.dalbefen.privacyshield.ThreatInfo) object;

                                    if (historyItem.label.equals(context.getResources().getString(R.string.potential_issue)) &&
                                            historyItem.type != 3) {
                                        ++ignoreCount;
                                    } else if (historyItem.type == 3) {
                                        ++fileCount;
                                    } else if (historyItem.type == 2) {
                                        // A type 2 packageName that starts with the path separator
                                        // is counted as a file: "/sdcard/x.apk" adds to fileCount,
                                        // "com.example" to appCount.
                                        if (historyItem.packageName.startsWith(File.separator)) {
                                            ++fileCount;
                                        } else {
                                            ++appCount;
                                        }
                                    } else if (historyItem.type == 1) {
                                        ++appCount;
                                    }
                                }
                            }

                            // With all three counts zero no dialog appears and the guard is
                            // released at once.
                            if (fileCount + appCount + ignoreCount > 0) {
                                // The message is joined from pieces: with appCount 2, fileCount 0
                                // and ignoreCount 1 it is the intro, the uninstall phrase with 2,
                                // the ignore phrase with 1 and the closing question.
                                String alertMsg = context.getResources().getString(R.string.you_are_about_to_);

                                if (appCount > 0) {
                                    alertMsg += String.format(context.getResources().getString(R.string._uninstall_n_apps), appCount);
                                }

                                if (fileCount > 0) {
                                    alertMsg += String.format(context.getResources().getString(R.string._delete_n_files), fileCount);
                                }

                                if (ignoreCount > 0) {
                                    alertMsg += String.format(context.getResources().getString(R.string._ignore_n_issues), ignoreCount);
                                }

                                alertMsg += context.getResources().getString(R.string._do_you_really_want_to_continue);

                                AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.resolve_all);

                                builder.setMessage(alertMsg);
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // An explicit iterator is used so it.remove can drop the
                                        // current element without ConcurrentModificationException;
                                        // removal only happens when the element's position is
                                        // above 0, so an element at index 0 is never removed by
                                        // this loop.
                                        for (Iterator<Object> it = items.iterator(); it.hasNext(); ) {
                                            Object object = it.next();

                                            if (object instanceof com.dalbefen.privacyshield.ThreatInfo) {
                                                com.dalbefen.privacyshield.ThreatInfo historyItem = (com.dalbefen.privacyshield.ThreatInfo) object;

                                                // Potential issues that are not files are ignored
                                                // rather than removed, using the application's item
                                                // for the package rather than the store's report.
                                                if (historyItem.label.equals(context.getResources().getString(R.string.potential_issue)) &&
                                                        historyItem.type != 3) {
                                                    ScanSettings scanSettings = WAApplication.getInstance().getItem(historyItem.packageName);
                                                    // The ignored event is only recorded when the
                                                    // application has an item for this package.
                                                    if (scanSettings != null) {
                                                        scanSettings.status = 1;

                                                        ThreatNotifier.recordIgnoredEvent(context, scanSettings);
                                                        com.dalbefen.privacyshield.ItemHolder eventCard = ThreatNotifier.attachEvents(context, items);
                                                        if (eventCard != null) {
                                                            notifyItemChanged(items.indexOf(eventCard));
                                                        }
                                                    }

                                                    // Same split as ignoreItem: during a scan the full
                                                    // item is written back and the package leaves the
                                                    // flagged set; when idle only the stored status
                                                    // changes.
                                                    if (ScanAllService.running) {
                                                        WAApplication.getInstance().privacyHelper.flaggedItems.remove(historyItem.packageName);
                                                        SecurityDatabase.getInstance(context).insertReport(scanSettings);
                                                    } else {
                                                        SecurityDatabase.getInstance(context).updateReportStatus(historyItem.packageName, 1);
                                                    }

                                                    // The index is read before it.remove so
                                                    // notifyItemRemoved gets the position the row had.
                                                    int position = items.indexOf(historyItem);

                                                    if (position > 0) {
                                                        it.remove();
                                                        notifyItemRemoved(position);

                                                        com.dalbefen.privacyshield.ItemHolder eventCard = ThreatNotifier.attachEvents(context, items);
                                                        if (eventCard != null) {
                                                            notifyItemChanged(items.indexOf(eventCard));
                                                        }
                                                    }
                                                } else if (historyItem.type == 3) {
                                                    // File threats are deleted by their packageName
                                                    // path, as in resolveItem; only a file that is gone
                                                    // afterwards loses its card.
                                                    ScanUtils.deleteFile(context, historyItem.packageName); // remove leftover

                                                    if (!new File(historyItem.packageName).exists()) {
                                                        // deleteFile dropped the report and recorded the event
                                                        WAApplication.getInstance().privacyHelper.flaggedItems.remove(historyItem.packageName);
                                                        WAApplication.getInstance().removeItem(historyItem.packageName);

                                                        int position = items.indexOf(historyItem);

                                                        if (position > 0) {
                                                            it.remove();

                                                            // update user interface
                                                            notifyItemRemoved(position);

                                                            ItemHolder eventCard = ThreatNotifier.attachEvents(context, items);
                                                            if (eventCard != null) {
                                                                notifyItemChanged(items.indexOf(eventCard));
                                                            }
                                                        }
                                                    }
                                                } else if (historyItem.type == 1) {
                                                    // Apps are not uninstalled inside the loop; their
                                                    // names are queued and handled by the loop after it.
                                                    String pkg = ((com.dalbefen.privacyshield.ThreatInfo) object).packageName;

                                                    // remember package name to uninstall afterwards
                                                    WAApplication.packageNames.add(pkg);
                                                } else {
                                                    // Other types go by sourceDir as in resolveItem, but
                                                    // only the isSuperUserInstalled route is tried here:
                                                    // no su probe and no dialog, so without it the file
                                                    // stays and so does its card.
                                                    File f = new File(historyItem.sourceDir);

                                                    // remove leftover (may need superuser right)
                                                    if (f.exists()) {
                                                        ShellExecutor executor = new ShellExecutor();
                                                        boolean installed = ShellExecutor.isSuperUserInstalled();
                                                        if (installed) {
                                                            // Same remount, attribute clear and remove commands
                                                            // as in resolveItem, with the path quoted.
                                                            executor.execCommands(new String[]{
                                                                    "mount -o remount /system",
                                                                    "chattr -ia " + shellQuote(historyItem.sourceDir),
                                                                    "rm " + shellQuote(historyItem.sourceDir)
                                                            }, true, context.getFilesDir().getAbsolutePath(), 10000);
                                                        }
                                                    }

                                                    // Cleanup follows resolveItem's order for this kind,
                                                    // and again depends only on the file being absent.
                                                    if (!f.exists()) {
                                                        WAApplication.getInstance().privacyHelper.flaggedItems.remove(historyItem.packageName);
                                                        ThreatNotifier.recordRemovedEvent(context, historyItem.entry);
                                                        resultStore.deleteReport(historyItem.packageName);
                                                        WAApplication.getInstance().removeItem(historyItem.packageName);

                                                        int position = items.indexOf(historyItem);

                                                        if (position > 0) {
                                                            it.remove();

                                                            // update user interface
                                                            notifyItemRemoved(position);

                                                            com.dalbefen.privacyshield.ItemHolder eventCard = ThreatNotifier.attachEvents(context, items);
                                                            if (eventCard != null) {
                                                                notifyItemChanged(items.indexOf(eventCard));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Each pass takes the head of the queue and finally always
                                        // drops it. With queue [a, b]: if a's uninstall screen
                                        // opens, the break ends the loop and only a is dropped,
                                        // leaving b queued; if a no longer exists, its card is
                                        // removed, a is dropped and the loop tries b.
                                        while (WAApplication.packageNames.size() > 0) {
                                            String pkg = WAApplication.packageNames.get(0);

                                            try {
                                                // open the uninstall screen for the first pending package that still exists
                                                ScanUtils.openPackageUninstall(context, pkg);
                                                break;
                                            } catch (ActivityNotFoundException e) {
                                                // The iterator has no index, so position counts the
                                                // elements passed to give the removed row's index
                                                // for notifyItemRemoved.
                                                int position = 0;
                                                for (Iterator<Object> it = items.iterator(); it.hasNext(); ) {
                                                    Object object = it.next();

                                                    if (object instanceof com.dalbefen.privacyshield.ThreatInfo &&
                                                            ((com.dalbefen.privacyshield.ThreatInfo) object).packageName.equals(pkg)) {
                                                        it.remove();

                                                        // update user interface
                                                        notifyItemRemoved(position);

                                                        com.dalbefen.privacyshield.ItemHolder eventCard = ThreatNotifier.attachEvents(context, items);
                                                        if (eventCard != null) {
                                                            notifyItemChanged(items.indexOf(eventCard));
                                                        }

                                                        break;
                                                    }

                                                    position++;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                break;
                                            } finally {
                                                WAApplication.packageNames.remove(0);
                                            }
                                        }

                                        // Row 0 is redrawn before the guard is released, so
                                        // whatever card sits there re-reads the list after this
                                        // pass.
                                        notifyItemChanged(0);
                                        resolving = false;
                                    }
                                })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            // Cancel makes no change and only releases the guard.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                resolving = false;
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            // Without this listener a dialog closed by back or an
                                            // outside tap would leave resolving true and block
                                            // every later "resolve all".
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                // Back or a tap outside closes it without a button.
                                                resolving = false;
                                            }
                                        }).create().show();
                            } else {
                                resolving = false;
                            }
                        }
                    }
                }

                // Mirrors onMasterClick line for line, so the slave button behaves the same
                // whichever text it carries; a change to one handler needs the same change in the
                // other.
                @Override
                public void onSlaveClick(Button button) {
                    // "deep scan" on the second button starts the service, exactly as from the
                    // main button.
                    if (context.getResources().getString(R.string.deep_scan).contentEquals(button.getText())) {
                        startScan();
                    } else if (context.getResources().getString(R.string.resolve_all).contentEquals(button.getText())) {
                        // Shares the same resolving field with onMasterClick, so a tap on either
                        // button is blocked while the other's dialog is open.
                        if (!resolving) {
                            resolving = true;

                            // Same counting rules as onMasterClick, used only for the dialog text.
                            int ignoreCount = 0;
                            int fileCount = 0;
                            int appCount = 0;

                            for (Object object : items) {
                                if (object instanceof com.dalbefen.privacyshield.ThreatInfo) {
                                    com.dalbefen.privacyshield.ThreatInfo historyItem = (com.dalbefen.privacyshield.ThreatInfo) object;

                                    if (historyItem.label.equals(context.getResources().getString(R.string.potential_issue)) &&
                                            historyItem.type != 3) {
                                        ++ignoreCount;
                                    } else if (historyItem.type == 3) {
                                        ++fileCount;
                                    } else if (historyItem.type == 2) {
                                        if (historyItem.packageName.startsWith(File.separator)) {
                                            ++fileCount;
                                        } else {
                                            ++appCount;
                                        }
                                    } else if (historyItem.type == 1) {
                                        ++appCount;
                                    }
                                }
                            }

                            // Nothing to resolve releases the guard without a dialog.
                            if (fileCount + appCount + ignoreCount > 0) {
                                String alertMsg = context.getResources().getString(R.string.you_are_about_to_);

                                if (appCount > 0) {
                                    alertMsg += String.format(context.getResources().getString(R.string._uninstall_n_apps), appCount);
                                }

                                if (fileCount > 0) {
                                    alertMsg += String.format(context.getResources().getString(R.string._delete_n_files), fileCount);
                                }

                                if (ignoreCount > 0) {
                                    alertMsg += String.format(context.getResources().getString(R.string._ignore_n_issues), ignoreCount);
                                }

                                alertMsg += context.getResources().getString(R.string._do_you_really_want_to_continue);

                                AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.resolve_all);

                                builder.setMessage(alertMsg);
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Same removal pass as onMasterClick; only elements above
                                        // index 0 are removed.
                                        for (Iterator<Object> it = items.iterator(); it.hasNext(); ) {
                                            Object object = it.next();

                                            if (object instanceof com.dalbefen.privacyshield.ThreatInfo) {
                                                com.dalbefen.privacyshield.ThreatInfo historyItem = (com.dalbefen.privacyshield.ThreatInfo) object;

                                                if (historyItem.label.equals(context.getResources().getString(R.string.potential_issue)) &&
                                                        historyItem.type != 3) {
                                                    ScanSettings scanSettings = WAApplication.getInstance().getItem(historyItem.packageName);
                                                    if (scanSettings != null) {
                                                        scanSettings.status = 1;

                                                        ThreatNotifier.recordIgnoredEvent(context, scanSettings);
                                                        com.dalbefen.privacyshield.ItemHolder eventCard = ThreatNotifier.attachEvents(context, items);
                                                        if (eventCard != null) {
                                                            notifyItemChanged(items.indexOf(eventCard));
                                                        }
                                                    }

                                                    if (ScanAllService.running) {
                                                        WAApplication.getInstance().privacyHelper.flaggedItems.remove(historyItem.packageName);
                                                        SecurityDatabase.getInstance(context).insertReport(scanSettings);
                                                    } else {
                                                        SecurityDatabase.getInstance(context).updateReportStatus(historyItem.packageName, 1);
                                                    }

                                                    int position = items.indexOf(historyItem);

                                                    if (position > 0) {
                                                        it.remove();
                                                        notifyItemRemoved(position);

                                                        com.dalbefen.privacyshield.ItemHolder eventCard = ThreatNotifier.attachEvents(context, items);
                                                        if (eventCard != null) {
                                                            notifyItemChanged(items.indexOf(eventCard));
                                                        }
                                                    }
                                                } else if (historyItem.type == 3) {
                                                    // File threats are deleted by their packageName path
                                                    // and keep their card if the file remains.
                                                    ScanUtils.deleteFile(context, historyItem.packageName); // remove leftover

                                                    if (!new File(historyItem.packageName).exists()) {
                                                        // deleteFile dropped the report and recorded the event
                                                        WAApplication.getInstance().privacyHelper.flaggedItems.remove(historyItem.packageName);
                                                        WAApplication.getInstance().removeItem(historyItem.packageName);

                                                        int position = items.indexOf(historyItem);

                                                        if (position > 0) {
                                                            it.remove();

                                                            // update user interface
                                                            notifyItemRemoved(position);

                                                            ItemHolder eventCard = ThreatNotifier.attachEvents(context, items);
                                                            if (eventCard != null) {
                                                                notifyItemChanged(items.indexOf(eventCard));
                                                            }
                                                        }
                                                    }
                                                } else if (historyItem.type == 1) {
                                                    // Queued for the uninstall loop after this pass.
                                                    String pkg = ((com.dalbefen.privacyshield.ThreatInfo) object).packageName;

                                                    // remember package name to uninstall afterwards
                                                    WAApplication.packageNames.add(pkg);
                                                } else {
                                                    // Only the isSuperUserInstalled route is tried, with
                                                    // no probe or dialog.
                                                    File f = new File(historyItem.sourceDir);

                                                    // remove leftover (may need superuser right)
                                                    if (f.exists()) {
                                                        ShellExecutor executor = new ShellExecutor();
                                                        boolean installed = ShellExecutor.isSuperUserInstalled();
                                                        if (installed) {
                                                            executor.execCommands(new String[]{
                                                                    "mount -o remount /system",
                                                                    "chattr -ia " + shellQuote(historyItem.sourceDir),
                                                                    "rm " + shellQuote(historyItem.sourceDir)
                                                            }, true, context.getFilesDir().getAbsolutePath(), 10000);
                                                        }
                                                    }

                                                    if (!f.exists()) {
                                                        WAApplication.getInstance().privacyHelper.flaggedItems.remove(historyItem.packageName);
                                                        ThreatNotifier.recordRemovedEvent(context, historyItem.entry);
                                                        resultStore.deleteReport(historyItem.packageName);
                                                        WAApplication.getInstance().removeItem(historyItem.packageName);

                                                        int position = items.indexOf(historyItem);

                                                        if (position > 0) {
                                                            it.remove();

                                                            // update user interface
                                                            notifyItemRemoved(position);

                                                            com.dalbefen.privacyshield.ItemHolder eventCard = ThreatNotifier.attachEvents(context, items);
                                                            if (eventCard != null) {
                                                                notifyItemChanged(items.indexOf(eventCard));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Same head-of-queue drain as in onMasterClick: one
                                        // uninstall screen opens at most, and packages that no
                                        // longer exist lose their cards.
                                        while (WAApplication.packageNames.size() > 0) {
                                            String pkg = WAApplication.packageNames.get(0);

                                            try {
                                                // open the uninstall screen for the first pending package that still exists
                                                ScanUtils.openPackageUninstall(context, pkg);
                                                break;
                                            } catch (ActivityNotFoundException e) {
                                                int position = 0;
                                                for (Iterator<Object> it = items.iterator(); it.hasNext(); ) {
                                                    Object object = it.next();

                                                    if (object instanceof com.dalbefen.privacyshield.ThreatInfo &&
                                                            ((com.dalbefen.privacyshield.ThreatInfo) object).packageName.equals(pkg)) {
                                                        it.remove();

                                                        // update user interface
                                                        notifyItemRemoved(position);

                                                        com.dalbefen.privacyshield.ItemHolder eventCard = ThreatNotifier.attachEvents(context, items);
                                                        if (eventCard != null) {
                                                            notifyItemChanged(items.indexOf(eventCard));
                                                        }

                                                        break;
                                                    }

                                                    position++;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                break;
                                            } finally {
                                                WAApplication.packageNames.remove(0);
                                            }
                                        }

                                        // Row 0 is redrawn and the guard released, as in
                                        // onMasterClick.
                                        notifyItemChanged(0);
                                        resolving = false;
                                    }
                                })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Releases the guard only.
                                                resolving = false;
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                // Back or a tap outside closes it without a button.
                                                resolving = false;
                                            }
                                        }).create().show();
                            } else {
                                resolving = false;
                            }
                        }
                    }
                }
            });
        } else if (viewType == 103) {
            // The boost card gets no callback; its holder handles its button itself through the
            // adapter's context and list.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_boost, parent, false);
            holder = new BoostViewHolder(view);
        } else if (viewType == 102) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_scanresult, parent, false);
            // Either button on a threat card acts by its text: Uninstall or Remove calls
            // resolveItem, Ignore calls ignoreItem, so the label order chosen during bind decides
            // what each button does.
            holder = new ScanResultViewHolder(view, new ScanResultViewHolder.ScanResultListener() {
                @Override
                public void onMasterClick(Button button, com.dalbefen.privacyshield.ThreatInfo threat) {
                    // Uninstall and Remove both go through resolveItem, which then branches on the
                    // threat's type, not on the label.
                    if (context.getResources().getString(R.string.uninstall).contentEquals(button.getText()) ||
                            context.getResources().getString(R.string.remove).contentEquals(button.getText())) {
                        resolveItem(threat);
                    } else if (context.getResources().getString(R.string.ignore).contentEquals(button.getText())) {
                        ignoreItem(threat);
                    }
                }

                @Override
                public void onSlaveClick(Button button, ThreatInfo threat) {
                    // The slave button follows the same text rules as the master button.
                    if (context.getResources().getString(R.string.uninstall).contentEquals(button.getText()) ||
                            context.getResources().getString(R.string.remove).contentEquals(button.getText())) {
                        resolveItem(threat);
                    } else if (context.getResources().getString(R.string.ignore).contentEquals(button.getText())) {
                        ignoreItem(threat);
                    }
                }
            });
        } else if (viewType == 104) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_ad_safe_single, parent, false);
            // The holder gets the shared ads manager and the adapter's context for its thanks
            // toast.
            holder = new SingleAdViewHolder(view, context, adsManager);
        } else if (viewType == 105) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_ad_safe_hscroll, parent, false);
            // The strip is created together with the holder, not during bind; bind leaves this
            // card untouched.
            holder = new ScrollAdViewHolder(view);

            if (adScrollView != null) {
                ((ScrollAdViewHolder) holder).adContainer.removeView(adScrollView);
            }

            // A new strip is built for each new holder of this type and the field then points at
            // it; the provider below builds one view per ad and unregisters it when the strip
            // discards that view.
            adScrollView = new NativeAdScrollView(context, adsManager, new NativeAdScrollView.AdViewProvider() {
                @Override
                public View createView(NativeAd nativeAd, int i) {
                    // Inflated without a parent, so the strip decides where the view is attached.
                    View rootView = LayoutInflater.from(context).inflate(R.layout.facebook_ad_multi, null);

                    Context context = PrivacyCardAdapter.this.context;
                    ImageView nativeAdIcon = (ImageView) rootView.findViewById(R.id.nativeAdIcon);
                    TextView nativeAdTitle = (TextView) rootView.findViewById(R.id.nativeAdTitle);
                    TextView nativeAdBody = (TextView) rootView.findViewById(R.id.nativeAdBody);
                    Button nativeAdCallToAction = (Button) rootView.findViewById(R.id.nativeAdCallToAction);
                    ImageView nativeAdCoverImage = (ImageView) rootView.findViewById(R.id.nativeAdCoverImage);

                    // Setting the Text like below
                    String callToAction = nativeAd.getAdCallToAction();
                    // Unlike the single-ad card, these views are used without null checks, so the
                    // layout must contain all five ids.
                    if (callToAction != null && !callToAction.isEmpty()) {
                        nativeAdCallToAction.setText(callToAction);
                    }

                    String title = nativeAd.getAdTitle();
                    if (title != null && !title.isEmpty()) {
                        nativeAdTitle.setText(title);
                    }

                    String body = nativeAd.getAdBody();
                    if (body != null) {
                        nativeAdBody.setText(body);
                    }

                    NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

                    NativeAd.Image coverImage = nativeAd.getAdCoverImage();
                    if (coverImage != null) {
                        int width = coverImage.getWidth();
                        int height = coverImage.getHeight();

                        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        Display display = windowManager.getDefaultDisplay();
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        display.getMetrics(outMetrics);

                        // Same scaling as the single-ad card but with 56 dp taken off: on a 1080
                        // px screen with dpToPx returning 168 the width is 912, and a 1200 by 628
                        // image becomes 912 / 1200 × 628 = 477.28, truncated to 477.
                        int adjustedWidth = outMetrics.widthPixels - ScanUtils.dpToPx(context, 56);
                        int maxAdHeight = outMetrics.heightPixels;
                        int adjustedHeight = (int) (height * (adjustedWidth / (double) width));

                        // The height is capped at a third of the screen height, as on the
                        // single-ad card.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(adjustedWidth, Math.min(adjustedHeight, maxAdHeight / 3));
                        nativeAdCoverImage.setLayoutParams(params);

                        // Set the Cover Image
                        NativeAd.downloadAndDisplayImage(coverImage, nativeAdCoverImage);
                    }

                    // Registering the root makes the whole item tappable for this ad.
                    nativeAd.registerViewForInteraction(rootView);

                    return rootView;
                }

                @Override
                public void destroyView(NativeAd nativeAd, View view) {
                    // Reverses registerViewForInteraction for a view the strip no longer shows.
                    nativeAd.unregisterView();
                }
            });

            ((ScrollAdViewHolder) holder).adContainer.addView(adScrollView);
        } else if (viewType == 106) {
            // Event viewer
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_event, parent, false);
            // The card's action button opens EventViewerActivity; the rows themselves carry no
            // click handling.
            holder = new EventViewHolder(view, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start event viewer
                    context.startActivity(new Intent(context, EventViewerActivity.class));
                }
            });
        } else if (viewType == 107) {
            // AdMob banner ad
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_admob_banner, parent, false);
            // Remove only takes effect when the Marker is found above index 0; then the row is
            // removed and bannerRemoved is set.
            holder = new BannerAdViewHolder(view, new BannerAdViewHolder.BannerListener() {
                @Override
                public void onThanks() {
                    Toast.makeText(context, R.string.ad_thanks_tips, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onRemove(Marker item) {
                    // indexOf uses the Marker stored on the holder at bind time.
                    int index = items.indexOf(item);

                    if (index > 0) {
                        items.remove(index);
                        notifyItemRemoved(index);

                        bannerRemoved = true;
                    }
                }
            });
        }

        return holder;
    }

    /**
     * Holds the container into which onCreateViewHolder adds the horizontal ad strip.
     */
    public static final class ScrollAdViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout adContainer;

        public View rootView;

        public ScrollAdViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            adContainer = (LinearLayout) itemView.findViewById(R.id.ad_container);
        }
    }
    /**
     * Wires the thanks button to a toast through ThanksListener; a bind with a loaded ad replaces
     * that click listener with its own, which shows the same toast.
     */
    public static final class SingleAdViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
        public NativeAdsManager adsManager;

        public ThanksListener thanksListener;
        public View rootView;

        public SingleAdViewHolder(View itemView, final Context context, NativeAdsManager adsManager) {
            super(itemView);
            rootView = itemView;
            this.adsManager = adsManager;
            thanksListener = new ThanksListener() {
                @Override
                public void onThanks() {
                    Toast.makeText(context, R.string.ad_thanks_tips, Toast.LENGTH_LONG).show();
                }
            };

            Button btnThanks = (Button) itemView.findViewById(R.id.btn_thanks);
            // The thanks button is optional in the layout, so the listener is attached only when
            // it exists.
            if (btnThanks != null) {
                btnThanks.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // Only the thanks button id is handled; clicks from any other view do nothing.
            switch (v.getId()) {
                case R.id.btn_thanks:
                    thanksListener.onThanks();
                    break;
            }
        }

        public interface ThanksListener {
            void onThanks();
        }
    }

    /**
     * bannerItem is assigned on each bind so a tap on the main button reports the Marker now
     * shown; both buttons must exist in the layout because their lookups are used without null
     * checks.
     */
    public static final class BannerAdViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
        public Marker bannerItem;

        public BannerListener listener;
        public View rootView;

        public BannerAdViewHolder(View itemView, BannerListener listener) {
            super(itemView);
            rootView = itemView;
            this.listener = listener;

            itemView.findViewById(R.id.btn_master).setOnClickListener(this);
            itemView.findViewById(R.id.btn_thanks).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The thanks button only toasts, and the main button asks the listener to remove this
            // banner's Marker.
            switch (v.getId()) {
                case R.id.btn_thanks:
                    listener.onThanks();
                    break;
                case R.id.btn_master:
                    listener.onRemove(bannerItem);
                    break;
            }
        }

        public interface BannerListener {
            void onThanks();
            void onRemove(Marker item);
        }
    }

    /**
     * Declared as an inner class so its click handler can use the adapter's context, items and
     * notify calls directly.
     */
    public final class BoostViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
        public Button boostButton;

        private TextView tempText;
        private TextView memText;
        private TextView appText;

        public BoostViewHolder(View itemView) {
            super(itemView);

            tempText = (TextView) itemView.findViewById(R.id.temp_n);
            memText = (TextView) itemView.findViewById(R.id.mem_n);
            appText = (TextView) itemView.findViewById(R.id.app_n);

            boostButton = (Button) itemView.findViewById(R.id.btn_master);
            // The button is looked up without a null check, so the layout must contain btn_master.
            boostButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_master:
                    try {
                        // WAApplication.boosted makes the boost one-shot. Once it is true,
                        // further taps only show a toast, and nothing in this class resets it.
                        if (WAApplication.boosted) {
                            Toast.makeText(context, R.string.boosted_just_now, Toast.LENGTH_SHORT).show();
                        } else {
                            WAApplication.boosted = true;

                            com.dalbefen.privacyshield.ItemHolder eventCard = null;

                            // Every ScanLimits in the list has its app count and memory set to 0,
                            // and this holder's text views animate from the shown values toward 0:
                            // with shownAppCount 7 the app text counts down from 7 to 0.
                            for (Object object : items) {
                                if (object instanceof ScanLimits) {
                                    ScanLimits scanLimits = (ScanLimits) object;

                                    scanLimits.appCount = 0;
                                    scanLimits.memory = 0;

                                    // animate the app and memory counters down to 0
                                    if (appText.getText() != null && !(appText.getText().toString().isEmpty())) {
                                        // After the zeroing above this compares 0 with the last
                                        // shown value, so an already-zero card does not animate.
                                        if (scanLimits.appCount != scanLimits.shownAppCount) {
                                            if (!ScanUtils.animateAndFinish(scanLimits.shownAppCount, scanLimits.appCount, appText,
                                                    context.getResources().getString(R.string.n), context, PrivacyCardAdapter.this, scanLimits, 1)) {
                                                appText.setText(String.format(context.getResources().getString(R.string.n),
                                                        scanLimits.appCount));
                                            }

                                            scanLimits.shownAppCount = scanLimits.appCount;
                                        }
                                    } else {
                                        // A blank text view starts from 0, and with the target
                                        // also 0 only the final value is written.
                                        if (!ScanUtils.animateAndFinish(0, scanLimits.appCount, appText,
                                                context.getResources().getString(R.string.n), context, PrivacyCardAdapter.this, scanLimits, 1)) {
                                            appText.setText(String.format(context.getResources().getString(R.string.n),
                                                    scanLimits.appCount));
                                        }

                                        scanLimits.shownAppCount = scanLimits.appCount;
                                    }

                                    // Memory goes to 0 by the same shown-versus-target rule as the
                                    // app count.
                                    if (memText.getText() != null && !(memText.getText().toString().isEmpty())) {
                                        if (scanLimits.memory != scanLimits.shownMemory) {
                                            if (!ScanUtils.animateAndFinish(scanLimits.shownMemory, scanLimits.memory, memText,
                                                    context.getResources().getString(R.string.n_mb), context, PrivacyCardAdapter.this, scanLimits, 2)) {
                                                memText.setText(String.format(context.getResources().getString(R.string.n_mb),
                                                        scanLimits.memory));
                                            }

                                            scanLimits.shownMemory = scanLimits.memory;
                                        }
                                    } else {
                                        if (!ScanUtils.animateAndFinish(0, scanLimits.memory, memText,
                                                context.getResources().getString(R.string.n_mb), context, PrivacyCardAdapter.this, scanLimits, 2)) {

                                            memText.setText(String.format(context.getResources().getString(R.string.n_mb),
                                                    scanLimits.memory));
                                        }

                                        scanLimits.shownMemory = scanLimits.memory;
                                    }
                                } else if (object instanceof com.dalbefen.privacyshield.ItemHolder) {
                                    // The last ItemHolder met in the list is the one redrawn after
                                    // the loop.
                                    eventCard = (com.dalbefen.privacyshield.ItemHolder) object;
                                }
                            }

                            if (eventCard != null) {
                                notifyItemChanged(items.indexOf(eventCard));
                            }

                            // Row 0 is redrawn together with the event card so both reflect the
                            // boost.
                            notifyItemChanged(0);

                            // Runs off the main thread. Each app in runningApps is killed by name.
                            // The apps still running afterwards are then recorded in
                            // ignoredPackages.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Works through the shared static runningApps list on a
                                    // background thread, fetching the ActivityManager for each
                                    // entry and killing that app by name.
                                    for (AppState _item : ScanUtils.runningApps) {
                                        String name = _item.name;
                                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                                        ScanUtils.killBackgroundApp(am, name);
                                    }

                                    // flush all items
                                    ScanUtils.runningApps.clear();
                                    ScanUtils.ignoredPackages.clear();

                                    // Apps still running after the kills are read fresh and their
                                    // names copied into ignoredPackages.
                                    ScanUtils.runningApps.addAll(ScanUtils.getRunningThirdPartyApps(context));
                                    for (AppState appState : ScanUtils.runningApps) {
                                        ScanUtils.ignoredPackages.add(appState.name);
                                    }

                                    // runningApps only stages the running-app list, and it always
                                    // ends this thread empty.
                                    ScanUtils.runningApps.clear();
                                }
                            });
                            // The click returns at once while the thread runs, and the card's
                            // counters already show 0 before any app is killed.
                            thread.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    }

    /**
     * Forwards each button click with the threat stored at bind time, leaving the choice of action
     * to the listener.
     */
    public final static class ScanResultViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
        public ImageView appIcon;
        public ImageView superscriptIcon;

        public TextView appName;
        public TextView securityRating;
        public TextView maliciousDetail;
        public Button masterButton;
        public Button slaveButton;

        public TextView packageInfo;
        public TextView versionInfo;
        public TextView installDate;

        public ScanResultListener listener;

        /**
         * Assigned in onBindViewHolder; clicks before the first bind would pass null to the
         * listener.
         */
        public ThreatInfo item;

        public ScanResultViewHolder(View itemView, ScanResultListener listener) {
            super(itemView);

            this.listener = listener;

            appIcon = (ImageView) itemView.findViewById(R.id.app_icon);
            superscriptIcon = (ImageView) itemView.findViewById(R.id.icon_superscript);
            appName = (TextView) itemView.findViewById(R.id.app_name);
            securityRating = (TextView) itemView.findViewById(R.id.security_rating);
            maliciousDetail = (TextView) itemView.findViewById(R.id.malicious_behavior_detail);
            packageInfo = (TextView) itemView.findViewById(R.id.package_info_detail);
            versionInfo = (TextView) itemView.findViewById(R.id.version_info_detail);
            installDate = (TextView) itemView.findViewById(R.id.install_date_detail);

            masterButton = (Button) itemView.findViewById(R.id.btn_master);
            masterButton.setOnClickListener(this);

            slaveButton = (Button) itemView.findViewById(R.id.btn_slave);
            slaveButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only the two button ids are handled; other views are ignored.
            switch (v.getId()) {
                case R.id.btn_master:
                    listener.onMasterClick((Button) v, item);
                    break;
                case R.id.btn_slave:
                    listener.onSlaveClick((Button) v, item);
                    break;
            }
        }

        public interface ScanResultListener {
            void onMasterClick(Button button, ThreatInfo item);
            void onSlaveClick(Button button, ThreatInfo item);
        }
    }

    /**
     * Holds the three fixed event rows, the empty hint and the action button; binding fills up to
     * three rows.
     */
    public final static class EventViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout event1Container;
        public TextView desc1;
        public TextView date1;

        public LinearLayout event2Container;
        public TextView desc2;
        public TextView date2;

        public LinearLayout event3Container;
        public TextView desc3;
        public TextView date3;

        public TextView emptyHint;

        public Button actionButton;

        public EventViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);

            desc1 = (TextView) itemView.findViewById(R.id.event_desc1);
            date1 = (TextView) itemView.findViewById(R.id.event_date1);

            desc2 = (TextView) itemView.findViewById(R.id.event_desc2);
            date2 = (TextView) itemView.findViewById(R.id.event_date2);

            desc3 = (TextView) itemView.findViewById(R.id.event_desc3);
            date3 = (TextView) itemView.findViewById(R.id.event_date3);

            emptyHint = (TextView) itemView.findViewById(R.id.empty_hint_text);

            event1Container = (LinearLayout) itemView.findViewById(R.id.event_1);
            event2Container = (LinearLayout) itemView.findViewById(R.id.event_2);
            event3Container = (LinearLayout) itemView.findViewById(R.id.event_3);

            actionButton = (Button) itemView.findViewById(R.id.btn_master);
            // The button is used without a null check, so the layout must contain btn_master.
            actionButton.setOnClickListener(listener);
        }
    }

    /**
     * Exposes every view of the scan card for onBindViewHolder and forwards both button clicks to
     * a ScanListener with the tapped button, whose text decides the action.
     */
    public final static class ScanViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

        public ImageView statusImage;
        public TextView statusTitle;
        public TextView statusSubtitle;

        public LinearLayout scanProgressContainer;
        public TextView scanAction;
        public ProgressBar progressBar;
        public TextView scanActionItem;

        public TextView virusFoundCount;
        public TextView adwareFoundCount;
        public TextView potentialIssueCount;

        public TextView totalScannedCount;

        public Button masterButton;
        public Button slaveButton;

        public ScanListener listener;

        public ScanViewHolder(View itemView, ScanListener listener) {
            super(itemView);

            this.listener = listener;

            statusImage = (ImageView) itemView.findViewById(R.id.status_image);

            statusTitle = (TextView) itemView.findViewById(R.id.status_text_title);
            statusSubtitle = (TextView) itemView.findViewById(R.id.status_text_subtitle);

            scanProgressContainer =
                    (LinearLayout) itemView.findViewById(R.id.scan_progress_container);
            scanAction = (TextView) itemView.findViewById(R.id.scan_action);
            progressBar = (ProgressBar) itemView.findViewById(R.id.virus_scan_progress);
            scanActionItem = (TextView) itemView.findViewById(R.id.scan_action_item);

            virusFoundCount = (TextView) itemView.findViewById(R.id.result_virus_found_n);
            adwareFoundCount = (TextView) itemView.findViewById(R.id.result_adware_found_n);
            potentialIssueCount =
                    (TextView) itemView.findViewById(R.id.result_potential_issue_found_n);

            totalScannedCount = (TextView) itemView.findViewById(R.id.result_total_scanned_n);

            masterButton = (Button) itemView.findViewById(R.id.btn_master);
            masterButton.setOnClickListener(this);
            slaveButton = (Button) itemView.findViewById(R.id.btn_slave);
            slaveButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tapped Button is passed on as is, so the listener can read its current text.
            switch (v.getId()) {
                case R.id.btn_master:
                    listener.onMasterClick((Button) v);
                    break;
                case R.id.btn_slave:
                    listener.onSlaveClick((Button) v);
                    break;
            }
        }

        public interface ScanListener {
            void onMasterClick(Button button);
            void onSlaveClick(Button button);
        }
    }
}
