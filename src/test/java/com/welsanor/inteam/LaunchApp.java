package com.welsanor.inteam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

/**
 * Not a test: starts the app the way a phone's launcher does, under Robolectric as the host.
 * Surefire's default includes (*Test, Test*, *Tests, *TestCase) skip it; run it with
 *   ./start.sh [ID]      (mvn -q test -Dtest=LaunchApp [-Dlaunch.click=ID])
 * The manifest's application starts, then its MAIN/LAUNCHER activity; it prints the screen (title,
 * visible views with their texts) and writes app/target/launch/<Activity>.png. With
 * -Dlaunch.click=<id name> it clicks that view and shows what that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a phone has an ANDROID_ID (the device key of the login); Robolectric leaves it unset
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c2b9d3f4e61");
        // the untrusted-certificate prompt is an overlay window
        ShadowSettings.setCanDrawOverlays(true);
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        String name = found.get(0).activityInfo.name;
        launch.setClassName(app, name);
        System.out.println("=== application " + app.getClass().getName() + ", launcher " + name);
        Class<?> cls;
        try {
            cls = Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("=== " + name + " is not in the build yet (README: files not compiled yet)");
            return;
        }
        Activity activity = show(cls.asSubclass(Activity.class), launch);
        // A screen that hands over by itself (the splash, after its delay) shows what it opens.
        for (int step = 0; step < 3; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            System.out.println(">>> " + activity.getClass().getSimpleName() + " opens " + next.getComponent().getClassName());
            activity = show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }

        String click = System.getProperty("launch.click", "");
        if (!click.isEmpty()) {
            int id = app.getResources().getIdentifier(click, "id", app.getPackageName());
            View target = activity.findViewById(id);
            if (target == null) throw new AssertionError("no view @id/" + click);
            System.out.println(">>> click @id/" + click);
            target.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                System.out.println(">>> no activity started; screen now:");
                dump(activity.getWindow().getDecorView(), "");
            } else {
                show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
        }
    }

    private static Activity show(Class<? extends Activity> cls, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + cls.getName() + " \"" + activity.getTitle() + "\" (" + root.getWidth() + "x" + root.getHeight() + " px) ===");
        dump(root, "");

        File dir = new File(System.getProperty("launch.dir", "target/launch"));
        dir.mkdirs();
        File png = new File(dir, cls.getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + png.getAbsolutePath());
        return activity;
    }

    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getId() != 0) {
            try {
                String idName = view.getResources().getResourceEntryName(view.getId());
                line.append(" @id/").append(idName);
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(Integer.toHexString(view.getId()));
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) line.append(" \"").append(text.getText()).append('"');
            if (text.getHint() != null) line.append(" hint=\"").append(text.getHint()).append('"');
        }
        if (view.getContentDescription() != null) line.append(" desc=\"").append(view.getContentDescription()).append('"');
        line.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ");
        }
    }
}
