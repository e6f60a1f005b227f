/*
 * Drives the login, forgot-password, account-activation and conditions screens with Robolectric
 * against the portal server each test starts. Helpers launch LoginActivity from the launcher
 * intent or a view link, and follow the intent a screen starts into the next activity. Others type
 * into fields, click and idle the main looper, or expect an alert by its message before pressing
 * its positive button. Results are read from dialogs, started intents, the main screen's drawer
 * header, and the user JSON that Gson parses from the userInfo preferences.
 */
package com.fentevio.mbe.ebox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.fentevio.mbe.ebox.Model.User;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in jobs: log in, stored session, portal link, notification extras, register, forgot password, activation. */
public class SignInTest extends PortalTestCase {

    /**
     * The Robolectric application, read once per test instance for building intents and reaching
     * the package manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A fresh login from the launcher stores the user JSON with its customer id and country ISO.
     * The main screen's drawer header then shows the account's name and mailbox id.
     */
    @Test
    public void logInFromLauncherStoresUserAndOpensMainScreen() {
        ContentActivity content = signIn(launch(launcher()), "ana@example.com", "ana12345");
        assertEquals("EBX1001", storedUser().getCustomerId());
        assertEquals("DO", storedUser().getIso());
        assertEquals("Ana Perez", header(content, R.id.ecrUserName));
        assertEquals("EBX1001", header(content, R.id.ecrIdebox));
    }

