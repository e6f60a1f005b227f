/*
 * Drives the points tab through Robolectric against the portal server that PortalTestCase starts
 * for each test. openPoints logs in, taps the points menu and waits until the balance and the
 * expected number of coupon cards show; coupons reads the card titles back from the RecyclerView.
 * The tests then walk the generate-coupon dialogs, the error for a balance below the minimum, and
 * the coupon screen a card opens. Each outcome is compared both on screen and with what the server
 * records through portal.pointsOf.
 */
package com.fentevio.mbe.ebox;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The points tab: balance, coupons, generating a coupon; the coupon screen it opens. */
public class PointsTest extends PortalTestCase {

    /**
     * Starts from 1250 points and two coupons. The value dialog must hold exactly two entries, 500
     * and 1000 points. Choosing 1000 leaves 1250 - 1000 = 250, which the test expects in the
     * confirmation message, on screen and on the server.
     */
    @Test
    public void generatesCouponFromAffordableValues() {
        Activity main = openPoints("ana@example.com", "ana12345", "Dominican Republic", 2);
        assertEquals("1250", text(main, R.id.ecrTotalPoint));
        assertEquals(Arrays.asList("US$ 10.00 - generated 2024-03-22", "US$ 5.00 - generated 2024-02-10"), coupons(main));
        // A balance that reaches the minimum shows the active button and hides the gray one; once
        // the coupon is generated, the gray one shows instead.
        assertTrue(main.findViewById(R.id.ecrBtnGenerateCoupon).isShown());
        assertFalse(main.findViewById(R.id.ecrBtnGenerateCouponGray).isShown());

        main.findViewById(R.id.ecrBtnGenerateCoupon).performClick();
        // The value list may only appear once a network reply arrives, so the test waits for a
        // showing dialog with a list view before reading entries.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        ListView values = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(Arrays.asList("US$ 5.00 (500 points)", "US$ 10.00 (1000 points)"),
                Arrays.asList(values.getItemAtPosition(0), values.getItemAtPosition(1)));
        assertEquals(2, values.getCount());
        pickFromList("US$ 10.00 (1000 points)");
        waitForMessage("Generate a coupon with this value?");
        // Counts Volley request queues before confirming, so the final assertion can prove the
        // confirm adds exactly one.
        long queues = volleyQueues();
        press(DialogInterface.BUTTON_POSITIVE);

        waitForMessage("Coupon 700100 for US$ 10.00 generated; 250 points left.");
        // Waits for the reload: the balance drops to 250 and a third card appears, with the new
        // coupon listed first and dated today.
        waitUntil(() -> "250".equals(text(main, R.id.ecrTotalPoint)) && coupons(main).size() == 3);
        assertEquals("US$ 10.00 - generated " + LocalDate.now(), coupons(main).get(0));
        // Checks the server side too: the account itself now holds 250 points.
        assertEquals(250, portal.pointsOf("EBX1001"));
        assertTrue(main.findViewById(R.id.ecrBtnGenerateCouponGray).isShown());
        assertEquals(queues + 1, volleyQueues()); // the generate request's own; the reload reuses the points queue
    }

    /**
     * With 300 points and no coupons the gray button shows. Tapping it yields an alert that names
     * the 500-point minimum and the current 300, and the server balance is unchanged.
     */
    @Test
    public void belowMinimumShowsPortalError() {
        Activity main = openPoints("luis@example.com", "luis12345", "Panama", 0);
        // The empty-list text signals that the coupon load has finished, since openPoints with
        // zero coupons only waits for a filled balance.
        waitUntil(() -> "You have no coupons yet.".equals(text(main, R.id.ecrTextCoupon)));
        assertEquals("300", text(main, R.id.ecrTotalPoint));
        assertFalse(main.findViewById(R.id.ecrBtnGenerateCoupon).isShown());
        assertTrue(main.findViewById(R.id.ecrBtnGenerateCouponGray).isShown());

        main.findViewById(R.id.ecrBtnGenerateCouponGray).performClick();
        waitForMessage("You need at least 500 points to generate a coupon; you have 300.");
        // The gray button stays enabled after the error, so it can be tapped again.
        assertTrue(main.findViewById(R.id.ecrBtnGenerateCouponGray).isEnabled());
        assertEquals(300, portal.pointsOf("EBX2001"));
    }

    /**
     * Taps the first card and checks the started intent. It must target CouponActivity and carry a
     * barcode image URL built from the coupon code. It then builds that screen to check its texts
     * and the copy tap.
     */
    @Test
    public void couponCardOpensCouponScreen() {
        Activity main = openPoints("ana@example.com", "ana12345", "Dominican Republic", 2);
        RecyclerView list = main.findViewById(R.id.ecrContentCoupon);
        list.getChildAt(0).findViewById(R.id.ecrCardCoupon).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CouponActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://shipping.example/eboxweb/library/barcode.php?text=700002", intent.getStringExtra("img"));
        // getNextStartedActivity only records the intent, so the coupon screen has to be built
        // from it explicitly.
        Activity coupon = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
        // The three ids are checked against the text each carries on this screen: the amount, the
        // generation date and the code, in that order.
        assertEquals("Amount: US$ 10.00", text(coupon, R.id.ecrNoCoupon));
        assertEquals("Generated: 2024-03-22", text(coupon, R.id.ecrMontoCoupon));
        assertEquals("Code: 700002", text(coupon, R.id.ecrFechaCoupon));

        // Tapping the code text copies the bare code to the clipboard and shows a toast confirming
        // it.
        coupon.findViewById(R.id.ecrFechaCoupon).performClick();
        ClipboardManager clipboard = (ClipboardManager) coupon.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("700002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Code copied.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Logs in, taps the points menu and waits until the balance is filled and exactly `coupons`
     * cards are laid out. The null check covers the time before the balance view exists.
     */
    private static Activity openPoints(String email, String password, String country, int coupons) {
        Activity main = logIn(email, password, country).get();
        main.findViewById(R.id.ecrMenuPoints).performClick();
        waitUntil(() -> main.findViewById(R.id.ecrTotalPoint) != null
                && !text(main, R.id.ecrTotalPoint).isEmpty() && coupons(main).size() == coupons);
        return main;
    }

    /**
     * Reads only the children the RecyclerView has laid out, so the result is the visible card
     * titles in screen order, not the adapter's full data.
     */
    private static List<String> coupons(Activity main) {
        RecyclerView list = main.findViewById(R.id.ecrContentCoupon);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.ecrTitleCoupon)).getText().toString());
        }
        return out;
    }
}
