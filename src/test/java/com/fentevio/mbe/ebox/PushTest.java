/*
 * Checks push handling with Robolectric against the per-test portal server.
 * MyFirebaseMessagingService is created directly to receive new tokens. NotifyClientActivity is
 * built from intents with or without a promourl extra. launchFromNotification restarts the app
 * through the launcher intent carrying a promourl or packageid extra. The assertions read the
 * token, promourl and packageid shared preferences, the intents each screen starts, and the token
 * the server records for the account.
 */
package com.fentevio.mbe.ebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push: a new token is stored and sent, the login re-sends it, a promo message opens its page and
 * what a notification keeps at launch (promourl, packageid) is opened by the main screen.
 */
public class PushTest extends PortalTestCase {

    /**
     * Right after login no token is stored, so the server has none. onNewToken must both save the
     * token under prefs token/id and send it for the logged-in account; the send arrives on the
     * server asynchronously, hence the wait.
     */
    @Test
    public void newTokenIsStoredAndSentForTheLoggedInUser() {
        ContentActivity content = logIn("ana@example.com", "ana12345", "Dominican Republic").get();
        packageList(content);
        assertNull("no stored token, so the login sends none", portal.tokenOf("EBX1001"));

        pushService().onNewToken("fcm-token-2");

        assertEquals("fcm-token-2", prefs("token").getString("id", null));
        waitUntil(() -> "fcm-token-2".equals(portal.tokenOf("EBX1001")));
    }

    @Test
    public void loginWithAStoredTokenSendsTheInstanceToken() {
        // Storing a token before login makes the login send one. The value expected on the server
        // is the one FirebaseInstanceId reports, not the stored preference.
        pushService().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", prefs("token").getString("id", null));

        logIn("ana@example.com", "ana12345", "Dominican Republic");

        String instanceToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        waitUntil(() -> instanceToken.equals(portal.tokenOf("EBX1001")));
    }

    /**
     * With a session, the promo screen loads the URL into its WebView, titles the action bar with
     * the promo string and stays open.
     */
    @Test
    public void promoMessageLoadsItsPage() {
        logIn("ana@example.com", "ana12345", "Dominican Republic");

        NotifyClientActivity promo = notifyClient(promoUrl());

        assertEquals(promoUrl(), shadowOf((WebView) promo.findViewById(R.id.ecrWeb)).getLastLoadedUrl());
        assertEquals(promo.getString(R.string.str_mbe_promo), promo.getSupportActionBar().getTitle());
        assertFalse(promo.isFinishing());
    }

    /**
     * Without a session, the promo screen restarts login with FLAG_ACTIVITY_CLEAR_TASK, finishes
     * and loads nothing into its WebView. With a session but no promourl extra, it opens the main
     * screen and finishes.
     */
    @Test
    public void promoMessageWithoutSessionClosesItAndWithoutUrlOpensMainScreen() {
        NotifyClientActivity noSession = notifyClient(promoUrl());
        Intent login = shadowOf(noSession).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(noSession.isFinishing());
        assertNull(shadowOf((WebView) noSession.findViewById(R.id.ecrWeb)).getLastLoadedUrl());

        logIn("ana@example.com", "ana12345", "Dominican Republic");
        NotifyClientActivity noUrl = notifyClient(null);
        Intent main = shadowOf(noUrl).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(noUrl.isFinishing());
    }

    /**
     * The main screen reached from a notification carrying promourl opens that URL with one
     * ACTION_VIEW intent. It also removes the kept url preference.
     */
    @Test
    public void promoUrlKeptAtLaunchIsOpenedOnceByTheMainScreen() {
        ActivityController<ContentActivity> content = launchFromNotification("promourl", promoUrl());

        Intent view = shadowOf(content.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(promoUrl(), view.getDataString());
        assertNull(shadowOf(content.get()).getNextStartedActivity());

        // Cycling through pause and resume checks that a later resume does not open the URL again.
        content.pause().resume();
        assertNull(shadowOf(content.get()).getNextStartedActivity());
        assertFalse(prefs("promourl").contains("url"));
    }

    /**
     * Package 1016 is found by the main screen, so it opens PackageDetailActivity. That screen
     * must show the package's guia as the server lists it, and the kept id is cleared.
     */
    @Test
    public void packageIdKeptAtLaunchOpensThatPackagesDetail() {
        ContentActivity content = launchFromNotification("packageid", "1016").get();

        Intent detail = started(content);
        assertEquals(PackageDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(PackageDetailActivity.class, detail).setup().get();
        assertEquals(guiaOf(1016), ((TextView) screen.findViewById(R.id.ecrPackageNo4)).getText().toString());
        assertFalse(prefs("packageid").contains("id"));
    }

    /**
     * When the kept id 1015 is not among the packages the main screen loads first, no detail opens
     * and the preference keeps the id.
     */
    @Test
    public void packageIdNotOnTheFirstPageStaysKept() {
        ContentActivity content = launchFromNotification("packageid", "1015").get();

        packageList(content);
        assertNull(shadowOf(content).getNextStartedActivity());
        assertEquals("1015", prefs("packageid").getString("id", null));
    }

    /** A page the portal serves, as a promo message would carry. */
    private String promoUrl() {
        // Points at the server started for this test, with an info query, so the page the WebView
        // loads is one that server serves.
        return portal.url() + "?info=DO";
    }

    /**
     * Building through Robolectric runs the service's onCreate, so it is ready for onNewToken
     * calls.
     */
    private static MyFirebaseMessagingService pushService() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * A null promoUrl leaves the extra out, modelling a message without a URL.
     */
    private static NotifyClientActivity notifyClient(String promoUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotifyClientActivity.class);
        if (promoUrl != null) {
            intent.putExtra("promourl", promoUrl);
        }
        return Robolectric.buildActivity(NotifyClientActivity.class, intent).setup().get();
    }

    /**
     * Logs in, closes the app once its list shows, then taps a notification: the launcher intent
     * carrying the message's data; returns the main screen the login screen hands over to.
     */
    private static ActivityController<ContentActivity> launchFromNotification(String key, String value) {
        // A full login first stores a session. Waiting for the package list lets the main screen
        // finish loading before it is destroyed.
        ActivityController<ContentActivity> first = logIn("ana@example.com", "ana12345", "Dominican Republic");
        packageList(first.get());
        first.pause().stop().destroy();

        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent models the notification tap; the extra rides on it so LoginActivity
        // receives it as the message's data.
        Intent tap = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra(key, value);
        // With a stored session the login screen forwards to ContentActivity, which follow builds
        // from the intent the login started.
        return follow(Robolectric.buildActivity(LoginActivity.class, tap).setup().get(), ContentActivity.class);
    }

    /**
     * Finds the guia of the package with this store_data_id in the server's list for the account.
     * equals is called with a boxed Integer, so a match needs store_data_id kept as an Integer. No
     * match throws an AssertionError.
     */
    private String guiaOf(int storeDataId) {
        for (Map<String, Object> p : portal.packagesOf("EBX1001")) {
            if (p.get("store_data_id").equals(storeDataId)) {
                return (String) p.get("guia");
            }
        }
        throw new AssertionError("no package " + storeDataId);
    }
}
