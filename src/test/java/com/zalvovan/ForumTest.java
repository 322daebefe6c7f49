/*
 * Tests the forum's guild calls against the test server and the forum web view dialog under
 * Robolectric. Each guild call reports through a callback that stores its outcome in an
 * AtomicReference, and TestSession.await hands that value back to the test. createGuild and
 * memberWithNews build the data that the tests then read. The dialog tests poll the main looper
 * until a listener event or a dialog appears, fetch the loaded page's HTML over HTTP to find its
 * links, and click those links by passing them straight to the web view's client. Every test
 * begins with TestSession.signedIn.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.forum.view.common.ForumWebViewDialog;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewTest;
import com.zalvovan.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.ShadowWebViewEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The forum's guild API through the forum server, and the forum web view with its deep links. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    /**
     * Appends the first 8 characters of a random UUID, so "master" becomes something like
     * "master3f2a9c1b" and each character, guild or member a test makes has its own id.
     */
    private static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Fills the fields a character needs: a name built from the id and status code "A". A null
     * guildId makes a character that is in no guild.
     */
    private static ForumCharacterParameter character(String characterId, String guildId) {
        ForumCharacterParameter character = new ForumCharacterParameter();
        character.setCharacterId(characterId);
        character.setCharacterName("name of " + characterId);
        character.setStatusCd("A");
        character.setGuildId(guildId);
        return character;
    }

    /** A guild whose master is a new character; returns the guild id. */
    public static String createGuild() {
        return createGuild(guild -> { });
    }

    /** A guild whose master is a new character, its parameter finished by the caller; returns the guild id. */
    private static String createGuild(Consumer<ForumGuildParameter> finish) {
        // The master character must exist before the guild, because the guild parameter names it
        // through setCharacterId.
        String master = unique("master");
        AtomicReference<Result> created = new AtomicReference<>();
        ForumGuild.createGameCharacter(character(master, null), created::set);
        // The awaited Result is the assertion message, so a failure shows the server's answer and
        // not just false.
        assertTrue(String.valueOf(TestSession.await(created)), created.get().isSuccess());

        String guildId = unique("guild");
        ForumGuildParameter guild = new ForumGuildParameter();
        guild.setCharacterId(master);
        guild.setGuildId(guildId);
        guild.setGuildName("Guild " + guildId);
        // finish runs after the required fields are set, so a caller can override or null any of
        // them, as the optional-fields test does.
        finish.accept(guild);
        AtomicReference<Result> guildCreated = new AtomicReference<>();
        ForumGuild.createGuild(guild, guildCreated::set);
        assertTrue(String.valueOf(TestSession.await(guildCreated)), guildCreated.get().isSuccess());
        return guildId;
    }

    /** The forum dialog shown last, once it is another than the one given. */
    private static ForumWebViewDialog shownForumDialog(Dialog previous) {
        // Gives up after 10 seconds. Each pass idles the main looper so that a posted dialog show
        // can run. Passing the dialog already seen makes the loop wait for a newer one.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof ForumWebViewDialog && dialog.isShowing() && dialog != previous) {
                return (ForumWebViewDialog) dialog;
            }
        }
        throw new AssertionError("no forum dialog shown");
    }

    private static <T extends View> T view(Dialog dialog, String name) {
        // Looks the view id up by its resource name through Utils.getViewId. The assertion uses
        // that name as its message, so a missing view is named in the failure.
        T view = dialog.findViewById(Utils.getViewId(dialog.getContext(), name));
        assertNotNull(name, view);
        return view;
    }

    private static WebView webView(Dialog dialog) {
        FrameLayout frame = view(dialog, "nm_forum_webview_webview");
        // The web view is the first child of the frame layout, not the layout itself.
        return (WebView) frame.getChildAt(0);
    }

    /** The links of the page the forum web view loaded, as the stand-in serves it. */
    private static List<String> links(WebView webView) throws IOException {
        // Fetches the page again from its own URL over HTTP, since the Robolectric WebView does
        // not expose the page's HTML.
        HttpURLConnection connection = (HttpURLConnection) new URL(webView.getUrl()).openConnection();
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> links = new ArrayList<>();
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (href.find()) {
            // Turns the HTML entity back into a plain ampersand so a link with several query
            // parameters matches the URL the client receives.
            links.add(href.group(1).replace("&amp;", "&"));
        }
        return links;
    }

    /**
     * Returns the first link that contains the given text. If none does, the failure lists every
     * link the page had.
     */
    private static String link(List<String> links, String part) {
        for (String link : links) {
            if (link.contains(part)) {
                return link;
            }
        }
        throw new AssertionError(part + " not in " + links);
    }

    /** Hands a clicked link to the web view's client, as the WebView does. */
    private static boolean click(WebView webView, String url) {
        // A true return means the client handled the link itself instead of letting the page load
        // it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static UIView.UIViewListener listener(List<String> events) {
        // Records each callback in order, so tests can assert the whole sequence and not only that
        // an event happened.
        return new UIView.UIViewListener() {
            public void onOpened() { events.add("opened"); }
            public void onClosed() { events.add("closed"); }
            public void onFailed() { events.add("failed"); }
            public void onRewarded() { events.add("rewarded"); }
        };
    }

    private static void awaitEvent(List<String> events, String event) {
        // Fails from inside the loop once 10 seconds pass, with the events seen so far in the
        // message.
        long end = System.currentTimeMillis() + 10_000;
        while (!events.contains(event)) {
            ShadowLooper.idleMainLooper();
            assertTrue(event + " not in " + events, System.currentTimeMillis() < end);
        }
    }

    /** A new member of the guild, which then gets one article: the member's news. */
    public static String memberWithNews(String guildId) {
        String member = unique("member");

        AtomicReference<Result> joined = new AtomicReference<>();
        // The member joins the guild given in its character parameter. The second argument, 2, is
        // what the join call accepts here, while -1 is refused in the error test.
        ForumGuild.createGuildMember(character(member, guildId), 2, joined::set);
        assertTrue(String.valueOf(TestSession.await(joined)), joined.get().isSuccess());
        ForumArticleParameter article = new ForumArticleParameter();
        article.setArticleType(ForumArticleType.CUSTOM);
        article.setTitle("Raid tonight");
        article.setContent("Meet at nine");
        AtomicReference<long[]> posted = new AtomicReference<>();
        // The callback packs the result code, article id and board id into one array, so a single
        // await carries all three.
        ForumGuild.createGuildArticle(guildId, article, (result, articleId, bbsId) -> posted.set(new long[]{result.getCode(), articleId, bbsId}));
        // The news is asked once the article is posted: the two requests would otherwise race.
        assertEquals(0, TestSession.await(posted)[0]);
        // Both ids are positive only when the article was actually created on a board. The error
        // path reports -1 for both.
        assertTrue(posted.get()[1] > 0 && posted.get()[2] > 0);
        return member;
    }

    @Test
    public void aGuildMembersNewsCountsTheArticlesPostedToItsGuild() {
        TestSession.signedIn();
        String guildId = createGuild();
        String member = memberWithNews(guildId);
        AtomicReference<int[]> news = new AtomicReference<>();
        // isNews is packed as {code, count, flag as 1 or 0}, so "[0, 1, 1]" means success, one
        // article and the news flag set, all checked in one assertion.
        ForumGuild.isNews(ForumCommunityType.GUILD, member, (result, count, isNews) -> news.set(new int[]{result.getCode(), count, isNews ? 1 : 0}));

        assertEquals("one unread article", "[0, 1, 1]", java.util.Arrays.toString(TestSession.await(news)));
        AtomicReference<ForumCharacterParameter> read = new AtomicReference<>();
        ForumGuild.requestGameCharacter(member, (result, parameter) -> read.set(parameter));
        // Reading the character back confirms that joining stored the guild id on the member.
        assertEquals(guildId, TestSession.await(read).getGuildId());
    }

    @Test
    public void aGuildWithoutItsOptionalMarkDescriptionAndInfoIsCreated() {
        TestSession.signedIn();
        // No assertion of its own: createGuild's success checks prove that the guild is created
        // with these three fields null.
        createGuild(guild -> {
            guild.setGuildMarkImgUrl(null);
            guild.setGuildDescription(null);
            guild.setGuildInfo(null);
        });
    }

    @Test
    public void aMissingGuildOrAWrongCallerTakesTheErrorPath() {
        TestSession.signedIn();
        String missing = unique("missing");

        AtomicReference<Boolean> exists = new AtomicReference<>();
        // A failed lookup and a missing guild both read as false here, so the test does not depend
        // on which of the two the server returns.
        ForumGuild.checkGuildExistence(missing, (result, isGuild) -> exists.set(result.isSuccess() && isGuild));
        assertFalse(TestSession.await(exists));
        AtomicReference<Result> joined = new AtomicReference<>();
        ForumGuild.createGuildMember(character(unique("member"), missing), 0, joined::set);
        // A join, an article and a close against a missing guild or by the wrong caller all come
        // back with code 65538.
        assertEquals(65538, TestSession.await(joined).getCode());
        AtomicReference<long[]> posted = new AtomicReference<>();
        ForumArticleParameter notice = new ForumArticleParameter();
        notice.setArticleType(ForumArticleType.NOTICE);
        notice.setContent("closed for maintenance");
        ForumGuild.createGuildArticle(missing, notice, (result, articleId, bbsId) -> posted.set(new long[]{result.getCode(), articleId, bbsId}));
        // The failed post reports -1 for both the article id and the board id.
        assertEquals("[65538, -1, -1]", java.util.Arrays.toString(TestSession.await(posted)));

        // Only the guild's master or manager closes it.
        String guildId = createGuild();
        AtomicReference<Result> closed = new AtomicReference<>();
        // A fresh random id that is neither the guild's master nor a manager.
        ForumGuild.closeGuild(guildId, unique("stranger"), closed::set);
        assertEquals(65538, TestSession.await(closed).getCode());

        // A bad parameter is refused before any request; without a signed-in player nothing is sent either.
        long requests = forumRequests();
        AtomicReference<Result> negative = new AtomicReference<>();
        ForumGuild.createGuildMember(character(unique("member"), guildId), -1, negative::set);
        // A negative second argument is refused with 196610, the same code the unsigned call gets
        // below.
        assertEquals(196610, TestSession.await(negative).getCode());
        Session.getInstance().resetSession();
        AtomicReference<Result> unsigned = new AtomicReference<>();
        ForumGuild.createGameCharacter(character(unique("member"), null), unsigned::set);
        assertEquals(196610, TestSession.await(unsigned).getCode());
        assertEquals(requests, forumRequests());
        // Signs back in, since resetSession cleared the player and token.
        TestSession.signedIn();
    }

    @Test
    public void theGuildForumShowsItsPageInTheDialogAndTellsTheListener() {
        TestSession.signedIn();
        String guildId = createGuild();
        // Clears the guild URL kept on the shared ForumWebView instance, so this show is not
        // affected by an earlier test.
        ForumWebView.getInstance().setLastGuildUrl(null);
        List<String> events = new ArrayList<>();

        ForumUIView.showForumWebView(guildId, listener(events));
        awaitEvent(events, "opened");
        ForumWebViewDialog dialog = shownForumDialog(null);

        for (String name : new String[]{"nm_forum_webview_titlebar", "nm_forum_webview_title", "nm_forum_webview_progressbar",
                "nm_forum_webview_controller", "nm_forum_webview_error_layout", "nm_forum_webview_not_show_today"}) {
            // view asserts each named view is present, so the loop checks that the dialog's layout
            // is complete.
            view(dialog, name);
        }
        assertEquals(View.VISIBLE, view(dialog, "nm_forum_webview_floating_back").getVisibility());
        // The expected page is the server base, then /forumWebViewUrl/, then the game code, "_"
        // and the guild id, for example ".../forumWebViewUrl/G_guildab12" for game G.
        String page = TestSession.server.baseUrl() + "/forumWebViewUrl/" + Configuration.getGameCode() + "_" + guildId;
        assertEquals(page, webView(dialog).getUrl());
        // Only "opened" so far: no failure and no close was reported while the page loaded.
        assertEquals(List.of("opened"), events);

        // The close button is what ends the dialog; the listener hears "closed" only after it.
        view(dialog, "nm_forum_webview_close").performClick();
        awaitEvent(events, "closed");
        assertFalse(dialog.isShowing());
        assertEquals(List.of("opened", "closed"), events);
    }

    @Test
    public void theForumPagesDeepLinksGoThroughTheDeepLinkManager() throws IOException {
        Activity activity = TestSession.signedIn();
        String guildId = createGuild();
        ForumWebView.getInstance().setLastGuildUrl(null);
        ForumWebView.getInstance().setLastOfficialUrlUrl(null);
        List<String> events = new ArrayList<>();
        ForumUIView.showForumWebView(guildId, listener(events));
        awaitEvent(events, "opened");
        ForumWebViewDialog guildDialog = shownForumDialog(null);
        List<String> links = links(webView(guildDialog));

        // The copy link puts the current page's URL on the clipboard.
        assertTrue(click(webView(guildDialog), link(links, "nmwebview/copy")));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(webView(guildDialog).getUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The official forum's link is a forum link of the game, whose host the web view takes: it
        // opens the official forum there, signed in; the guild forum stays until it is closed.
        assertTrue(click(webView(guildDialog), link(links, "forum/show?type=1")));
        // Waits for a dialog other than the guild one; the guild dialog stays open underneath.
        Dialog official = WebViewTest.nextDialog(guildDialog);
        AtomicReference<String> cafeId = new AtomicReference<>();
        // The official forum's id is read from the forum API, so the check does not depend on a
        // fixed value.
        ForumGuild.officialCafeId((result, id) -> cafeId.set(id));
        String signIn = WebViewTest.html(WebViewTest.framePage(official));
        assertTrue(signIn, signIn.contains("/forumWebViewUrl/" + TestSession.await(cafeId) + "\""));
        official.dismiss();

        // Closing the guild dialog afterwards still reports "closed", so the official dialog left
        // its listener untouched.
        view(guildDialog, "nm_forum_webview_close").performClick();
        awaitEvent(events, "closed");
        assertFalse(guildDialog.isShowing());
    }

    @Test
    public void onlyAPageOnTheHostTheForumOpenedWithIsHandedTheClipboard() {
        Activity activity = TestSession.signedIn();
        ForumWebView.getInstance().setLastGuildUrl(null);
        ForumUIView.showForumWebView(createGuild(), null);
        ForumWebViewDialog dialog = shownForumDialog(null);
        WebView page = webView(dialog);
        // The engine shadow records every script the page was asked to run.
        ShadowWebViewEngine engine = (ShadowWebViewEngine) shadowOf(page);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "GIFT2024"));
        String paste = "nm" + Configuration.getGameCode() + "://nmwebview/paste?callback=app.onPaste";

        assertTrue(click(page, paste));
        // The clipboard text is passed as a quoted string argument to the callback named in the
        // link's callback parameter.
        assertTrue(engine.scripts().contains("javascript:app.onPaste(\"GIFT2024\")"));

        // The user goes on to a page of another host (the stand-in under another host name).
        page.loadUrl(page.getUrl().replace("127.0.0.1", "localhost"));
        ShadowWebViewEngine.awaitLoaded(page);
        // The link is still handled, and the true return is checked here. The count below shows
        // the clipboard text was not sent to this host.
        assertTrue(click(page, paste));
        assertEquals(1, engine.scripts().stream().filter(script -> script.contains("GIFT2024")).count());
        dialog.close();
    }

    @Test
    public void forumDeepLinksWithoutAGuildOrOfAnUnknownTypeShowTheirErrorCode() {
        Activity activity = TestSession.signedIn();
        // The game's own scheme, "nm" plus the game code, with the forum show path.
        String scheme = "nm" + Configuration.getGameCode() + "://forum/show";

        // A guild type link without a guild id fails with an alert whose message ends in the
        // bracketed error code.
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "?type=2")));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("[" + WebViewResult.RESULT_CODE_FORUM_EMPTY_GUILD_ID + "]"));

        // A type value the forum does not know gets a different code in the same alert form.
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "?type=official")));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("[" + WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE + "]"));
    }

    private static long forumRequests() {
        // Locks the server's request list while streaming it, since the server records requests as
        // they arrive. Only paths containing /forumServerUrl/ are counted.
        synchronized (TestSession.server.requests) {
            return TestSession.server.requests.stream().filter(request -> request.contains("/forumServerUrl/")).count();
        }
    }
}
