/*
 * Robolectric tests for the calculator tab, each logging in as a user of a given country through
 * PortalTestCase helpers and opening the tab. The tests check the weight unit shown and whether
 * cost and articles are asked for, then press calculate and compare the result rows against the
 * lines the portal sends. compute reads every visible row of the result list into "key=value"
 * strings marked by row kind, so the assertions compare whole lists in order. Bad input is checked
 * by reading the dialog message and confirming that the button is enabled again.
 */
package com.fentevio.mbe.ebox;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The calculator tab: unit, tax check, articles, the portal's cost lines, bad weights refused. */
public class CalculatorTest extends PortalTestCase {

    @Test
    public void computesCostWithArticleAndTax() {
        // A Dominican Republic account gets pounds and the cost and article fields, so duty and
        // VAT lines are expected.
        Activity main = openCalculator("ana@example.com", "ana12345", "Dominican Republic");
        assertEquals("Weight in pounds", text(main, R.id.ecrTitleCalculator));
        assertTrue(main.findViewById(R.id.ecrContentCost).isShown());
        assertTrue(main.findViewById(R.id.ecrGetArticles).isShown());
        main.findViewById(R.id.ecrGetArticles).performClick();
        pickFromList("Electronics");
        assertEquals("Electronics", text(main, R.id.ecrGetArticles));
        ((EditText) main.findViewById(R.id.ecrPeso)).setText("3.2");
        ((EditText) main.findViewById(R.id.ecrCost)).setText("100");

        // The expected lines add up: 4 lb billable for the 3.2 entered, times 2.75 gives 11.00,
        // and handling is 1.50. Duty is 20% of the 100 cost, 20.00, and VAT is 18% of 11.00 + 1.50
        // + 20.00 + 100 = 132.50, 23.85. The total is 11.00 + 1.50 + 20.00 + 23.85 = 56.35, with
        // the optional delivery left out.
        List<String> lines = Arrays.asList("Billable weight=4 lb", "Rate=US$ 2.75 per lb", "Freight=US$ 11.00",
                "Handling=US$ 1.50", "Duty Electronics (20%)=US$ 20.00", "VAT (18%)=US$ 23.85",
                "TOTAL Payment Amount=US$ 56.35", "DELIVERY Home delivery (optional)=US$ 3.00");
        assertEquals(lines, compute(main));
        // The note view stays hidden for this country and is shown for Panama in the next test.
        assertFalse(main.findViewById(R.id.ecrNotaCalculator).isShown());
        long queues = volleyQueues();
        assertEquals(lines, compute(main));
        assertEquals(queues, volleyQueues()); // computing again adds no request queue
    }

    @Test
    public void articleListWithAnArticleWithoutIdIsRefusedAndAskedForAgain() {
        // Adds an article with only a name to the Dominican Republic list, so the article list the
        // app reads holds one entry without an id.
        portal.addArticleInSetup("DO", "Furniture");
        Activity main = openCalculator("ana@example.com", "ana12345", "Dominican Republic");
        for (int tap = 0; tap < 2; tap++) { // the articles read before it are not kept
            main.findViewById(R.id.ecrGetArticles).performClick();
            waitForMessage(main.getString(R.string.error_generar_1));
            press(DialogInterface.BUTTON_POSITIVE);
            // The button must be usable again after the error, or the second tap of the loop could
            // not happen.
            assertTrue(main.findViewById(R.id.ecrGetArticles).isEnabled());
        }
    }

