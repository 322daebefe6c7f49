/*
 * Drives the four terms-of-service locations through UIView.show and checks the listener's event
 * list and the dialogs that appear. These are TermsOfServiceKrDialog with its check boxes, the
 * location terms registered with the server, the age and parental-consent dialogs, and the
 * buy-limit page. Most tests show once to answer and then show again to see what was kept: an
 * answered location then ends with a lone "closed", and one left without an answer fails and shows
 * again. Pages inside dialogs are read through page() and driven with tap() or
 * ShadowWebViewEngine.click.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvovan.TestSession;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.tos.BuyLimitDialog;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionAge;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionEmail;
import com.zalvovan.uiview.tos.TermsOfServiceDialog;
import com.zalvovan.uiview.tos.TermsOfServiceKrDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import host.ShadowWebViewEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The terms of service plug-in at its four locations (terms, location terms, parental
 * consent, buy limit), shown through UIView.show from a signed-in session. The stand-in server
 * places every player in Korea, where the game asks parental consent under 14 and sets buy limits.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest {
    /**
     * Locations passed to UIView.show, one for each plug-in location the tests cover.
     */
    private static final int TERMS = 11001;
    private static final int LOCATION = 11002;
    private static final int COPPA = 11003;
    private static final int BUY_LIMIT = 11004;

    /** The plug-in is one object for the process: a terms dialog left open would block the next show. */
    @After
    public void closeViews() {
        TermsOfService.getInstance().close();
    }

    /** The page in the dialog's web view, loaded. */
    private static WebView page(Dialog dialog, String container) {
        // The container holds the web view as its first child; the cast fails if another view is
        // there.
        WebView page = (WebView) Events.<ViewGroup>view(dialog, container).getChildAt(0);
        // Waiting for the load keeps callers from reading the title or links of a page still
        // loading.
        ShadowWebViewEngine.awaitLoaded(page);
        return page;
    }

    /** Taps the link on the page, and waits for the page it loads. */
    private static void tap(WebView page, String link) {
        ShadowWebViewEngine.click(page, link);
        // The wait after the click makes the next check see the page the link loads.
        ShadowWebViewEngine.awaitLoaded(page);
    }

    @Test
    public void termsAreShownUntilAgreed() {
        Events.session();
        Events events = new Events();
        UIView.show(TERMS, events);
        TermsOfServiceKrDialog dialog = Events.shown(TermsOfServiceKrDialog.class);
        // The event list is read at once, without await, since "opened" is expected by the time
        // the dialog is shown.
        assertEquals(Collections.singletonList("opened"), events.events);
        WebView page = page(dialog, "nm_tos_kr_webview_layout");
        assertEquals("Terms of service", page.getTitle());
        // The privacy link loads into the same web view, so the title changes in place.
        Events.view(dialog, "nm_tos_kr_privacy_view").performClick();
        ShadowWebViewEngine.awaitLoaded(page);
        assertEquals("Privacy policy", page.getTitle());

        Button confirm = Events.view(dialog, "nm_tos_kr_confirm");
        // Confirm stays disabled until every required box is ticked; the all-check box ticks them
        // in one tap.
        Events.<CheckBox>view(dialog, "nm_tos_kr_terms_check").performClick();
        assertFalse("the privacy and location terms are required too", confirm.isEnabled());
        Events.<CheckBox>view(dialog, "nm_tos_kr_all_check").performClick();
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        assertEquals(Arrays.asList("opened", "closed"), events.await(2));
        Events again = new Events();
        UIView.show(TERMS, again);
        // Once agreed, a second show of TERMS ends with "closed" and no "opened".
        assertEquals(Collections.singletonList("closed"), again.await(1));
        // The latest dialog is not showing, so no new terms dialog was put up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void termsLeftWithoutAgreeingFailAndComeBack() {
        Events.session();
        Events events = new Events();
        UIView.show(TERMS, events);
        // Back leaves without agreeing; the show fails and the next show puts the dialog up again.
        Events.shown(TermsOfServiceKrDialog.class).onBackPressed();

        assertEquals(Arrays.asList("opened", "failed"), events.await(2));
        UIView.show(TERMS, new Events());
        assertTrue(Events.shown(TermsOfServiceKrDialog.class).isShowing());
    }

    @Test
    public void locationTermsDeclinedFailAndAgreedAreRegisteredWithTheServer() {
        Events.session();
        // The player ID is read once so the server can be asked about this player's location
        // agreement.
        String playerId = SessionImpl.getInstance().getPlayerID();
        Events declined = new Events();
        UIView.show(LOCATION, declined);
        TermsOfServiceDialog dialog = Events.shown(TermsOfServiceDialog.class);
        // Cancel and agree are the button layouts of TermsOfServiceDialog, and the click goes to
        // the layout itself.
        Events.view(dialog, "nm_tos_terms_cancel_button_layout").performClick();

        assertEquals(Arrays.asList("opened", "failed"), declined.await(2));
        assertFalse(TestSession.server.hasLbsAgreement(playerId));

        Events agreed = new Events();
        UIView.show(LOCATION, agreed);
        Events.view(Events.shown(TermsOfServiceDialog.class), "nm_tos_terms_button_layout").performClick();

        assertEquals(Arrays.asList("opened", "closed"), agreed.await(2));
        // The server check polls, since the test does not tie the registration to the listener's
        // events.
        Events.until(() -> TestSession.server.hasLbsAgreement(playerId));
        Events known = new Events();
        UIView.show(LOCATION, known);
        assertEquals(Collections.singletonList("closed"), known.await(1));
    }

    /** Picks a birth date that makes the player the given age today. */
    private static void pickAge(ChildrenPrivacyProtectionAge dialog, int age) {
        // Tapping the age text opens the DatePickerDialog that shown() then finds.
        Events.<TextView>view(dialog, "nm_tos_cpp_age_text").performClick();
        DatePickerDialog picker = Events.shown(DatePickerDialog.class);
        Calendar birth = Calendar.getInstance();
        // The first day of the year, age years back (month 0 is January): the player has reached
        // that age on every later day of this year.
        picker.updateDate(birth.get(Calendar.YEAR) - age, 0, 1);
        // On the first day of the year itself the birthday falls on today, and the date is moved
        // one year further back.
        if (birth.get(Calendar.DAY_OF_YEAR) == 1) {
            picker.updateDate(birth.get(Calendar.YEAR) - age - 1, 0, 1);
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Events.until(() -> true);
    }

    @Test
    public void aChildIsSentToTheParentalConsentPageAndAParentsRefusalEndsTheGame() {
        Events.session();
        Events events = new Events();
        UIView.show(COPPA, events);
        ChildrenPrivacyProtectionAge age = Events.shown(ChildrenPrivacyProtectionAge.class);
        Button confirm = Events.view(age, "nm_tos_cpp_age_button");

        // A confirm before any date is picked keeps the age dialog up.
        confirm.performClick();
        assertTrue("no birth date picked yet", age.isShowing());
        pickAge(age, 10);
        confirm.performClick();

        // At age 10 the confirm leads to ChildrenPrivacyProtectionEmail, whose page sits in
        // nm_tos_cpp_main.
        ChildrenPrivacyProtectionEmail email = Events.shown(ChildrenPrivacyProtectionEmail.class);
        WebView page = page(email, "nm_tos_cpp_main");
        // send loads the next page, but the show ends only on done.
        tap(page, "send");
        assertTrue("the page's answer is not taken yet", email.isShowing());
        ShadowWebViewEngine.click(page, "done");
        assertEquals(Arrays.asList("opened", "closed"), events.await(2));
        assertFalse(email.isShowing());

        // After the server's consent state for this player is changed, the next show gives an
        // AlertDialog instead of the age dialog, and its positive button ends the show with
        // "closed".
        TestSession.server.setCoppaState(SessionImpl.getInstance().getPlayerID(), 5);
        Events refused = new Events();
        UIView.show(COPPA, refused);
        AlertDialog notice = Events.shown(AlertDialog.class);
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("opened", "closed"), refused.await(2));
    }

    @Test
    public void anAdultIsAskedOnce() {
        Events.session();
        Events events = new Events();
        UIView.show(COPPA, events);
        ChildrenPrivacyProtectionAge age = Events.shown(ChildrenPrivacyProtectionAge.class);
        pickAge(age, 30);
        // At age 30 the confirm ends the show directly, with no email dialog.
        Events.<Button>view(age, "nm_tos_cpp_age_button").performClick();

        assertEquals(Arrays.asList("opened", "closed"), events.await(2));
        assertFalse(age.isShowing());
        Events again = new Events();
        UIView.show(COPPA, again);
        // The age answer is kept: the next show ends with "closed" only.
        assertEquals(Collections.singletonList("closed"), again.await(1));
    }

    @Test
    public void theBuyLimitPageSetsTheLevelAndAServerFailureFallsBackOnTheKeptOne() {
        Events.session();
        Events events = new Events();
        UIView.show(BUY_LIMIT, events);
        BuyLimitDialog dialog = Events.shown(BuyLimitDialog.class);
        WebView page = page(dialog, "nm_tos_webview");
        // level-2 loads the next page; the dialog stays until done is clicked.
        tap(page, "level-2");
        assertTrue("the page's answer is not taken yet", dialog.isShowing());
        ShadowWebViewEngine.click(page, "done");
        assertEquals(Arrays.asList("opened", "closed"), events.await(2));

        // With buyLimitUrl down, the next show still ends with a lone "closed", since the level
        // set above is kept; setDown is undone in finally.
        TestSession.server.setDown("buyLimitUrl", true);
        try {
            Events kept = new Events();
            UIView.show(BUY_LIMIT, kept);
            assertEquals(Collections.singletonList("closed"), kept.await(1));
        } finally {
            TestSession.server.setDown("buyLimitUrl", false);
        }
    }
}
