/*
 * Tests ShareActionProvider's submenu and its history. Six activities that accept text/plain
 * ACTION_SEND are registered, and the provider records a share intent with a test history file.
 * The test then prepares a submenu: the first four targets are listed, then a see-all item holding
 * all six. Choosing the last target starts it, writes it to the history file and moves it to the
 * top of the next prepared submenu. The action view's default button then shares to that target.
 */
package com.mivorio.dev245803.app307233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {

    @Test
    public void submenuListsTargetsAndAChoiceStartsItAndComesFirst() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Six targets are one more than the first level holds, so the see-all submenu is needed.
        for (int i = 0; i < 6; i++) {
            ComponentName target = new ComponentName("share.target" + i, "share.target" + i + ".Share");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("text/plain");
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
        }
        ShareActionProvider provider = new ShareActionProvider(activity);
        // A separate history file keeps this test's choices in their own file, which is read back
        // below.
        provider.setHistoryFileName("test_share_history.xml");
        provider.recordIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));

        SubMenu menu = new MenuBuilder(activity).addSubMenu("Share");
        provider.onPrepareSubMenu(menu);
        // Five items: four targets, then see-all at index 4.
        assertEquals(5, menu.size());
        assertEquals(activity.getString(R.string.activity_chooser_view_see_all), menu.getItem(4).getTitle().toString());
        SubMenu all = menu.getItem(4).getSubMenu();
        assertEquals(6, all.size());

        // The last target is listed under "see all" only.
        String chosen = all.getItem(5).getTitle().toString();
        ((MenuItemImpl) all.getItem(5)).invoke();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("share.target5", started.getComponent().getPackageName());
        // Preparing again reorders the targets from the recorded history, so the chosen one comes
        // first.
        provider.onPrepareSubMenu(menu);
        assertEquals(chosen, menu.getItem(0).getTitle().toString());
        // The history is written under the app's files directory with the name set above.
        String history = new String(Files.readAllBytes(new File(activity.getFilesDir(), "test_share_history.xml").toPath()), "UTF-8");
        assertTrue(history, history.contains("share.target5/share.target5.Share"));

        // The action view's default button shares to the most chosen target.
        ((ViewGroup) provider.onCreateActionView()).getChildAt(0).performClick();
        assertEquals("share.target5", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