    @Test
    public void countryWithoutTaxHidesCostAndArticles() {
        Activity main = openCalculator("luis@example.com", "luis12345", "Panama");
        // A Panama account gets kilograms, and neither the cost field nor the article button is
        // shown.
        assertEquals("Weight in kilograms", text(main, R.id.ecrTitleCalculator));
        assertFalse(main.findViewById(R.id.ecrContentCost).isShown());
        assertFalse(main.findViewById(R.id.ecrGetArticles).isShown());
        ((EditText) main.findViewById(R.id.ecrPeso)).setText("2");

        // 2 kg at 6.00 gives 12.00 of freight, and with 2.00 of handling the total is 14.00; there
        // are no tax lines, and delivery again stays outside the total.
        assertEquals(Arrays.asList("Billable weight=2 kg", "Rate=US$ 6.00 per kg", "Freight=US$ 12.00",
                "Handling=US$ 2.00", "TOTAL Payment Amount=US$ 14.00", "DELIVERY Home delivery (optional)=US$ 4.50"),
                compute(main));
        assertTrue(main.findViewById(R.id.ecrNotaCalculator).isShown());
    }

    @Test
    public void emptyNonNumericAndZeroWeightAreRefused() {
        Activity main = openCalculator("luis@example.com", "luis12345", "Panama");
        Button send = main.findViewById(R.id.ecrBtnCalculator);
        // Each case pairs the weight typed with the message expected: an empty field and a lone
        // "." are not numbers, and "0" parses but is not above zero.
        String[][] cases = {{"", "Enter a valid weight."}, {".", "Enter a valid weight."},
                {"0", "The weight must be greater than zero."}};
        for (String[] c : cases) {
            ((EditText) main.findViewById(R.id.ecrPeso)).setText(c[0]);
            send.performClick();
            assertEquals(c[1], shownMessage());
            press(DialogInterface.BUTTON_POSITIVE);
            // After each refusal the button must be enabled again, so the next case can be sent.
            assertTrue(send.isEnabled());
        }
    }

    private static Activity openCalculator(String email, String password, String country) {
        // logIn comes from PortalTestCase and yields a controller whose get returns the logged-in
        // main activity.
        Activity main = logIn(email, password, country).get();
        main.findViewById(R.id.ecrMenuCalculator).performClick();
        // The calculator fragment is attached asynchronously, so the test waits for its button to
        // exist and then for the latest dialog, the loading one, to close.
        waitUntil(() -> main.findViewById(R.id.ecrBtnCalculator) != null);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    /** Sends the form; each row shown as "key=value", the total row (under its line) marked TOTAL, delivery DELIVERY. */
    private static List<String> compute(Activity main) {
        main.findViewById(R.id.ecrBtnCalculator).performClick();
        RecyclerView recycler = main.findViewById(R.id.ecrContentCalculators);
        // The result container must be shown and the list must hold at least one row, or the rows
        // read below could come from a state where nothing was computed yet.
        waitUntil(() -> main.findViewById(R.id.ecrContResCal).isShown() && recycler.getChildCount() > 0);
        List<String> out = new ArrayList<>();
        // Each entry is one row kind: the container view that is visible for that kind, then its
        // key and value views, in the same order as marks.
        int[][] kinds = {{R.id.ecrCalculatorItem, R.id.ecrResKey, R.id.ecrResValue},
                {R.id.ecrCalculatorTotal, R.id.ecrResTotalKey, R.id.ecrResTotalValue},
                {R.id.ecrCalculatorDelivery, R.id.ecrResDeliveryKey, R.id.ecrResDeliveryValue}};
        String[] marks = {"", "TOTAL ", "DELIVERY "};
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // All three kinds are checked per row, so a row showing more than one kind would add
            // one line for each.
            for (int k = 0; k < 3; k++) {
                if (row.findViewById(kinds[k][0]).getVisibility() == View.VISIBLE) {
                    // The divider line must be visible exactly on a total row and hidden on the
                    // others.
                    assertEquals(k == 1, row.findViewById(R.id.ecrDivLine).getVisibility() == View.VISIBLE);
                    out.add(marks[k] + ((TextView) row.findViewById(kinds[k][1])).getText() + "="
                            + ((TextView) row.findViewById(kinds[k][2])).getText());
                }
            }
        }
        return out;
    }
}
