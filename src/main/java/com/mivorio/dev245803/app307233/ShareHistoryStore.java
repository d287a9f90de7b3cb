/*
 * Counts, per history file, how often each share target was chosen and offers the targets ordered
 * by those counts. getInstance gives one shared store per file name, and the store reads its file
 * once when created. addIntent sets the share intent and loads the activities that handle it;
 * getIntent must come after addIntent to record a choice. Each choice raises that target's count,
 * re-sorts the targets and rewrites the whole file, and only then is the listener asked whether
 * the share should still launch.
 */
package com.mivorio.dev245803.app307233;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The share targets of one history file: the activities that handle the share intent, most chosen
 * first, and the number of choices of each activity, kept in that file in the app's private
 * storage. There is one instance per file name.
 */
final class ShareHistoryStore {

    private static final String TAG = "ShareHistoryStore";

    /** Told after each choice; true means the choice is handled and nothing is to be launched. */
    interface HistoryListener {
        boolean onHistoryChanged();
    }

    /**
     * Keyed by history file name; the Context given with the first request for a name is the one
     * that store keeps.
     */
    private static final Map<String, ShareHistoryStore> instances = new HashMap<String, ShareHistoryStore>();

    private final Context context;
    private final String historyFileName;
    /** Choices by flattened component name. */
    private final Map<String, Integer> choiceCounts = new HashMap<String, Integer>();
    /**
     * Targets in display order. Indexes passed to getActivity and getIntent refer to this order,
     * which can change after every choice.
     */
    private final List<ResolveInfo> activities = new ArrayList<ResolveInfo>();
    private Intent intent;
    private HistoryListener historyListener;

    static synchronized ShareHistoryStore getInstance(Context context, String historyFileName) {
        ShareHistoryStore store = instances.get(historyFileName);
        if (store == null) {
            // Keeping the application context means the shared store does not keep a screen alive.
            store = new ShareHistoryStore(context.getApplicationContext(), historyFileName);
            instances.put(historyFileName, store);
        }
        return store;
    }

    private ShareHistoryStore(Context context, String historyFileName) {
        this.context = context;
        this.historyFileName = historyFileName;
        readHistory();
    }

    /** Sets the share intent; its handling activities become the targets. */
    void addIntent(Intent intent) {
        this.intent = intent;
        activities.clear();
        // Counts already read from the file apply to the new targets by component name, and a
        // target never chosen counts 0.
        activities.addAll(context.getPackageManager().queryIntentActivities(intent, 0));
        sortActivities();
    }

    void setHistoryListener(HistoryListener listener) {
        historyListener = listener;
    }

    int size() {
        return activities.size();
    }

    ResolveInfo getActivity(int index) {
        return activities.get(index);
    }

    /**
     * Records the choice of target index and returns the share intent for it, or null when the
     * history listener handles the choice.
     */
    Intent getIntent(int index) {
        // The name is taken and the launch intent is aimed at that component before the re-sort,
        // which can move other targets to this index.
        final String name = nameOf(activities.get(index));
        final Intent launchIntent = new Intent(intent).setComponent(ComponentName.unflattenFromString(name));
        // With A=2, B=2 and C=0, choosing C three times leaves C=3 and puts C first after the last
        // re-sort.
        choiceCounts.put(name, choiceCount(name) + 1);
        sortActivities();
        writeHistory();
        // The choice is recorded and saved even when the listener takes it over and null is
        // returned.
        return (historyListener != null && historyListener.onHistoryChanged()) ? null : launchIntent;
    }

    private int choiceCount(String name) {
        final Integer count = choiceCounts.get(name);
        return count == null ? 0 : count;
    }

    /** Most chosen first; the sort is stable, so equals keep the package manager's order. */
    private void sortActivities() {
        Collections.sort(activities, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo a, ResolveInfo b) {
                // Subtracting a's count from b's count puts higher counts first.
                return choiceCount(nameOf(b)) - choiceCount(nameOf(a));
            }
        });
    }

    private static String nameOf(ResolveInfo activity) {
        return new ComponentName(activity.activityInfo.packageName, activity.activityInfo.name).flattenToString();
    }

    private void readHistory() {
        try (FileInputStream in = context.openFileInput(historyFileName)) {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "activity".equals(parser.getName())) {
                    // Each activity element adds one name and its count; the root element and
                    // anything else are skipped.
                    choiceCounts.put(parser.getAttributeValue(null, "name"), Integer.parseInt(parser.getAttributeValue(null, "count")));
                }
            }
        } catch (FileNotFoundException e) {
            // Nothing chosen yet.
        } catch (IOException | XmlPullParserException | NumberFormatException e) {
            // On a damaged file the error is logged and the counts parsed before it stay in
            // memory, and the next choice rewrites the file from them.
            Log.e(TAG, "Cannot read share history " + historyFileName, e);
        }
    }

    private void writeHistory() {
        // MODE_PRIVATE replaces the file. Every known count is written, including names that are
        // no longer targets, so counts are kept when the set of handling apps changes.
        try (FileOutputStream out = context.openFileOutput(historyFileName, Context.MODE_PRIVATE)) {
            final XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "history");
            for (Map.Entry<String, Integer> entry : choiceCounts.entrySet()) {
                serializer.startTag(null, "activity");
                serializer.attribute(null, "name", entry.getKey());
                serializer.attribute(null, "count", String.valueOf(entry.getValue()));
                serializer.endTag(null, "activity");
            }
            serializer.endTag(null, "history");
            serializer.endDocument();
        } catch (IOException e) {
            Log.e(TAG, "Cannot write share history " + historyFileName, e);
        }
    }
}
