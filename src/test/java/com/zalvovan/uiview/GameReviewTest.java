package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.TestSession;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;

import java.util.Arrays;
import java.util.Collections;

import host.ShadowWebViewEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game review, shown through UIView.show from a signed-in session, with the game's
 * store app on the device; the player rates the game in the store or sends an opinion.
 */
@RunWith(RobolectricTestRunner.class)
public class GameReviewTest {
    private static final int GAME_REVIEW = 701;

    /** The plug-in is one object for the process: a review left open would block the next show. */
    @After
    public void closeViews() {
        // Runs even when an assertion stopped a test halfway, so the ask or reward dialog of
        // either path is released before the next test.
        GameReview.getInstance().close();
    }

    /** A signed-in session on a device with the game's store app, which opens market:// links. */
    private static GameActivity sessionWithStore() {
        // Events.session() gives the signed-in game activity, and the store entry is registered on
        // that activity's package manager.
        GameActivity activity = Events.session();
        ResolveInfo store = new ResolveInfo();
        // The ResolveInfo needs an ActivityInfo with a package and class name; the names only have
        // to describe some activity.
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalvovan.revolutionthm")), store);
        return activity;
    }

    /**
     * Common opening for the first three tests: it shows the review, expects only "opened" so far
     * and checks the ask dialog's title, so each path starts from the same dialog.
     */
    private static AskReviewDialog askReview(Events events) {
        sessionWithStore();
        UIView.show(GAME_REVIEW, events);
        AskReviewDialog dialog = Events.shown(AskReviewDialog.class);
        assertEquals(Collections.singletonList("opened"), events.await(1));
        assertEquals("Enjoying the game?", Events.<TextView>view(dialog, "nm_gamereview_title").getText().toString());
        return dialog;
    }

    /**
     * Depth-first search that checks the view itself, then each child in order, and returns the
     * first WebView found. It returns null when the tree holds none, which lets Events.until poll
     * with it.
     */
    private static WebView webViewOf(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewOf(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aRatingInTheStoreIsRewarded() {
        Events events = new Events();
        AskReviewDialog ask = askReview(events);
        Events.<Button>view(ask, "nm_gamereview_market").performClick();

        // The market button starts the store for result on the activity ActivityManager holds; the
        // shadow records that request, and its data is the link registered in sessionWithStore.
        Intent store = shadowOf(ActivityManager.getInstance().getActivity()).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=com.zalvovan.revolutionthm", store.getDataString());
        // The store app returns to the game.
        ActivityManager.getInstance().onActivityResult(GameReview.GAME_REVIEW_REQUEST_CODE, 0, null);
        // Only feeding the review request code back produces "rewarded"; a result code of 0 and
        // null data are enough for this path.
        assertEquals(Arrays.asList("opened", "rewarded"), events.await(2));
        // The confirm button of the reward dialog is what ends the show with "closed".
        Events.<Button>view(Events.shown(RewardReviewDialog.class), "nm_gamereview_confirm").performClick();
        assertEquals(Arrays.asList("opened", "rewarded", "closed"), events.await(3));

        // Rewarded once for this review: it is not asked again.
        Events again = new Events();
        UIView.show(GAME_REVIEW, again);
        // A new listener starts with an empty list, so the refusal shows as a lone "failed", with
        // no "opened".
        assertEquals(Collections.singletonList("failed"), again.await(1));
    }

    @Test
    public void aSentOpinionEndsWithTheThanks() {
        Events events = new Events();
        AskReviewDialog ask = askReview(events);
        Events.<Button>view(ask, "nm_gamereview_opinion").performClick();

        // Both conditions are needed: a new latest dialog alone could still lack its page, and a
        // web view alone could be found before the ask dialog is replaced.
        Events.until(() -> ShadowDialog.getLatestDialog() != ask && webViewOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        Dialog opinion = ShadowDialog.getLatestDialog();
        WebView page = webViewOf(opinion.getWindow().getDecorView());
        // getLastLoadedUrl stays null until the first load is asked, so the test waits for it
        // before waiting for the load to end.
        Events.until(() -> shadowOf(page).getLastLoadedUrl() != null);
        ShadowWebViewEngine.awaitLoaded(page);
        String reply = shadowOf(page).getLastLoadedUrl();
        // Only the prefix up to the '?' of the reply page is compared.
        assertTrue(reply, reply.startsWith(TestSession.server.baseUrl() + "/reviewConsultUrl/game/revolutionthm/reply?"));
        // The page goes on to its result page once the opinion is sent.
        ShadowWebViewEngine.click(page, "send");

        // The opinion path ends on the same reward dialog as the store path, but the list has no
        // "rewarded".
        Events.<Button>view(Events.shown(RewardReviewDialog.class), "nm_gamereview_confirm").performClick();
        assertEquals(Arrays.asList("opened", "closed"), events.await(2));
    }

    @Test
    public void laterClosesAndTheReviewWaitsForItsTurn() {
        Events events = new Events();
        AskReviewDialog ask = askReview(events);
        Events.<Button>view(ask, "nm_gamereview_later").performClick();
        assertEquals(Arrays.asList("opened", "closed"), events.await(2));

        // The server asks every third start: the next one is skipped.
        Events next = new Events();
        UIView.show(GAME_REVIEW, next);
        assertEquals(Collections.singletonList("failed"), next.await(1));
    }

    @Test
    public void aReviewArrivingWhileTheGameFinishesFailsAndALaterShowOpens() {
        // The activity is finished before the show, so the plug-in has no live game activity and
        // the listener hears only "failed".
        sessionWithStore().finish();
        Events failed = new Events();
        UIView.show(GAME_REVIEW, failed);
        assertEquals(Collections.singletonList("failed"), failed.await(1));

        // The game's activity is live again.
        TestSession.activity();
        // A fresh listener after TestSession.activity(): the same location now opens the ask
        // dialog, so the earlier failure kept nothing that blocks a later show.
        Events events = new Events();
        UIView.show(GAME_REVIEW, events);
        assertEquals(Collections.singletonList("opened"), events.await(1));
        Events.shown(AskReviewDialog.class);
    }
}
