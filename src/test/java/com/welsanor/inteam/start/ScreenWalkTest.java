/*
 * Walks the app by simulated finger touches from the splash through login to every main tab and
 * several screens opened from them, checking each screen along the way. Each step is a tap, which
 * dispatches a down and an up event at a view's centre, followed by check, which idles the looper,
 * draws the window to a numbered PNG and visits the view tree. Problems go into the shared faults
 * list, together with touches that opened nothing, instead of failing at once. The single test
 * asserts that list is empty only at the end, so one run reports every fault across all screens.
 */
package com.welsanor.inteam.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.activities.SplashActivity;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * On a phone of 360 by 740 dp, the user goes by touch from the splash through the login to each
 * tab of the main screen. On every screen each control and text that shows has a size, lies on
 * the screen and is the view a touch at its middle reaches. Each screen is drawn to
 * target/walk/&lt;n&gt;-&lt;screen&gt;.png and its views listed with -Dwalk.print=true.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ScreenWalkTest {
    /**
     * Running count of drawn screens; it numbers the PNG files in walk order, for example
     * 1-splash.png and then 2-login.png.
     */
    private Backend backend;
    private int screens;
    /**
     * Messages from every check and open, each prefixed with the screen name, asserted empty at
     * the end of the walk.
     */
    private final List<String> faults = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void everyScreenFromTheStartIsUsable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The splash waits before opening the login; idling for one second lets that delay pass so
        // the started intent can be read.
        LoginFlow.preparePhone(app);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        check(splash, "splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Builds the login from the intent the splash started, so it gets whatever extras the
        // splash put in it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        check(login, "login");
        ((EditText) login.findViewById(R.id.setup_username)).setText("1001");
        ((EditText) login.findViewById(R.id.setup_password)).setText("secret1001");
        ((EditText) login.findViewById(R.id.setup_domain)).setText("127.0.0.1");
        // A real touch rather than performClick, so the sign-in button is also proven reachable at
        // its centre.
        tap(login.findViewById(R.id.setup_apply));
        Intent opened = LoginFlow.awaitStarted(login, MainActivity.class);
        assertNotNull("the sign-in button did not sign in", opened);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        check(main, "dialer");
        open(main, main.findViewById(R.id.flMeetMe), "meet-me");

        // Each tab switch goes through tab, which answers a leftover "save changes" prompt with no
        // and asserts the tab became selected.
        tab(main, R.id.menu_history_layout);
        check(main, "history");
        tap(main.findViewById(R.id.edit));
        // Edit mode counts as open only when the ok button is shown; that same button is then
        // tapped to leave edit mode.
        assertTrue("edit did not open the edit mode", main.findViewById(R.id.ok).isShown());
        check(main, "history-edit");
        tap(main.findViewById(R.id.ok));
        // The first child of this view holds the tab views, so index 1 is the second tab.
        ViewGroup historyTabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tlPushToTalkHistory)).getChildAt(0);
        tap(historyTabs.getChildAt(1));
        check(main, "alarm-history");

        tab(main, R.id.menu_contacts_layout);
        check(main, "contacts");
        // Each open below leaves the main screen where it was, so the contacts tab is tapped again
        // before the next control on it is used.
        open(main, main.findViewById(R.id.contactOptionsButton), "contact-sort");
        tab(main, R.id.menu_contacts_layout);
        open(main, main.findViewById(R.id.addContactButton), "contact-add");

        tab(main, R.id.menu_chat_layout);
        check(main, "chat");
        open(main, main.findViewById(R.id.buttonTwo), "chat-new");

        tab(main, R.id.menu_settings_layout);
        check(main, "settings");
        for (int title : new int[] {R.string.title_my_status, R.string.manageTimeSlots, R.string.settings_pickup_group_title}) {
            // These settings rows are found by their visible title in the current language, and
            // that title also names the PNG.
            open(main, findText(main.getWindow().getDecorView(), main.getString(title)), main.getString(title));
        }

        tab(main, R.id.menu_talk_layout);
        check(main, "talk");
        // All faults are joined one per line into the failure message, so a single failure lists
        // every problem found.
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /**
     * Touches {@code control} on {@code from} and checks what that opens: another activity (built
     * from the intent, then closed), a dialog (then dismissed) or another screen in place.
     */
    private void open(Activity from, View control, String name) throws Exception {
        // The outline and latest dialog are recorded before the tap, so afterwards the code can
        // tell what the touch changed. A new activity is checked first, then a new shown dialog
        // (compared by identity with the earlier one), then a change in the visible view tree. An
        // intent without a component does not count as a new activity. When none of these happen,
        // a fault is recorded instead of failing at once.
        assertNotNull(name + ": no control", control);
        Dialog before = ShadowDialog.getLatestDialog();
        String screen = outline(from.getWindow().getDecorView());
        tap(control);
        Intent started = shadowOf(from).getNextStartedActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (started != null && started.getComponent() != null) {
            ActivityController<? extends Activity> next = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
            check(next.get(), name);
            // Destroys the activity that was opened so it does not stay alive while the walk
            // continues on the main screen.
            next.pause().stop().destroy();
        } else if (dialog != null && dialog != before && dialog.isShowing()) {
            check(dialog.getWindow(), name);
            dialog.dismiss();
        } else if (!screen.equals(outline(from.getWindow().getDecorView()))) {
            check(from, name);
        } else {
            faults.add(name + ": the touch opened nothing");
        }
        // Runs any work posted by closing the activity or dialog before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views that show, by class and id. */
    private static String outline(View view) {
        // An invisible view and its whole subtree give an empty string, so hiding or showing a
        // view changes the outline even when no view is added. Each visible view gives its class
        // name and id, then its children's outlines inside parentheses.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder outline = new StringBuilder(view.getClass().getName()).append(view.getId()).append('(');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) outline.append(outline(group.getChildAt(i)));
        }
        return outline.append(')').toString();
    }

    /**
     * Depth-first search in child order that skips invisible subtrees. contentEquals compares
     * against any CharSequence, so styled text with the same characters also matches; the first
     * match is returned, or null when none matches.
     */
    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Touches a tab of the main screen; leaving an untouched editor, "save the changes?" is answered no. */
    private static void tab(MainActivity main, int id) {
        // Only a dialog that appears because of this tap, meaning a different object from the
        // latest one before it, and that is a showing AlertDialog, is answered with its negative
        // button.
        Dialog shown = ShadowDialog.getLatestDialog();
        tap(main.findViewById(id));
        Dialog asked = ShadowDialog.getLatestDialog();
        if (asked != shown && asked instanceof AlertDialog && asked.isShowing()) {
            tap(((AlertDialog) asked).getButton(DialogInterface.BUTTON_NEGATIVE));
        }
        // A tab that did not become selected means the touch went to some other view.
        assertTrue(main.getResources().getResourceEntryName(id) + " was not reached by the touch",
                main.findViewById(id).isSelected());
    }

    /** A touch at the middle of {@code view}, as a finger gives it to the window. */
    static void tap(View view) {
        // Idling first lets pending layout finish, so the location and size read below are
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates; for example a 200 by 96 px view at (40, 300) gives (140,
        // 348).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Events go to the root view, as the window would deliver them, so whichever view is in
        // front at that point receives them rather than the target directly.
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0);
        window.dispatchTouchEvent(down);
        window.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        // A click is performed on the up event and can post more work, such as starting an
        // activity; idling runs it before the caller looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays out, draws and checks the window of {@code activity}. */
    private void check(Activity activity, String name) throws Exception {
        check(activity.getWindow(), name);
    }

    /**
     * Drawing to a bitmap needs the decor view's laid-out size, so idling comes first. At
     * w360dp-h740dp-xhdpi the display is 720 by 1480 px.
     */
    private void check(Window window, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = window.getDecorView();
        File dir = new File("target/walk");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(dir, (++screens) + "-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DisplayMetrics phone = decor.getResources().getDisplayMetrics();
        Rect screen = new Rect(0, 0, phone.widthPixels, phone.heightPixels);
        int[] at = new int[2];
        decor.getLocationOnScreen(at);
        // Shifts the screen rectangle into the decor's window coordinates, which visit uses for
        // view positions. For example, a decor at (0, 48) on screen turns the screen into (0, -48)
        // to (720, 1432).
        screen.offset(-at[0], -at[1]);
        if (Boolean.getBoolean("walk.print")) System.out.println("=== " + name);
        List<String> found = new ArrayList<>();
        // Only the content view is visited, so the decor's own frame views are not checked.
        visit(window.findViewById(android.R.id.content), screen, found, "", Boolean.getBoolean("walk.print"));
        for (String fault : found) faults.add(name + ": " + fault);
    }

    /**
     * Invisible views are skipped with their subtree. A clickable view, an editor or a non-empty
     * text counts as a control, and is skipped when it sits only partly inside a scrolling parent.
     * The checks run in this order and report only the first that fails: zero size, outside the
     * screen, then, for clickable views that are not lists, whether a touch at the centre reaches
     * it and whether it draws anything. Children are always visited, and print indents them two
     * spaces per level.
     */
    private static void visit(View view, Rect screen, List<String> faults, String indent, boolean print) {
        if (view.getVisibility() != View.VISIBLE) return;
        String label = describe(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Rect place = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        if (print) System.out.println(indent + label + " " + place.toShortString());
        boolean control = view.isClickable() || view instanceof EditText
                || (view instanceof TextView && ((TextView) view).getText().length() > 0);
        if (control && !scrolledAway(view)) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                faults.add(label + " is 0 px");
            } else if (!screen.contains(place)) {
                faults.add(label + " is off the screen at " + place.toShortString());
            } else if (view.isClickable() && !(view instanceof AbsListView)) {
                // a list's rows are its controls
                if (!reaches(view, place.centerX(), place.centerY())) {
                    faults.add(label + " is covered");
                } else if (!shows(view)) {
                    faults.add(label + " has no word or image");
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) visit(group.getChildAt(i), screen, faults, indent + "  ", print);
        }
    }

    /** Whether a view draws something of its own or holds a text or image that shows. */
    private static boolean shows(View view) {
        // True when the view has a background, non-empty text or an image drawable, or when any
        // visible, non-empty descendant has one.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) return false;
        if (view.getBackground() != null || (view instanceof TextView && ((TextView) view).getText().length() > 0)
                || (view instanceof ImageView && ((ImageView) view).getDrawable() != null)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** Whether a view lies in a list, pager or scrolled view, not wholly in the part that shows. */
    private static boolean scrolledAway(View view) {
        // Stops at the nearest scrolling ancestor only. The view counts as scrolled away when its
        // visible rectangle is empty or smaller than its full size in either direction. With no
        // such ancestor the result is false, so off-screen views there are still reported.
        for (View up = view; up.getParent() instanceof View; up = (View) up.getParent()) {
            View parent = (View) up.getParent();
            if (parent instanceof ScrollView || parent instanceof HorizontalScrollView || parent instanceof AbsListView
                    || parent instanceof RecyclerView || parent instanceof ViewPager) {
                Rect shown = new Rect();
                return !view.getGlobalVisibleRect(shown) || shown.width() < view.getWidth() || shown.height() < view.getHeight();
            }
        }
        return false;
    }

    /** Whether a touch at (x, y) goes to {@code target}: no clickable view in front takes it. */
    private static boolean reaches(View target, int x, int y) {
        // A point where nothing clickable lies also counts as reached. A clickable child of the
        // target, such as an icon inside a button, counts as well.
        View taker = taker(target.getRootView(), x, y);
        return taker == null || taker == target || isAncestor(target, taker);
    }

    /**
     * Children are tried from last to first because later children draw on top. A child that
     * contains the point but has nothing clickable in it returns null, so the search falls through
     * to the views below it. Only clickable or long-clickable views can block a touch. The point
     * must lie inside the left and top edges, and strictly inside the right and bottom ones.
     */
    private static View taker(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) return null;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = taker(group.getChildAt(i), x, y);
                if (found != null) return found;
            }
        }
        return view.isClickable() || view.isLongClickable() ? view : null;
    }

    /**
     * True when view is a strict ancestor of inside; the walk stops when the parent is no longer a
     * View, such as the view root.
     */
    private static boolean isAncestor(View view, View inside) {
        for (Object up = inside.getParent(); up instanceof View; up = ((View) up).getParent()) {
            if (up == view) return true;
        }
        return false;
    }

    /**
     * Ids that no resource names make getResourceEntryName throw, and those ids are shown in hex
     * instead; for example id 255 gives " #ff". A view with no positive id gets no id part.
     * Non-empty text is appended in quotes.
     */
    private static String describe(View view) {
        StringBuilder label = new StringBuilder(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                label.append(" @id/").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException unnamed) {
                label.append(" #").append(Integer.toHexString(view.getId()));
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            label.append(" \"").append(((TextView) view).getText()).append('"');
        }
        return label.toString();
    }
}