    /**
     * Missing fields are reported in a fixed order: email, then password, then country. Only once
     * all three are set does the request go out, so a wrong password yields the portal's own
     * message. Throughout, the login screen stays open, starts nothing and stores no user.
     */
    @Test
    public void logInRefusesMissingFieldsAndShowsPortalAnswers() {
        LoginActivity login = launch(launcher());
        click(login, R.id.ecrBtnLogin);
        expect(login.getString(R.string.error_email_required));
        type(login, R.id.ecrEmail, "ana@example.com");
        click(login, R.id.ecrBtnLogin);
        expect(login.getString(R.string.error_pass_required));
        type(login, R.id.ecrPass, "wrong-pass");
        click(login, R.id.ecrBtnLogin);
        expect(login.getString(R.string.error_select_country_required));

        // The fields typed earlier stay filled between attempts, so picking the country is the
        // only step left before the request.
        login.findViewById(R.id.ecrGetCountry).performClick();
        pickFromList("Dominican Republic");
        click(login, R.id.ecrBtnLogin);
        expect("Wrong password.");

        // A second, valid account gets the no_access_app string rather than being logged in.
        type(login, R.id.ecrEmail, "pedro@example.com");
        type(login, R.id.ecrPass, "pedro12345");
        click(login, R.id.ecrBtnLogin);
        expect(login.getString(R.string.no_access_app));

        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs("userInfo").contains("user"));
    }

    /**
     * After one login the user is stored, so a new launch finishes the login screen at once and
     * opens the main screen. The stored JSON then gets an empty customerId. With that, the main
     * screen finishes itself, clears the stored user and restarts login with
     * FLAG_ACTIVITY_CLEAR_TASK.
     */
    @Test
    public void storedUserOpensMainScreenUnlessItsCustomerIdIsEmpty() throws Exception {
        logIn("ana@example.com", "ana12345", "Dominican Republic");

        LoginActivity login = launch(launcher());
        assertTrue(login.isFinishing());
        ContentActivity content = follow(login, ContentActivity.class).get();
        assertFalse(content.isFinishing());
        assertEquals("Ana Perez", header(content, R.id.ecrUserName));

        JSONObject user = new JSONObject(prefs("userInfo").getString("user", null));
        // commit writes synchronously, unlike apply, so the next launch reads the changed value.
        prefs("userInfo").edit().putString("user", user.put("customerId", "").toString()).commit();
        content = follow(launch(launcher()), ContentActivity.class).get();
        assertTrue(content.isFinishing());
        Intent back = shadowOf(content).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(prefs("userInfo").contains("user"));
    }

    /**
     * A view link to the portal host resolves to LoginActivity through the manifest. Its three
     * query values are an email, a password and PA, so login proceeds with no typing and stores
     * the Panama account with ISO PA.
     */
    @Test
    public void portalLinkWithEmailPasswordAndCountryLogsIn() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://parcel-portal.example/app?hunshtehr=luis%40example.com&loknfcllseve=luis12345&yeinso=PA"));
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(LoginActivity.class.getName(), target.activityInfo.name);

        LoginActivity login = launch(link);
        waitUntil(login::isFinishing);
        follow(login, ContentActivity.class);
        assertEquals("EBX2001", storedUser().getCustomerId());
        assertEquals("PA", storedUser().getIso());
    }

    /**
     * A packageid extra on the launcher intent survives the login. Once the main screen is up it
     * opens the detail of package 1024, passed as JSON in the pack extra, and the kept id is
     * removed.
     */
    @Test
    public void notificationPackageIdIsKeptThroughLogIn() throws Exception {
        ContentActivity content = signIn(launch(launcher().putExtra("packageid", "1024")), "ana@example.com", "ana12345");
        Intent detail = started(content);
        assertEquals(PackageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1024, new JSONObject(detail.getStringExtra("pack")).getInt("store_data_id"));
        assertFalse(prefs("packageid").contains("id"));
    }

    /**
     * Register uses its own country list, whose labels here are upper case. The choice opens the
     * server's register page in an ACTION_VIEW intent with the country's ISO code and fixed mb and
     * apptype query values.
     */
    @Test
    public void registerOpensTheChosenCountrysRegisterPage() {
        LoginActivity login = launch(launcher());
        click(login, R.id.ecrRegister);
        pickFromList("PANAMA");
        Intent page = started(login);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(portal.url() + "?register=PA&mb=1&apptype=android", page.getDataString());
    }

    /**
     * With email and country set the request succeeds, and the portal's confirmation repeats the
     * email it was sent for.
     */
    @Test
    public void forgotPasswordSendsCountryAndEmail() {
        ForgotPassActivity forgot = forgotPassScreen();
        type(forgot, R.id.ecrEmail, "ana@example.com");
        forgot.findViewById(R.id.ecrGetCountry).performClick();
        pickFromList("Dominican Republic");
        click(forgot, R.id.ecrBtnForgotPass);
        expect("We sent the instructions to reset your password to ana@example.com.");
    }

    /**
     * Email is checked before country. Then the portal's error for an address unknown in the
     * chosen country is shown.
     */
    @Test
    public void forgotPasswordRefusesMissingFieldsAndShowsPortalError() {
        ForgotPassActivity forgot = forgotPassScreen();
        click(forgot, R.id.ecrBtnForgotPass);
        expect(forgot.getString(R.string.error_email_required));
        type(forgot, R.id.ecrEmail, "nobody@example.com");
        click(forgot, R.id.ecrBtnForgotPass);
        expect(forgot.getString(R.string.error_select_country_required));
        forgot.findViewById(R.id.ecrGetCountry).performClick();
        pickFromList("Panama");
        click(forgot, R.id.ecrBtnForgotPass);
        expect("There is no account with that e-mail in Panama.");
    }

    /**
     * addCountryInSetup adds an error element to the server's country list. The picker then holds
     * only the two countries listed ahead of it.
     */
    @Test
    public void countryListWithAnErrorElementOffersOnlyTheCountriesBeforeIt() {
        portal.addCountryInSetup("CR");
        ForgotPassActivity forgot = forgotPassScreen();
        forgot.findViewById(R.id.ecrGetCountry).performClick();
        pickFromList("Panama");
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }

    /**
     * The forgot request is sent, then the screen is finished and destroyed at once. After waiting
     * 1.5 s, no further dialog may have been shown, so a reply arriving after destroy must not
     * raise an alert.
     */
    @Test
    public void forgotPasswordLeftMidRequestShowsNoAnswer() {
        LoginActivity login = launch(launcher());
        click(login, R.id.ecrForgot);
        ActivityController<ForgotPassActivity> screen = follow(login, ForgotPassActivity.class);
        ForgotPassActivity forgot = screen.get();
        type(forgot, R.id.ecrEmail, "ana@example.com");
        forgot.findViewById(R.id.ecrGetCountry).performClick();
        pickFromList("Dominican Republic");
        click(forgot, R.id.ecrBtnForgotPass);
        forgot.finish();
        screen.pause().stop().destroy();

        // Counts the dialogs shown so far, including the spinner and the country list, so only
        // later ones change the count.
        int shown = ShadowDialog.getShownDialogs().size();
        long end = System.currentTimeMillis() + 1500;
        // waitUntil keeps idling the main looper for the whole interval, giving any late reply
        // every chance to show.
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Each screen is left right after a tap that starts a request, then brought back. Login is
     * checked through its register tap; the forgot and activation screens through their country
     * pickers. Activation is then run through to the conditions screen, so its submit button gets
     * the same check.
     */
    @Test
    public void screensLeftMidRequestAreUsableOnReturn() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, launcher()).setup();
        leaveMidRequestAndReturn(login, R.id.ecrRegister, R.id.ecrGetCountry);
        click(login.get(), R.id.ecrForgot);
        ActivityController<ForgotPassActivity> forgot = follow(login.get(), ForgotPassActivity.class);
        leaveMidRequestAndReturn(forgot, R.id.ecrGetCountry, R.id.ecrGetCountry);

        click(login.get(), R.id.ecrActivateAccount);
        ActivityController<ActiveAccountActivity> activate = follow(login.get(), ActiveAccountActivity.class);
        leaveMidRequestAndReturn(activate, R.id.ecrGetCountry, R.id.ecrGetCountry);
        type(activate.get(), R.id.ecrIdebox, "EBX2003");
        activate.get().findViewById(R.id.ecrGetCountry).performClick();
        pickFromList("Panama");
        click(activate.get(), R.id.ecrBtnActive);
        ActivityController<GeneralConditionActivity> conditions = follow(activate.get(), GeneralConditionActivity.class);
        acceptConditions(conditions.get(), 5);
        type(conditions.get(), R.id.ecrPass, "sofia2024");
        type(conditions.get(), R.id.ecrRecPass, "sofia2024");
        leaveMidRequestAndReturn(conditions, R.id.ecrBtnActive, R.id.ecrBtnActive);
    }

    /**
     * EBX1003 in Dominican Republic is activated. The conditions screen must replace the
     * activation spinner and name the country in its first term. After five accepted terms and
     * matching passwords, confirming the portal's success alert leads to the main screen, with the
     * new password stored.
     */
    @Test
    public void activateAccountOfFirstCountryAcceptsConditionsAndLogsIn() {
        ActiveAccountActivity activate = activationScreen();
        type(activate, R.id.ecrIdebox, "EBX1003");
        activate.findViewById(R.id.ecrGetCountry).performClick();
        pickFromList("Dominican Republic");
        click(activate, R.id.ecrBtnActive);

        GeneralConditionActivity conditions = follow(activate, GeneralConditionActivity.class).get();
        // Dialogs dismissed earlier stay in getShownDialogs, so only a SpotsDialog still showing
        // fails the check.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("the activation spinner stays up behind the conditions", shown instanceof SpotsDialog && shown.isShowing());
        }
        assertEquals("I accept the general conditions of the mailbox service in Dominican Republic.",
                text(conditions, R.id.ecrTitleAcceptDescription1));
        acceptConditions(conditions, 5);
        type(conditions, R.id.ecrPass, "nora2024");
        type(conditions, R.id.ecrRecPass, "nora2024");
        click(conditions, R.id.ecrBtnActive);
        waitForMessage("Your mailbox EBX1003 is now active.");
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(conditions::isFinishing);

        ContentActivity content = follow(conditions, ContentActivity.class).get();
        assertEquals("EBX1003", storedUser().getCustomerId());
        assertEquals("nora2024", storedUser().getPass());
        assertEquals("Nora Vidal", header(content, R.id.ecrUserName));
    }

    /**
     * The id is checked before the country: empty gives error_idebox_required, and 1003 gives
     * error_number_idebox. An unknown mailbox gets the portal's message. An already active one
     * gets the account_activate string, with nothing started.
     */
    @Test
    public void activateAccountChecksIdAndCountry() {
        ActiveAccountActivity activate = activationScreen();
        click(activate, R.id.ecrBtnActive);
        expect(activate.getString(R.string.error_idebox_required));
        type(activate, R.id.ecrIdebox, "1003");
        click(activate, R.id.ecrBtnActive);
        expect(activate.getString(R.string.error_number_idebox));
        type(activate, R.id.ecrIdebox, "EBX9999");
        click(activate, R.id.ecrBtnActive);
        expect(activate.getString(R.string.error_select_country_required));

        activate.findViewById(R.id.ecrGetCountry).performClick();
        pickFromList("Dominican Republic");
        click(activate, R.id.ecrBtnActive);
        expect("There is no mailbox EBX9999 in Dominican Republic.");
        type(activate, R.id.ecrIdebox, "EBX1001");
        click(activate, R.id.ecrBtnActive);
        expect(activate.getString(R.string.account_activate));
        assertNull(shadowOf(activate).getNextStartedActivity());
    }

    /**
     * With four of five terms accepted the screen refuses with title_aceptar_cond. After the
     * fifth, an empty repeat password gives error_pass_required and a different one gives
     * error_pass_dift. The screen stays open throughout.
     */
    @Test
    public void conditionsRefuseUnacceptedTermsAndEmptyOrDifferentPasswords() {
        ActiveAccountActivity activate = activationScreen();
        type(activate, R.id.ecrIdebox, "EBX2003");
        activate.findViewById(R.id.ecrGetCountry).performClick();
        pickFromList("Panama");
        click(activate, R.id.ecrBtnActive);
        GeneralConditionActivity conditions = follow(activate, GeneralConditionActivity.class).get();

        acceptConditions(conditions, 4);
        type(conditions, R.id.ecrPass, "sofia2024");
        type(conditions, R.id.ecrRecPass, "sofia2024");
        click(conditions, R.id.ecrBtnActive);
        expect(conditions.getString(R.string.title_aceptar_cond));

        click(conditions, R.id.ecrSwithCondition5);
        type(conditions, R.id.ecrRecPass, "");
        click(conditions, R.id.ecrBtnActive);
        expect(conditions.getString(R.string.error_pass_required));
        type(conditions, R.id.ecrRecPass, "sofia2025");
        click(conditions, R.id.ecrBtnActive);
        expect(conditions.getString(R.string.error_pass_dift));
        assertFalse(conditions.isFinishing());
    }

    /**
     * Built directly with only four terms in its JSON extra, the conditions screen shows
     * error_generar_3, finishes and starts ActiveAccountActivity.
     */
    @Test
    public void conditionsWithoutFiveTermsLeadBackToActivation() {
        Intent four = new Intent(app, GeneralConditionActivity.class).putExtra("terms", "[\"a\",\"b\",\"c\",\"d\"]")
                .putExtra("idebox", "EBX2003").putExtra("iso", "PA");
        GeneralConditionActivity conditions = Robolectric.buildActivity(GeneralConditionActivity.class, four).setup().get();
        expect(conditions.getString(R.string.error_generar_3));
        assertTrue(conditions.isFinishing());
        assertEquals(ActiveAccountActivity.class.getName(), started(conditions).getComponent().getClassName());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private Intent launcher() {
        // The intent a launcher tap sends; tests put extras on it to model notification data.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static LoginActivity launch(Intent intent) {
        // setup runs create, start and resume, so the login screen's launch handling has already
        // run when this returns.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private ForgotPassActivity forgotPassScreen() {
        LoginActivity login = launch(launcher());
        click(login, R.id.ecrForgot);
        return follow(login, ForgotPassActivity.class).get();
    }

    private ActiveAccountActivity activationScreen() {
        LoginActivity login = launch(launcher());
        click(login, R.id.ecrActivateAccount);
        return follow(login, ActiveAccountActivity.class).get();
    }

    /** Logs in on this login screen with a Dominican Republic account; returns the main screen it opens. */
    private static ContentActivity signIn(LoginActivity login, String email, String password) {
        // The country is picked first here, and the fields are typed after it.
        login.findViewById(R.id.ecrGetCountry).performClick();
        pickFromList("Dominican Republic");
        type(login, R.id.ecrEmail, email);
        type(login, R.id.ecrPass, password);
        click(login, R.id.ecrBtnLogin);
        // The login screen finishing means the reply arrived and it has started the main screen,
        // which follow then builds.
        waitUntil(login::isFinishing);
        return follow(login, ContentActivity.class).get();
    }

    /** Taps the button and leaves the screen before the reply is delivered; back on it, no spinner shows and the button works. */
    private static void leaveMidRequestAndReturn(ActivityController<?> screen, int tap, int disabled) {
        screen.get().findViewById(tap).performClick();
        // Pausing and stopping before the looper idles keeps the reply from being delivered while
        // the screen is in front.
        screen.pause().stop();
        screen.restart().resume();
        // Idling after the return lets queued work, a delivered reply included, run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // A spinner still showing here would mean the screen kept it up across leaving and
        // returning.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof SpotsDialog && shown.isShowing());
        }
        assertTrue(screen.get().findViewById(disabled).isEnabled());
    }

    /**
     * Clicks the first `count` switches in order. A count of 5 accepts every term; fewer leaves
     * the rest off, and more than 5 overruns the array.
     */
    private static void acceptConditions(Activity conditions, int count) {
        int[] switches = {R.id.ecrSwithCondition1, R.id.ecrSwithCondition2, R.id.ecrSwithCondition3,
                R.id.ecrSwithCondition4, R.id.ecrSwithCondition5};
        for (int i = 0; i < count; i++) {
            click(conditions, switches[i]);
        }
    }

    private static void click(Activity activity, int id) {
        // The main looper is idled after the click, so anything the click posts, such as a
        // validation alert, runs before the caller checks.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A text of the left drawer's header. */
    private static String header(ContentActivity content, int id) {
        // The user texts sit in the drawer's first header view.
        NavigationView menu = content.findViewById(R.id.ecrMenuLeft);
        return ((TextView) menu.getHeaderView(0).findViewById(id)).getText().toString();
    }

    /** Waits for an alert with this message and closes it. */
    private static void expect(String message) {
        // The alert is closed by its positive button, so the next step starts with no dialog in
        // front.
        waitForMessage(message);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private User storedUser() {
        // Parses the user JSON kept under userInfo/user. With nothing stored, Gson returns null,
        // so callers need a login to have stored a user first.
        return new Gson().fromJson(prefs("userInfo").getString("user", null), User.class);
    }
}
