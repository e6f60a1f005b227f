package com.fentevio.mbe.ebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import server.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh portal stand-in on a free port, with Config pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestCase {

    protected PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        createProviders();
        portal = PortalServer.start(0);
        System.setProperty("ebox.url", portal.url());
    }

    @After
    public void stopPortal() {
        System.clearProperty("ebox.url");
        portal.stop();
    }

    /** Creates the content providers that the manifest declares, as Android does when the app starts. */
    @SuppressWarnings("unchecked")
    public static void createProviders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
    }

    /** Runs the main looper until the condition holds, for replies that come from the network. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached in 15 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The request queues now running: each has one cache thread. */
    public static long volleyQueues() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count();
    }

    /** The message of the newest dialog still showing, or null. */
    public static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for a dialog showing this message. */
    public static void waitForMessage(String text) {
        waitUntil(() -> text.equals(shownMessage()));
    }

    /** Presses a button of the newest dialog. */
    public static void press(int whichButton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(whichButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the newest list dialog (e.g. the country list) once it shows. */
    public static void pickFromList(String label) {
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && dialog.getListView() != null
                    && dialog.getListView().getCount() > 0;
        });
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no entry " + label);
    }

    /** Logs in through the login screen and returns the main screen it opens, created. */
    public static ActivityController<ContentActivity> logIn(String email, String password, String country) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ecrEmail)).setText(email);
        ((EditText) login.findViewById(R.id.ecrPass)).setText(password);
        login.findViewById(R.id.ecrGetCountry).performClick();
        pickFromList(country);
        login.findViewById(R.id.ecrBtnLogin).performClick();
        waitUntil(login::isFinishing);
        return follow(login, ContentActivity.class);
    }

    /** Waits for the activity the screen starts and builds it from that very intent. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = started(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Waits for the next intent the screen starts and takes it. */
    public static Intent started(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The main screen's package list, once it shows. */
    public static RecyclerView packageList(Activity main) {
        RecyclerView list = main.findViewById(R.id.ecrContentPackage);
        waitUntil(() -> list.isShown() && list.getAdapter() != null);
        return list;
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
