/*
 * Logs in known users, drives ContentActivity and the screens it opens through clicks, touch
 * events and drawer toggles, and checks views, toasts, dialogs, shared preferences and the
 * portal's own package records. Loading finishes asynchronously on the main looper, so tests poll
 * with waitUntil, or with frames, which draws the decor view again and again so view animations
 * move forward. Some tests point ebox.url at a port with nothing listening to force network
 * failures. post() changes portal data over HTTP as an outside party would, so the app's list goes
 * stale.
 */
package com.fentevio.mbe.ebox;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen (ContentActivity and its package tab) of a logged-in user against the portal
 * stand-in: package list, status filter, detail, hiding a pre-alert, paying, the drawers, log out,
 * the session check and the tabs the user's flags allow.
 */
public class MainScreenTest extends PortalTestCase {

    /**
     * Country name passed to logIn for the users whose guides start with DO and whose checkout
     * body ends with iso=DO.
     */
    private static final String DO = "Dominican Republic";

    @Test
    public void packageListPagesToTheEndAndPullRefreshes() {
        ContentActivity main = logIn("ana@example.com", "ana12345", DO).get();
        RecyclerView list = packageList(main);
        // Baseline taken before any paging, so the comparison at the end counts only queues the
        // paging and refresh might add.
        long queues = volleyQueues();
        // A page holds 10 rows. In this data, rows run by descending store_data_id, so position 0
        // is 1025 and position 9 is 1016.
        assertEquals(10, list.getAdapter().getItemCount());
        Map<String, Object> p = pkg("EBX1001", 1016);
        View card = card(list, 9);
        assertEquals("Ready at store", text(card, R.id.ecrTitlePackage));
        assertEquals(p.get("descripcion"), text(card, R.id.ecrPackageInfo1));
        // The guide shown is "#" plus DO40 plus the store_data_id, so 1016 gives #DO401016.
        assertEquals("#DO401016", text(card, R.id.ecrPackageInfo2));
        assertEquals(p.get("peso") + " lb", text(card, R.id.ecrPackageInfo3));
        assertEquals(p.get("total_a_pagar"), text(card, R.id.ecrPackageInfo5));

        assertFalse(card(list, 0).findViewById(R.id.ecrPackageInfo2).isShown()); // a pre-alert has no guide yet
        // jumping to the end of the first page, as a fling does, loaded the second
        waitUntil(() -> list.getAdapter().getItemCount() == 20 && list.getAdapter().getItemViewType(19) == 0);
        // Position 10 is the first row of the second page, package 1015, one below 1016 at
        // position 9.
        assertEquals("TRKDO1015", text(card(list, 10), R.id.ecrPackageInfo4));
        scrollDown(list);
        // 25 packages give pages of 10, 10 and 5, so the third page stops at 25 rows.
        waitUntil(() -> list.getAdapter().getItemCount() == 25 && list.getAdapter().getItemViewType(24) == 0);
        scrollDown(list);
        // Scrolling past row 24 asks for a fourth page. The empty answer shows this toast and adds
        // no rows.
        assertEquals(main.getString(R.string.str_error_not_packages), ShadowToast.getTextOfLatestToast());

        post("action=hideprealert&sdid=1025&country=DO"); // hidden on the portal's web site
        // Going back to the top is needed because SwipeRefreshLayout starts a pull only when its
        // child cannot scroll further up.
        card(list, 0);
        pull(main.findViewById(R.id.ecrPackageRefresh));
        // The refresh hides the content while it reloads, so waiting for the list to show again
        // with 10 rows means the reload has started over from the first page.
        waitUntil(() -> list.isShown() && list.getAdapter().getItemCount() == 10);
        // With 1025 hidden on the portal, 1024 is now the first row.
        assertEquals("TRKDO1024", text(card(list, 0), R.id.ecrPackageInfo4));
        assertEquals(queues, volleyQueues()); // the pages and the refresh share the list's queue
    }

