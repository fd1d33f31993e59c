/*
 * Runs the app as a launcher would inside Robolectric and reports what its first screen shows.
 * start resolves the launch intent, builds and resumes the named activity and drains the main
 * looper. When that activity finishes after starting another, the test treats the second one as
 * the permission screen, grants what it asked for and follows on to the screen it starts next.
 * printTexts then walks the visible view tree, and the decor view is drawn into a bitmap that is
 * saved as a PNG.
 */
package com.oblalix.djnamemixer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README): starts the manifest's MAIN/LAUNCHER activity as a
 * launcher does, answers the permission request with "allow" as a user would, prints the texts the
 * screen shows and saves it as target/screen.png. -Dmixes=DIR puts DIR's mp3 files into the saved
 * mixes folder first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String mixes = System.getProperty("mixes");
        if (mixes != null && !mixes.isEmpty()) {
            File merged = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/Merged");
            merged.mkdirs();
            // Only names ending in .mp3 are copied, and each replaces any mix of the same name
            // already in Merged.
            for (File f : new File(mixes).listFiles((d, n) -> n.endsWith(".mp3"))) {
                Files.copy(f.toPath(), new File(merged, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = start(intent);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // A launch screen that stays open is reported as it is; one that finishes and starts
        // another is taken as handing over to the permission request.
        if (screen.isFinishing() && next != null) {
            // the permission screen: the user allows everything it asks for
            Activity request = start(next);
            String[] asked = shadowOf(request).getLastRequestedPermission().requestedPermissions;
            shadowOf(app).grantPermissions(asked);
            int[] granted = new int[asked.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Every permission is reported as granted, both to the shadow application and to the
            // activity's result callback, so the screen sees the same answer either way.
            request.onRequestPermissionsResult(999, asked, granted);
            screen = start(shadowOf(request).getNextStartedActivity());
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; with the native graphics mode, drawing
        // into it renders real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling the main looper runs the work the activity posted during setup, so its views are
        // filled in before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void printTexts(View view) {
        // Any view that is not VISIBLE, whether GONE or INVISIBLE, is skipped along with all its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
