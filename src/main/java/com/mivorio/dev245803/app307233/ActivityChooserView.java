/*
 * Builds a two-button share view over a ShareHistoryStore. The default button shares to entry 0.
 * The expand button opens a PopupMenu that lists every entry by label, with the store indexes as
 * item ids. Both paths end in share, which starts the store's intent for that index and then
 * refreshes the default button. setDataModel must come before setupDefaultButton, which reads the
 * store at once. setProvider must come before the expand button is clicked, because opening and
 * closing the popup are reported to the provider.
 */
package com.mivorio.dev245803.app307233;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

/**
 * The share action view: a default button with the icon of the most chosen target, which shares
 * to it, and an expand button with the share drawable, which lists every target in a popup.
 */
class ActivityChooserView extends LinearLayout {

    private final ImageButton defaultButton;
    private final ImageButton expandButton;
    private ShareHistoryStore dataModel;
    private ShareActionProvider provider;

    ActivityChooserView(Context context) {
        super(context);
        // Both buttons take actionButtonStyle as their default style; the default button is added
        // first, so it sits left of the expand button in this horizontal LinearLayout.
        defaultButton = new ImageButton(context, null, R.attr.actionButtonStyle);
        expandButton = new ImageButton(context, null, R.attr.actionButtonStyle);
        addView(defaultButton);
        addView(expandButton);
    }

    void setDataModel(ShareHistoryStore dataModel) {
        this.dataModel = dataModel;
    }

    void setExpandButtonDrawable(Drawable drawable) {
        expandButton.setImageDrawable(drawable);
    }

    /** Told while the popup of targets is open. */
    void setProvider(ShareActionProvider provider) {
        this.provider = provider;
    }

    void setupDefaultButton() {
        defaultButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                share(0);
            }
        });
        updateDefaultButton();
    }

    void setupExpandButton() {
        expandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTargets();
            }
        });
    }

    private void updateDefaultButton() {
        // An empty store has no entry 0 to show, so the button is hidden rather than left with an
        // old icon.
        if (dataModel.size() == 0) {
            defaultButton.setVisibility(GONE);
            return;
        }
        final PackageManager packageManager = getContext().getPackageManager();
        final ResolveInfo activity = dataModel.getActivity(0);
        defaultButton.setImageDrawable(activity.loadIcon(packageManager));
        defaultButton.setContentDescription(activity.loadLabel(packageManager));
        defaultButton.setVisibility(VISIBLE);
    }

    private void showTargets() {
        final PackageManager packageManager = getContext().getPackageManager();
        final PopupMenu popup = new PopupMenu(getContext(), expandButton);
        for (int i = 0; i < dataModel.size(); i++) {
            // The item id and the order are both i, so a click hands back the store index directly
            // through getItemId.
            popup.getMenu().add(0, i, i, dataModel.getActivity(i).loadLabel(packageManager));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                share(item.getItemId());
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                provider.subUiVisibilityChanged(false);
            }
        });
        // The provider hears true before the popup shows, and the dismiss listener above reports
        // false when the popup closes.
        provider.subUiVisibilityChanged(true);
        popup.show();
    }

    private void share(int index) {
        // getIntent may give null; then nothing is launched, but the default button is still
        // refreshed.
        final Intent launchIntent = dataModel.getIntent(index);
        if (launchIntent != null) {
            getContext().startActivity(launchIntent);
        }
        // The choice may have made another target the most chosen.
        updateDefaultButton();
    }
}