    @Test
    public void emptyOrFailedLoadSaysSo() throws Exception {
        ContentActivity main = pickStatus(logIn("luis@example.com", "luis12345", "Panama").get(), "Received at warehouse");
        TextView indicator = main.findViewById(R.id.ecrTextPackage);
        // The expected text is the empty string resource, a space and the status name, then the
        // refresh hint. A change to how the activity joins these must be matched here.
        String empty = main.getString(R.string.empty_package) + " Received at warehouse" + main.getString(R.string.push_refresh);
        waitUntil(() -> empty.equals(indicator.getText().toString()));

        // closedUrl returns a port whose socket was already closed, so the pull below fails to
        // connect and the indicator shows the internet error.
        System.setProperty("ebox.url", closedUrl()); // the portal can't be reached
        pull(main.findViewById(R.id.ecrPackageRefresh));
        String failed = main.getString(R.string.internet_error) + main.getString(R.string.push_refresh_text);
        waitUntil(() -> failed.equals(indicator.getText().toString()));
    }

    @Test
    public void failedNextPageDropsItsLoadingRowAndLoadsOnTheNextScroll() throws Exception {
        ContentActivity main = logIn("ana@example.com", "ana12345", DO).get();
        RecyclerView list = packageList(main);
        String portalUrl = System.getProperty("ebox.url");
        System.setProperty("ebox.url", closedUrl());
        // Reaching row 9 starts the second-page load against the closed port. The failure is
        // reported by a toast, not in the list.
        card(list, 9);
        String failed = main.getString(R.string.internet_error) + main.getString(R.string.push_refresh_text);
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> list.getAdapter().getItemCount() == 10); // its loading row is gone

