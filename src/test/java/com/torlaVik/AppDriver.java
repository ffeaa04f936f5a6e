package com.torlaVik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Test helper: drives the app under Robolectric the way a user does, against the stub server started in
 * this JVM (unless the system property orbis.server already names one).
 */
public final class AppDriver {

    private static StubServer server;

    private AppDriver() {
    }

    /** Starts the in-process stub server once and points the app's one setting, orbis.server, at it. */
    public static synchronized StubServer server() {
        if (server == null && System.getProperty("orbis.server") == null) {
            try {
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("orbis.server", server.url());
        }
        return server;
    }

    /**
     * Logs in as a user does (guide skipped, number, OTP from the stub server, verify) and returns the
     * home screen that opens about five seconds later.
     */
    public static Activity login(String number) {
        StubServer stub = server();
        Activity login = Robolectric.buildActivity(com.torlaVik.activity.LoginActivity.class).setup().get();
        ((TextView) viewWithId(login, "et_phone")).setText(number);
        viewWithId(login, "btn_login").performClick();
        waitFor(() -> viewWithId(login, "et_otp") != null);
        ((TextView) viewWithId(login, "et_otp")).setText(stub.lastOtp(number));
        viewWithId(login, "btn_login_otp").performClick();
        Activity[] home = new Activity[1];
        waitFor(() -> (home[0] = settle(login)) != login);
        return home[0];
    }

    /** Runs the main looper until the condition holds; replies from the server arrive on it. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the app asked for last, as the system would, or returns null. */
    public static Activity next() {
        ActivityController<? extends Activity> started = started();
        return started == null ? null : started.get();
    }

    /** As next(), but returns the started activity's controller, to drive its lifecycle later. */
    public static ActivityController<? extends Activity> started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows started activities until one stays open. */
    public static Activity settle(Activity current) {
        Activity started;
        while ((started = next()) != null) {
            current = started;
        }
        return current;
    }

    /** The visible view with this id name, in the activity or a dialog still showing (top first), or null. */
    public static View viewWithId(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        for (View root : roots(activity)) {
            View found = id == 0 ? null : root.findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    /** The app's API pointed at a local port where nothing listens: every request fails as with the network down. */
    public static com.torlaVik.networking.WebRequest.ApiInterface unreachableApi() {
        return new retrofit2.Retrofit.Builder().baseUrl("http://127.0.0.1:9/")
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .callbackExecutor(command -> new android.os.Handler(Looper.getMainLooper()).post(command))
                .build().create(com.torlaVik.networking.WebRequest.ApiInterface.class);
    }

    /** Lets this much time pass, running what reaches the main looper meanwhile. */
    public static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** The list's row at this position, after laying the list out as the screen would. */
    public static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The swipe/drag callback the app attached to the list with an ItemTouchHelper, or null. */
    public static ItemTouchHelper.Callback touchCallback(RecyclerView list) {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                try {
                    java.lang.reflect.Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                    callback.setAccessible(true);
                    return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** The visible view showing exactly this text, in the activity or a dialog still showing (top first). */
    public static View viewWithText(Activity activity, String text) {
        for (View root : roots(activity)) {
            View found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no view shows \"" + text + "\" on " + screen(activity));
    }

    /** The activity's name and every visible text, with those of the dialogs still showing and the last toast. */
    public static String screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View root : roots(activity)) {
            collect(root, texts);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        return activity.getClass().getSimpleName() + " " + texts + (toast == null ? "" : " toast: " + toast);
    }

    /** The system back key, to the window on top: the top dialog still showing, else the activity. */
    public static void back(Activity activity) {
        View top = roots(activity).get(0);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View decor = shown.get(i).getWindow().getDecorView();
            Activity owner = owner(shown.get(i).getContext());
            if (shown.get(i).isShowing() && (owner == null || owner == activity) && !roots.contains(decor)) {
                roots.add(decor);
            }
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The activity a dialog was made for, or null for one made with another context; it shows above that activity only. */
    private static Activity owner(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
