/*
 * Supplies an action-bar share action whose view and submenu both list activities from the
 * ShareHistoryStore for the current history file name. The submenu gives each entry an item id
 * equal to its history index, and ItemClickListener turns that id back into a launch intent from
 * the same store. setHistoryFileName changes which store later calls use and, when a share
 * listener is set, registers a relay so history changes reach it. recordIntent adds an intent to
 * the store for the current name.
 */
package com.mivorio.dev245803.app307233;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

public class ShareActionProvider extends ActionProvider {
    private final Context context;
    private String historyFileName = "share_history.xml";
    private ShareHistoryStore.HistoryListener historyListener;
    private OnShareListener shareListener;
    private int maxVisibleItems = 4;
    private final ItemClickListener itemClickListener = new ItemClickListener();


    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View onCreateActionView() {
        // The store is fetched on every call by context and the current file name, so a name set
        // later by setHistoryFileName applies to views and menus built afterwards.
        final ShareHistoryStore shareHistory = ShareHistoryStore.getInstance(this.context, this.historyFileName);
        final ActivityChooserView activityChooser = new ActivityChooserView(this.context);
        activityChooser.setDataModel(shareHistory);

        final TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so resourceId names the drawable itself rather than an intermediate
        // reference, ready for getDrawable below.
        this.context.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, typedValue, true);

        final Drawable icon = this.context.getResources().getDrawable(typedValue.resourceId);
        activityChooser.setExpandButtonDrawable(icon);
        activityChooser.setProvider(this);
        activityChooser.setupDefaultButton();
        activityChooser.setupExpandButton();
        return activityChooser;
    }

    @Override
    public boolean hasSubMenu() {
        // Returning true makes the framework call onPrepareSubMenu each time the submenu is about
        // to open.
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Clearing first keeps repeated preparations from stacking duplicate items.
        subMenu.clear();
        final ShareHistoryStore shareHistory = ShareHistoryStore.getInstance(this.context, this.historyFileName);
        final PackageManager packageManager = this.context.getPackageManager();
        final int historySize = shareHistory.size();
        // With 6 history entries and maxVisibleItems 4, entries 0 to 3 are listed directly and a
        // see-all submenu holds all 6; with 3 entries, all 3 are listed and no submenu is added.
        final int expandedActivityCount = Math.min(historySize, this.maxVisibleItems);
        for (int i = 0; i < expandedActivityCount; i++) {
            final ResolveInfo activity = shareHistory.getActivity(i);
            // The item id is the history index i, which ItemClickListener passes to getIntent.
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(this.itemClickListener);
        }
        if (expandedActivityCount < historySize) {
            // The see-all entry takes id and order expandedActivityCount so it sorts after the
            // direct entries; its own items reuse ids 0 to historySize-1, each still mapping to
            // the same index.
            final SubMenu activityList = subMenu.addSubMenu(0, expandedActivityCount, expandedActivityCount, this.context.getString(R.string.activity_chooser_view_see_all));
            for (int i = 0; i < historySize; i++) {
                final ResolveInfo activity = shareHistory.getActivity(i);
                activityList.add(0, i, i, activity.loadLabel(packageManager))
                        .setIcon(activity.loadIcon(packageManager))
                        .setOnMenuItemClickListener(this.itemClickListener);
            }
        }
    }

    public final void setHistoryFileName(String value) {
        this.historyFileName = value;
        if (this.shareListener != null) {
            // The relay is created once and reused when the file name changes again.
            if (this.historyListener == null) {
                this.historyListener = new HistoryChangeRelay();
            }
            ShareHistoryStore.getInstance(this.context, this.historyFileName).setHistoryListener(this.historyListener);
        }
    }

    public final void recordIntent(Intent intent) {
        ShareHistoryStore.getInstance(this.context, this.historyFileName).addIntent(intent);
    }

    private final class HistoryChangeRelay implements ShareHistoryStore.HistoryListener {
        @Override
        public final boolean onHistoryChanged() {
            // Yields false when no share listener is set, otherwise whatever the listener returns.
            return (ShareActionProvider.this.shareListener != null && ShareActionProvider.this.shareListener.onShareRequested());
        }
    }

    /**
     * Callback relayed from the share history listener.
     */
    public interface OnShareListener {

        /**
         * Its return value becomes the history listener's result.
         */
        public boolean onShareRequested();
    }

    private final class ItemClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            // The menu item id is the history index; a null intent launches nothing, yet the click
            // is still reported as handled.
            final Intent launchIntent = ShareHistoryStore.getInstance(ShareActionProvider.this.context, ShareActionProvider.this.historyFileName).getIntent(item.getItemId());
            if (launchIntent != null) {
                ShareActionProvider.this.context.startActivity(launchIntent);
            }
            return true;
        }
    }
}