        System.setProperty("ebox.url", portalUrl);
        // Going to the top and back down to row 9 starts the end-of-list load again. This shows
        // that the failed attempt did not mark the list as finished.
        card(list, 0);
        card(list, 9);
        waitUntil(() -> list.getAdapter().getItemCount() == 20 && list.getAdapter().getItemViewType(19) == 0);
    }

    @Test
    public void statusFilterShowsOnlyThatStatusUntilCleared() {
        ContentActivity main = logIn("ana@example.com", "ana12345", DO).get();
        RecyclerView statuses = openStatuses(main);
        // Ana's packages give 7 statuses, listed with Delivered first.
        assertEquals(7, statuses.getAdapter().getItemCount());
        assertEquals("Delivered", text(statuses.findViewHolderForAdapterPosition(0).itemView, R.id.ecrTextStatus));

        ContentActivity filtered = pickStatus(main, "In transit");
        RecyclerView list = packageList(filtered);
        // Only 3 of Ana's 25 packages are In transit, so the filtered list fits on one page.
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("In transit", text(card(list, i), R.id.ecrTitlePackage));
        }
        assertTrue(filtered.findViewById(R.id.ecrBtnClearFilter).isShown());

        // Once a filter is set, the drawer lists one more row, the clear-filter entry, which makes
        // 7 + 1 = 8.
        assertEquals(8, openStatuses(filtered).getAdapter().getItemCount());
        // The clear entry is found by its own string, the same way pickStatus finds a status.
        ContentActivity cleared = pickStatus(filtered, filtered.getString(R.string.limpiar_filtro));
        assertEquals(10, packageList(cleared).getAdapter().getItemCount());
        assertFalse(cleared.findViewById(R.id.ecrBtnClearFilter).isShown());
        // Clearing must remove siglas from the status preferences, or the next start would be
        // filtered again.
        assertFalse(cleared.getSharedPreferences("status", Context.MODE_PRIVATE).contains("siglas"));
    }

    @Test
    public void clearFilterButtonReloadsAllPackages() {
        // Missing value matches 3 of Ana's packages, so one page is enough.
        ContentActivity filtered = pickStatus(logIn("ana@example.com", "ana12345", DO).get(), "Missing value");
        RecyclerView list = packageList(filtered);
        assertEquals(3, list.getAdapter().getItemCount());
        waitUntil(() -> !filtered.status.isEmpty()); // the statuses loaded on start have come in
        View button = filtered.findViewById(R.id.ecrBtnClearFilter);
        button.performClick();
        waitUntil(() -> list.isShown() && list.getAdapter().getItemCount() == 10);
        assertFalse(button.isShown());
        assertEquals(7, openStatuses(filtered).getAdapter().getItemCount()); // no clear entry any more
    }

    @Test
    public void recreatedMainScreenClearsItsOwnStatusFilter() {
        ActivityController<ContentActivity> screen = logIn("ana@example.com", "ana12345", DO);
        packageList(screen.get());
        // The filter is written straight into the status preferences, as picking a status would
        // store it. commit() writes synchronously, so the values are in place before recreate()
        // runs onCreate.
        prefs("status").edit().putString("siglas", "UP").putString("status_name", "Missing value").commit();
        ContentActivity main = screen.recreate().get();
        RecyclerView list = packageList(main);
        // The recreated screen read the stored filter and started filtered.
        assertTrue(main.findViewById(R.id.ecrToggleFilter).isShown());
        waitUntil(() -> !main.status.isEmpty()); // the statuses loaded on start, with the clear entry
        main.findViewById(R.id.ecrBtnClearFilter).performClick();
        waitUntil(() -> list.isShown() && list.getAdapter().getItemCount() == 10);
        assertEquals(7, openStatuses(main).getAdapter().getItemCount());
    }

    @Test
    public void cardOpensPackageDetail() {
        ContentActivity main = logIn("ana@example.com", "ana12345", DO).get();
        // Row 9 is package 1016, the same record the list card showed.
        card(packageList(main), 9).performClick();
        Activity detail = follow(main, PackageDetailActivity.class).get();
        Map<String, Object> p = pkg("EBX1001", 1016);
        assertEquals("Ready at store", text(detail, R.id.ecrTitlePackage));
        assertEquals(p.get("descripcion"), text(detail, R.id.ecrPackageContent2));
        // Unlike the list card, the detail shows the guide without the leading #.
        assertEquals("DO401016", text(detail, R.id.ecrPackageNo4));
        assertEquals(p.get("courier"), text(detail, R.id.ecrPackageInfoSender2));
        assertEquals(p.get("remitente"), text(detail, R.id.ecrPackageInfoRemitente2));
        assertEquals(p.get("peso") + " lb", text(detail, R.id.ecrPackageInfoWeight2));
        assertEquals(p.get("total_a_pagar"), text(detail, R.id.ecrPackageInfoValue2));
        assertEquals(p.get("lastupd"), text(detail, R.id.ecrPackageInfoLastUpdate2));
        assertFalse(detail.findViewById(R.id.ecrAlertCalculator).isShown()); // calculator and payment on
    }

    @Test
    public void flagsOffHideTabsPaymentAndSayItInTheDetail() {
        // Maria's account has the flags off, so only the package and store tabs are built.
        ContentActivity main = logIn("maria@example.com", "maria12345", "Panama").get();
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.ecrBottomNavigation)).getMenu();
        assertEquals(2, tabs.size());
        assertTrue(tabs.findItem(R.id.ecrMenuPackage) != null && tabs.findItem(R.id.ecrMenuStore) != null);
        RecyclerView list = packageList(main);
        assertFalse(main.findViewById(R.id.ecrBtnPayPendingPackages).isShown()); // nothing to pay

        card(list, 0).performClick();
        Activity detail = follow(main, PackageDetailActivity.class).get();
        // With the flags off, the detail shows the disabled-calculator notice where the calculator
        // would be.
        assertTrue(detail.findViewById(R.id.ecrAlertCalculator).isShown());
        assertEquals(detail.getString(R.string.str_calculator_is_disabled), text(detail, R.id.ecrAlertCalculator));
    }

    @Test
    public void hidingAPreAlertAsksThenReloadsWithoutIt() {
        ContentActivity main = logIn("ana@example.com", "ana12345", DO).get();
        RecyclerView list = packageList(main);
        // Row 2 is a normal package, so its hide control is not shown. Only pre-alert rows offer
        // it.
        assertFalse(card(list, 2).findViewById(R.id.ecrHidePreAlert).isShown()); // not a pre-alert
        card(list, 0).findViewById(R.id.ecrHidePreAlert).performClick();
        assertEquals(main.getString(R.string.str_confirm_hide), shownMessage());
        // The reload installs a new adapter, so waiting for a different adapter instance marks the
        // reload as done.
        RecyclerView.Adapter<?> before = list.getAdapter();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> list.isShown() && list.getAdapter() != before);
        assertEquals("TRKDO1024", text(card(list, 0), R.id.ecrPackageInfo4));
        // The portal's own record for 1025 must now be flagged hidden, not just missing from the
        // list.
        assertEquals(true, pkg("EBX1001", 1025).get("hidden"));

        long queues = volleyQueues();
        RecyclerView.Adapter<?> second = list.getAdapter();
        card(list, 0).findViewById(R.id.ecrHidePreAlert).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> list.isShown() && list.getAdapter() != second);
        assertEquals(true, pkg("EBX1001", 1024).get("hidden"));
        // The second hide also reloads the list, and this checks it reuses the existing request
        // queue.
        assertEquals(queues, volleyQueues()); // hiding again adds no request queue
    }

    @Test
    public void hidingAPreAlertThePortalNoLongerHasShowsItsError() {
        ContentActivity main = logIn("ana@example.com", "ana12345", DO).get();
        RecyclerView list = packageList(main);
        // The portal drops 1025 first, while the app's list still shows it, so the app's hide
        // request gets the portal's error.
        post("action=hideprealert&sdid=1025&country=DO");
        card(list, 0).findViewById(R.id.ecrHidePreAlert).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("Pre-alert not found.");
    }

    @Test
    @Config(shadows = PostedWebView.class)
    public void payButtonPostsPendingGuidesToCheckout() {
        ContentActivity main = logIn("ana@example.com", "ana12345", DO).get();
        packageList(main);
        View pay = main.findViewById(R.id.ecrBtnPayPendingPackages);
        assertTrue(pay.isShown());
        pay.performClick();
        Activity checkout = follow(main, PayActivity.class).get();
        PostedWebView web = Shadow.extract(checkout.findViewById(R.id.ecrWeb));
        assertEquals("https://shop-checkout.example/eboxweb/checkout.html", web.url);
        // %5B%5D is the URL-encoded [] of paqueteguia[]. One entry is sent per guide to pay
        // (DO401017, DO401016, DO401011), then user id 101 and iso DO.
        assertEquals("aplicacion=1&type=android&paqueteguia%5B%5D=DO401017&paqueteguia%5B%5D=DO401016"
                + "&paqueteguia%5B%5D=DO401011&usuario=101&iso=DO", web.body);
    }

    @Test
    public void payButtonShowsOutsideDominicanRepublicToo() {
        ContentActivity main = logIn("luis@example.com", "luis12345", "Panama").get();
        packageList(main);
        // Luis is in Panama, and the pay button still shows when he has guides to pay.
        assertTrue(main.findViewById(R.id.ecrBtnPayPendingPackages).isShown());
    }

    @Test
    public void leftDrawerShowsUserCopiesAddressAndLoadsInfo() {
        ContentActivity main = logIn("ana@example.com", "ana12345", DO).get();
        packageList(main);
        // The left drawer holds the user's name, box id, address lines and an info WebView.
        openDrawer(main, R.id.ecrToggleMenu, Gravity.START);
        assertEquals("Ana Perez", text(main, R.id.ecrUserName));
        assertEquals("EBX1001", text(main, R.id.ecrIdebox));
        int[] lines = {R.id.ecrAddrL1, R.id.ecrAddrL2, R.id.ecrAddrL3, R.id.ecrAddrL4};
        String[] expected = {"Ana Perez EBX1001", "1200 Harbor Way, Unit 5", "Suite EBX1001", "Miami, FL 33122"};
        int[] messages = {R.string.str_success_cp_name, R.string.str_success_cp_address,
                R.string.str_success_cp_address2, R.string.str_success_cp_postal};
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], text(main, lines[i]));
            main.findViewById(lines[i]).performClick();
            // Each tap copies that line's exact text to the clipboard and shows its own toast,
            // checked pair by pair through the three arrays.
            assertEquals(expected[i], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(main.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.ecrWeb));
        // The info page comes from the portal asynchronously, so the test waits until loadData has
        // been called.
        waitUntil(() -> web.getLastLoadData() != null);
        // The app passes the HTML to loadData Base64-encoded, so it is decoded before searching
        // for the customer-service line.
        String html = new String(Base64.decode(web.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(html.contains("Customer service: +1 809 555 0100"));
        assertTrue(main.findViewById(R.id.ecrWebDataContent).isShown());
    }

    @Test
    public void logOutClearsTheSessionAndReturnsToLogIn() {
        ContentActivity main = logIn("ana@example.com", "ana12345", DO).get();
        packageList(main);
        openDrawer(main, R.id.ecrToggleMenu, Gravity.START);
        main.findViewById(R.id.ecrBtnLogOut).performClick();
        // Logging out finishes the activity through its UI, so frames keeps drawing until
        // isFinishing turns true.
        frames(main, main::isFinishing);
        assertFalse(main.getSharedPreferences("userInfo", Context.MODE_PRIVATE).contains("user"));
        Activity login = follow(main, LoginActivity.class).get();
        assertTrue(login.findViewById(R.id.ecrBtnLogin).isShown()); // asks to log in again
    }

    @Test
    public void storedUserThePortalNoLongerAcceptsIsSentBackToLogIn() {
        ContentActivity first = logIn("ana@example.com", "ana12345", DO).get();
        packageList(first);
        SharedPreferences stored = first.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The stored user is text in which the password appears quoted. Replacing the quoted
        // password makes the saved session one the portal rejects.
        stored.edit().putString("user", stored.getString("user", "").replace("\"ana12345\"", "\"old-pass\"")).commit();

        // A stored user makes LoginActivity go straight on to ContentActivity. There, the session
        // check gets the password-changed error.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity main = follow(login, ContentActivity.class).get();
        waitForMessage("Your password has changed. Please sign in again.");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialog button's click handler, which clears the stored user and finishes the
        // main screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertFalse(stored.contains("user"));
        follow(main, LoginActivity.class).get();
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Records what the checkout page was posted (Robolectric's WebView keeps no record of it). */
    @Implements(WebView.class)
    public static class PostedWebView extends ShadowWebView {
        /**
         * Filled by postUrl. Both stay null if the page was never posted.
         */
        String url, body;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            // The body is decoded as UTF-8 so it can be compared to the expected form string.
            this.body = new String(postData, StandardCharsets.UTF_8);
        }
    }

    private static View card(RecyclerView list, int position) {
        // scrollToPosition only requests a layout. The position's view holder exists only after
        // the layout has run.
        list.scrollToPosition(position);
        waitUntil(() -> { // a page that comes in while the list lays out shows on its next layout
            list.requestLayout();
            // Runs 20 ms of main-looper time per try, so posted network callbacks and layout
            // passes can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        // Safe to dereference because the wait above ended only when the holder was present.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String closedUrl() throws Exception {
        // Binding port 0 makes the OS pick a free port. The socket is closed on return, so nothing
        // listens there when the app connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/none";
        }
    }

    /** Scrolls down step by step, as a finger does, until the list grows or can go no further. */
    private static void scrollDown(RecyclerView list) {
        int count = list.getAdapter().getItemCount();
        // Stops once the list grows, because a page load added a row, or once the list cannot
        // scroll further down.
        while (list.canScrollVertically(1) && list.getAdapter().getItemCount() == count) {
            // Small 30-pixel steps give the list's scroll listener a chance to see the end
            // approach, as a finger would.
            list.scrollBy(0, 30);
            // Idling after each step lets the load that the scroll started post its loading row
            // before the count is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Drags the list down from its top and lets go; the spinner's animation then starts the refresh. */
    private static void pull(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        // Touches are placed on the layout's horizontal centre.
        float x = layout.getWidth() / 2f;
        ShadowView.setUseRealViewAnimations(true); // the refresh starts when the spinner's view animation ends
        try {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
            // Moves run from y=5 to the layout's full height in 20-pixel steps. Event times rise
            // with y, so the gesture reads as a steady drag.
            for (int y = 5; y <= layout.getHeight(); y += 20) {
                layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            // The UP event comes last, at 400 ms and the bottom edge, which lets the layout decide
            // whether to refresh.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, layout.getHeight(), 0));
            // Returns once the content view is hidden, which shows the refresh has actually
            // started.
            frames((Activity) layout.getContext(), () -> !layout.getRootView().findViewById(R.id.ecrContentPackage).isShown());
        } finally {
            // Reset in finally, so an exception cannot leave real animations on for later tests.
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    /** Lets the screen draw frame after frame (animations run while drawing) until the condition holds. */
    private static void frames(Activity activity, java.util.function.BooleanSupplier condition) {
        View decor = activity.getWindow().getDecorView();
        // Drawing goes to an off-screen bitmap sized to the decor view. Only the side effects of
        // drawing matter here.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        waitUntil(() -> {
            // 50 ms of looper time per frame lets posted work and timers move forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Animations are timed from the attach info's drawing time. Setting it to the current
            // uptime before each draw makes them move on instead of staying on their first frame.
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(canvas);
            return condition.getAsBoolean();
        });
    }

    private static void openDrawer(Activity main, int toggle, int gravity) {
        DrawerLayout drawer = main.findViewById(R.id.ecrMenuDraw);
        main.findViewById(toggle).performClick();
        // The drawer opens through its slide animation, so frames drives it until it reports open.
        frames(main, () -> drawer.isDrawerOpen(gravity));
    }

    private static RecyclerView openStatuses(Activity main) {
        openDrawer(main, R.id.ecrToggleFilter, Gravity.END);
        RecyclerView statuses = main.findViewById(R.id.ecrContentSatus);
        // The statuses arrive from the portal, so the test waits until the drawer's adapter has
        // rows.
        waitUntil(() -> statuses.getAdapter() != null && statuses.getAdapter().getItemCount() > 0);
        // One more idle lets the list lay out the new rows, so their view holders exist for the
        // caller.
        shadowOf(Looper.getMainLooper()).idle();
        return statuses;
    }

    /** Picks a status in the right drawer and returns the main screen started for it. */
    private static ContentActivity pickStatus(ContentActivity main, String name) {
        RecyclerView statuses = openStatuses(main);
        for (int i = 0; i < statuses.getAdapter().getItemCount(); i++) {
            // Every status row must be laid out. A row off-screen would give a null holder here.
            View row = statuses.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(text(row, R.id.ecrTextStatus))) {
                row.performClick();
                // Picking a status finishes this activity and starts a new one for the filter. The
                // test waits for the finish, then follows the new one.
                frames(main, main::isFinishing);
                return follow(main, ContentActivity.class).get();
            }
        }
        // Reached only when no row's text matched name.
        throw new AssertionError("no status " + name);
    }

    private Map<String, Object> pkg(String customerId, int id) {
        for (Map<String, Object> p : portal.packagesOf(customerId)) {
            // equals compares against a boxed Integer, so a store_data_id held as any other type
            // never matches and the loop ends in the AssertionError.
            if (p.get("store_data_id").equals(id)) {
                return p;
            }
        }
        throw new AssertionError("no package " + id);
    }

    /** Posts to the portal as its web site would, outside the app. */
    private void post(String form) {
        try {
            // Posts to the portal's base URL. setDoOutput(true) makes HttpURLConnection send a
            // POST with the form as the body.
            HttpURLConnection c = (HttpURLConnection) new URL(portal.url()).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response also sends the request. The portal must answer with success, or
            // the change the test depends on did not happen.
            assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("success"));
        } catch (java.io.IOException e) {
            // The IOException is wrapped, so the tests calling post need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
