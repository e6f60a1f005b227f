/*
 * Logs a Dominican Republic customer in, opens the store tab and waits for its list to fill. It
 * then flattens every laid-out card into one string and compares the list, in order, with three
 * expected stores, of which only the first is starred. Finally it taps call and mail on the second
 * card and checks the action and URI of each intent the activity started, read back in click
 * order.
 */
package com.fentevio.mbe.ebox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The store tab: the portal's stores of the user's country, the user's own starred; call and mail. */
@Config(qualifiers = "h1500dp") // a screen tall enough for every card
public class StoreTest extends PortalTestCase {

    @Test
    public void listsCountryStoresAndOpensDialerAndMail() {
        Activity main = logIn("ana@example.com", "ana12345", "Dominican Republic").get();
        main.findViewById(R.id.ecrMenuStore).performClick();
        // The rows appear only after the store list has loaded, so the test polls until the view
        // exists and has at least one child.
        waitUntil(() -> main.findViewById(R.id.ecrContentStore) != null
                && ((RecyclerView) main.findViewById(R.id.ecrContentStore)).getChildCount() > 0);
        RecyclerView list = main.findViewById(R.id.ecrContentStore);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            cards.add(card(list.getChildAt(i)));
        }
        // Each expected string follows card(): the subtitle is the state, a comma, the city and a
        // period, then the address on its own line.
        assertEquals(Arrays.asList(
                "* Central Store|Distrito Nacional, Santo Domingo.\nAv. Principal 100, Piantini|+1 809 555 0101"
                        + "|central.do@portal.test|Mon-Fri 8:00-18:00, Sat 9:00-13:00",
                "North Store|Santiago, Santiago de los Caballeros.\nCalle del Sol 45|+1 809 555 0102"
                        + "|north.do@portal.test|Mon-Fri 8:30-17:30",
                "East Store|La Altagracia, Punta Cana.\nPlaza Bavaro, local 12|+1 809 555 0103"
                        + "|east.do@portal.test|Mon-Sat 9:00-17:00"), cards);

        View north = list.getChildAt(1);
        north.findViewById(R.id.ecrBtnCall).performClick();
        // Robolectric's getNextStartedActivity hands back one started intent per call, oldest
        // first, so this is the dial intent and the next call returns the mail one.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:+1 809 555 0102"), dial.getData());
        north.findViewById(R.id.ecrBtnMail).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:north.do@portal.test"), mail.getData());
    }

    /** A card as "[* ]name|state, city.\naddress|phone|e-mail|hours", starred when its star shows. */
    private static String card(View card) {
        int[] ids = {R.id.ecrTitleStore, R.id.ecrSubTitleStore, R.id.ecrPhoneValue, R.id.ecrEmailValue, R.id.ecrScheduleValue};
        StringBuilder out = new StringBuilder(card.findViewById(R.id.ecrStarStore).isShown() ? "* " : "");
        for (int id : ids) {
            // A bar is written only once the text is longer than the two-char star prefix, so the
            // title goes in bare and each later field gets one, as in "* Central Store|Distrito
            // Nacional, ...".
            out.append(out.length() > 2 ? "|" : "").append(((TextView) card.findViewById(id)).getText());
        }
        return out.toString();
    }
}
