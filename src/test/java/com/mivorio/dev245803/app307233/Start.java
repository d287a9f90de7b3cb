/*
 * Launches the app's launcher activities under Robolectric with native graphics, while one
 * RadioServer answers on every radio screen's ports. For each activity, show binds AudioService,
 * launches the activity and runs its started services. It then draws the window into a PNG under
 * target and prints the visible texts. The activity system property can limit the run to one
 * activity by simple name. The server is stopped in a finally block, so a failing launch does not
 * leave it running.
 */
package com.mivorio.dev245803.app307233;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.RadioServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric: each launcher activity of the manifest, or the one named by
 * -Dactivity=Name, is launched; its window is saved as target/Name.png and its texts are printed.
 * Run it with: mvn -B -q test -Dtest=Start [-Dactivity=Website237677]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // An empty property means every launcher activity is shown.
        String only = System.getProperty("activity", "");
        // The radio screens' stations are on the stand-in radio server while the app runs.
        RadioServer radio = RadioServer.start(46211, 46212, 46213, 46221, 46222, 46223, 46241, 46242, 46243);
        try {
            for (String name : launcherActivities()) {
                // Matching the suffix after a dot keeps a name from matching only the end of
                // another class's simple name.
                if (only.isEmpty() || name.endsWith("." + only)) show(name);
            }
        } finally {
            radio.stop();
        }
    }

    static List<String> launcherActivities() {
        // setPackage limits the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    /** Launches the activity, writes its PNG and returns the texts it shows, one a line. */
    @SuppressWarnings("unchecked")
    static String show(String className) throws ReflectiveOperationException, IOException {
        // The cast is unchecked: a launcher entry that is not an Activity fails only later, when
        // it is launched.
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(className);
        // The radio screens bind the playback service, and run the services they start.
        Host.bindable(AudioService.class);
        Activity activity = Host.launch(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass)).get();
        Host.runStartedServices();
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so a window that has not been laid out still
        // gets a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root when the tests
        // run from Maven.
        File png = new File("target", activityClass.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        System.out.println("== " + activityClass.getSimpleName() + " (" + png + ")\n" + texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        // Empty TextViews are skipped, and a TextView's text is taken whole, with no search below
        // it.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            texts.append("[page] ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
