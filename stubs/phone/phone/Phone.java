/*
 * Stand-in for the phone (a device, not rebuilt here): runs the app in Robolectric and does what
 * Android and a finger do. It launches the manifest's launcher activity, types the username and
 * password, taps the sign-in button, launches the activity that was started, prints what the screen shows,
 * then answers each invitation dialog with its positive button; given a menu title, it taps
 * that drawer entry and prints that screen. The tests use the same steps.
 *
 * java ... phone.Phone   with -Dphone="USERNAME PASSWORD [MENU TITLE]"  (README: the start command)
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void use() throws Exception {
        String[] words = System.getProperty("phone", "").trim().split(" +", 3);
        if (words.length < 2) {
            throw new IllegalArgumentException("give -Dphone=\"USERNAME PASSWORD [MENU TITLE]\"");
        }
        Activity activity = signIn(words[0], words[1]);
        System.out.println(screen(activity));
        for (AlertDialog dialog : dialogs()) {
            System.out.println("Tapping [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
        }
        if (words.length > 2) {
            tapDrawer(activity, words[2]);
            System.out.println(screen(activity));
        }
        Thread.sleep(500); // lets the last posts reach the server
    }

    /** Waits, bounded, until the stub server takes connections on port 443. */
    public static void waitForServer() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stub server does not answer on port 443");
    }

    /** Runs the main looper until no progress dialog shows, for 15 s at the most. */
    public static void settle() throws InterruptedException {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 15000) {
            // Robolectric's main looper runs queued work only when idled here, unlike a device's,
            // which runs by itself; the sleep gives the app's network threads real time between
            // rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            boolean busy = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                busy |= dialog instanceof ProgressDialog && dialog.isShowing();
            }
            if (!busy && System.currentTimeMillis() - start > 300) {
                return;
            }
        }
    }

    /** Signs in through the launcher activity; returns the activity it started, else itself. */
    public static Activity signIn(String username, String password) throws Exception {
        waitForServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Activity login = launch(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        List<EditText> fields = find(login.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(username);
        fields.get(1).setText(password);
        find(login.getWindow().getDecorView(), Button.class).get(0).performClick();
        settle();
        // Robolectric only records the intent the button started, unlike Android, which would
        // bring that activity up itself; launch builds it here, and null means nothing was
        // started.
        Intent next = shadowOf(login).getNextStartedActivity();
        return next == null ? login : launch(next);
    }

    @SuppressWarnings("unchecked")
    static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the whole start of the lifecycle in one call, where a device steps
        // through it as Android schedules it.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Taps the drawer entry with that title, and waits for its screen. */
    public static void tapDrawer(Activity activity, String title) throws InterruptedException {
        AdapterView<?> list = find(drawer(activity).getChildAt(1), AdapterView.class).get(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(title)) {
                // The clicked view is a fresh row from the adapter, not the row on screen as with
                // a finger, and performItemClick calls the item listener directly.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no drawer entry " + title);
    }

    /** The invitation dialogs and other alerts now showing, progress dialogs aside. */
    public static List<AlertDialog> dialogs() {
        List<AlertDialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                shown.add((AlertDialog) dialog);
            }
        }
        return shown;
    }

    /** What the screen shows: drawer, open screen, dialogs and the last toast. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        DrawerLayout drawer = drawer(activity);
        if (drawer != null) {
            out.append("Drawer:\n");
            texts(drawer.getChildAt(1), out, true);
            out.append("Screen:\n");
            texts(drawer.getChildAt(0), out, false);
        } else {
            texts(activity.getWindow().getDecorView(), out, false);
        }
        for (AlertDialog dialog : dialogs()) {
            out.append("Dialog: ").append(shadowOf(dialog).getTitle()).append(": ").append(shadowOf(dialog).getMessage());
            for (int button = AlertDialog.BUTTON_NEGATIVE; button <= AlertDialog.BUTTON_POSITIVE; button++) {
                if (dialog.getButton(button) != null && dialog.getButton(button).getText().length() > 0) {
                    out.append(" [").append(dialog.getButton(button).getText()).append(']');
                }
            }
            out.append('\n');
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    static DrawerLayout drawer(Activity activity) {
        List<DrawerLayout> drawers = find(activity.getWindow().getDecorView(), DrawerLayout.class);
        return drawers.isEmpty() ? null : drawers.get(0);
    }

    /** Texts of the views shown; a list's rows one a line (a grid's a week a line, * for a coloured day). */
    static void texts(View view, StringBuilder out, boolean all) {
        if (!all && (view.getVisibility() != View.VISIBLE || view.getWidth() > 0 && !view.getGlobalVisibleRect(new Rect()))) {
            return;
        }
        if (view instanceof WebView) {
            out.append("  [web page] ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            int columns = list instanceof GridView ? ((GridView) list).getNumColumns() : 1;
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                StringBuilder line = new StringBuilder();
                texts(row, line, true);
                String cell = line.toString().trim().replaceAll("\\s*\n\\s*", " | ");
                out.append(i % columns == 0 ? "  - " : " ").append(cell)
                        .append(columns > 1 && row.getBackground() instanceof ColorDrawable ? "*" : "")
                        .append((i + 1) % columns == 0 || i + 1 == list.getCount() ? "\n" : "");
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            out.append("  ").append(text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text)).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out, all);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add((T) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
