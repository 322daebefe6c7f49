/*
 * Robolectric tests of the forum bridge. With a signed-in session, ZalvovanSForum opens the
 * official or a guild forum in the web view dialog, whose page shows the player it is signed in
 * as. It tells the engine Opened and Closed with a type, 0 for official and 1 for guild in the
 * expected list. It also reports the official cafe id and, once a character is set, how many news
 * articles a guild has. Answers come after background work, so they are awaited with
 * Bridge.awaitCall.
 */
package com.zalvovan.revolutionthm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.epicgames.ue4.GameActivity;
import com.epicgames.ue4.engine.Engine;
import com.zalvovan.Configuration;
import com.zalvovan.ForumCommunityType;
import com.zalvovan.ForumGuild;
import com.zalvovan.ForumTest;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewTest;

import java.util.concurrent.atomic.AtomicReference;

import host.ShadowWebViewEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the engine, the forum bridge opens the official and the guild forum in the web view,
 * and tells the engine the official cafe and a character's guild news.
 */
@RunWith(RobolectricTestRunner.class)
public class ZalvovanSForumTest {

    @Test
    public void theOfficialAndTheGuildForumOpenSignedInWithTheSessionAndTellTheEngine() {
        GameActivity activity = TestSession.signedIn();
        ZalvovanSForum.Init(activity);
        String player = Session.getInstance().getPlayerID();
        // Cleared after sign-in and Init so that only the forum calls are compared.
        Engine.calls.clear();

        ZalvovanSForum.ShowForumWebView();
        Dialog official = WebViewTest.nextDialog(ShadowDialog.getLatestDialog());
        android.webkit.WebView forum = WebViewTest.framePage(official);
        assertTrue(WebViewTest.html(forum).contains("Signed in as " + player));
        // Following the forum link loads the cafe page; the last path segment of its URL is the
        // cafe id the bridge reports later.
        ShadowWebViewEngine.click(forum, "forum");
        ShadowWebViewEngine.awaitLoaded(forum);
        // For example, a URL ending in /12345 gives the cafe id 12345.
        String cafeId = forum.getUrl().substring(forum.getUrl().lastIndexOf('/') + 1);
        // The forum page's close link (a forum link of the game) closes it.
        ShadowWebViewEngine.click(forum, "close");
        // The close is handled on the main looper, so the looper runs before the dialog is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(official.isShowing());

        ZalvovanSForum.ShowForumGuildWebView("guild-7");
        // The guild dialog is the one opened after the official one; its page names the guild as
        // the game code and the guild id joined by an underscore.
        Dialog guild = WebViewTest.nextDialog(official);
        String page = WebViewTest.html(WebViewTest.framePage(guild));
        assertTrue(page, page.contains("Signed in as " + player) && page.contains(Configuration.getGameCode() + "_guild-7"));
        // Unlike the close link, this close is told to the engine, as Closed(1).
        WebView.close();
        // The close link passes no result, so only a close with one (the game's) is told.
        ZalvovanSForum.ShowForumWebView();
        WebViewTest.nextDialog(guild);
        WebView.close();
        // The list holds one Opened per open but Closed only for the two closes made through
        // WebView.close; awaiting the last Closed makes sure every earlier call is already in.
        assertEquals("[OnShowZalvovanSForumWebViewOpened(0), OnShowZalvovanSForumWebViewOpened(1), OnShowZalvovanSForumWebViewClosed(1), "
                + "OnShowZalvovanSForumWebViewOpened(0), OnShowZalvovanSForumWebViewClosed(0)]", Bridge.awaitCall("OnShowZalvovanSForumWebViewClosed(0)").toString());

        // The answer carries a success flag and the same id that was read from the forum URL.
        ZalvovanSForum.OfficialCafeId();
        // awaitCall matches by prefix, so any OnOfficialCafeId answer ends the wait, and contains
        // then checks its arguments.
        assertTrue(Bridge.awaitCall("OnOfficialCafeId(").contains("OnOfficialCafeId(true, " + cafeId + ")"));
    }

    @Test
    public void isNewsAsksForTheCharacterSetBeforeAndTellsTheEngineTheGuildsArticles() {
        ZalvovanSForum.Init(TestSession.signedIn());
        Engine.calls.clear();
        // Before any character is set the SDK refuses the call, and the engine hears it.
        ZalvovanSForum.IsNews(ZalvovanSForum.UI_FORUM_TYPE_GUILD, "news");
        // The refusal still arrives as a false answer with a count of 0, so the engine gets a
        // reply either way.
        assertEquals("[OnIsNewsReceived(false, 0)]", Bridge.awaitCall("OnIsNewsReceived(").toString());

        // A guild with a member who has news is created first; the member's id then serves as the
        // character for both the SDK and the bridge.
        String member = ForumTest.memberWithNews(ForumTest.createGuild());
        AtomicReference<Integer> count = new AtomicReference<>();
        // The SDK is asked directly for the expected count, so the bridge's answer is compared
        // against it rather than against a fixed number.
        ForumGuild.isNews(ForumCommunityType.GUILD, member, (result, totalSize, isNews) -> count.set(totalSize));
        // TestSession.await waits until the callback has set the reference.
        TestSession.await(count);
        // Cleared again so that the earlier refusal is not in the list.
        Engine.calls.clear();
        // The character has to be set before IsNews; without it the call is refused, as above.
        ZalvovanSForum.SetForumCharacterID(member);
        ZalvovanSForum.IsNews(ZalvovanSForum.UI_FORUM_TYPE_GUILD, "news");

        assertEquals("[OnIsNewsReceived(true, " + count.get() + ")]", Bridge.awaitCall("OnIsNewsReceived(").toString());
        // The guild made for the member has exactly one article, so a count of 0 from both the SDK
        // and the bridge would not pass.
        assertEquals(1, (int) count.get());
    }
}
