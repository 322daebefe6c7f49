package com.zalvovan.revolutionthm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.epicgames.ue4.GameActivity;
import com.epicgames.ue4.engine.Engine;
import com.zalvovan.Configuration;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewTest;

import host.ShadowWebViewEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job J25 from the engine: the forum bridge opens the official and the guild forum in the web view. */
@RunWith(RobolectricTestRunner.class)
public class ZalvovanSForumTest {

    @Test
    public void theOfficialAndTheGuildForumOpenSignedInWithTheSession() {
        GameActivity activity = TestSession.signedIn();
        ZalvovanSForum.Init(activity);
        String player = Session.getInstance().getPlayerID();

        ZalvovanSForum.ShowForumWebView();
        Dialog official = WebViewTest.nextDialog(ShadowDialog.getLatestDialog());
        android.webkit.WebView forum = WebViewTest.framePage(official);
        assertTrue(WebViewTest.html(forum).contains("Signed in as " + player));
        ShadowWebViewEngine.click(forum, "forum");
        ShadowWebViewEngine.awaitLoaded(forum);
        // The forum page's close link (a forum link of the game) closes it.
        ShadowWebViewEngine.click(forum, "close");
        ShadowLooper.idleMainLooper();
        assertFalse(official.isShowing());

        ZalvovanSForum.ShowForumGuildWebView("guild-7");
        Dialog guild = WebViewTest.nextDialog(official);
        String page = WebViewTest.html(WebViewTest.framePage(guild));
        assertTrue(page, page.contains("Signed in as " + player) && page.contains(Configuration.getGameCode() + "_guild-7"));
        WebView.close();

        // The bridge's cafe id, character and news calls reach nothing and tell the engine nothing.
        Engine.calls.clear();
        ZalvovanSForum.OfficialCafeId();
        ZalvovanSForum.SetForumCharacterID("character-2");
        ZalvovanSForum.IsNews(0, "news");
        assertEquals("[]", Engine.calls.toString());
    }
}
