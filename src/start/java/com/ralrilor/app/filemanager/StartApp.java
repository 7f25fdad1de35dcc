/*
 * Walks the app from its launcher screen through at most five screens under Robolectric and
 * records each one. start looks up the launcher activity with the package manager, then loops: it
 * builds and sets up the activity for the current intent, lets the main looper run for two
 * seconds, prints the screen's visible texts through printTexts, and draws the decor view into a
 * PNG. Whatever activity that screen started becomes the next intent. The loop ends when a screen
 * starts nothing or after the fifth screen.
 */
package com.ralrilor.app.filemanager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): Robolectric hosts the app with its own manifest and resources, the
 * launcher activity is resolved from the manifest and started with storage permission granted,
 * and each activity it hands over to is started in turn. For every screen passed it prints the
 * activity and its visible texts and writes target/screens/N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The query is limited to the app's own package, so get(0) is its launcher entry; with no
        // such entry the empty list throws here.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // setClassName changes main itself and returns it, so next is the same intent with an
        // explicit component, which Class.forName below reads.
        Intent next = main.setClassName(app, launcher.activityInfo.name);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int n = 1; next != null && n <= 5; n++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            Activity activity = controller.get();
            // Two seconds of looper time let delayed posts run before the screen is drawn and its
            // next start is read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            System.out.println("Screen " + n + ": " + type.getName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The bitmap takes the decor view's laid-out size; the class qualifiers fix the screen
            // at 360x640 dp at xhdpi, so 720x1280 px.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + type.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    /**
     * Walks the tree depth first and prints each non-empty TextView text, buttons included since
     * they extend TextView; a view that is not visible is skipped together with all its children.
     */
    private static void printTexts(View view) {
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
