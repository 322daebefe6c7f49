/*
 * Robolectric tests, with native graphics so bitmaps hold real pixels, of the Naver Cafe bridge.
 * Initialize comes first; after that, calls open screens through Glink, whose opened list records
 * each screen by name in order. The widget's screenshot button, found in the activity's content
 * view by Glink.WIDGET_TAG, tells the engine of a click. Image posts read the file, rewrite it
 * upright in place and post it as a file URI; a missing file posts nothing.
 */
package com.zalvovan.revolutionthm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.epicgames.ue4.GameActivity;
import com.epicgames.ue4.engine.Engine;
import com.naver.glink.android.sdk.Glink;
import com.zalvovan.TestSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The Naver Cafe: its screens, its widget's screenshot button and image posts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaverCafeTest {

    @Test
    public void theCafeOpensItsScreensAndTheWidgetsScreenshotReachesTheEngine() {
        GameActivity activity = TestSession.activity();
        NaverCafe.Initialize("client-id", "client-secret", 12345);
        // Cleared after Initialize so that only the screens opened below are compared.
        Glink.opened.clear();
        Engine.calls.clear();

        NaverCafe.StartWidget();
        // Main view types map to screens as the expected list shows: 1 opens notice and 9 opens
        // home, while the location type 3 opens article 3.
        NaverCafe.ShowMainView(1);
        NaverCafe.ShowMainView(9);
        NaverCafe.ShowMainViewWithLocationType(3);
        NaverCafe.SetGameUserId("user-9");
        // The widget is added under the activity's content root, so it is searched for there by
        // tag; null here means StartWidget added no widget.
        View screenshot = ((ViewGroup) activity.findViewById(android.R.id.content)).findViewWithTag(Glink.WIDGET_TAG);
        assertNotNull(screenshot);
        screenshot.performClick();

        assertEquals(List.of("widget", "notice", "home", "article 3"), Glink.opened);
        assertEquals("user-9", Glink.gameUserId);
        // The click reaches the engine through its native callback, with no arguments.
        assertEquals(List.of("nativeOnWidgetScreenshotClick()"), Engine.calls);
    }

    @Test
    public void anImageIsTurnedUprightBeforeItIsPosted() throws IOException {
        GameActivity activity = TestSession.activity();
        NaverCafe.Initialize("client-id", "client-secret", 12345);
        Glink.opened.clear();
        File image = new File(activity.getCacheDir(), "shot.png");
        // Four distinct colours in a 2x2 image make any rotation or flip visible from the corners.
        Bitmap shot = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        shot.setPixel(0, 0, Color.RED);
        shot.setPixel(1, 0, Color.GREEN);
        shot.setPixel(0, 1, Color.BLUE);
        shot.setPixel(1, 1, Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            // PNG is lossless, so pixel colours compare exactly after decoding.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The call has done its work on return: the file is rewritten and the post recorded.
        NaverCafe.StartImageWrite(image.getPath());

        // The image is read back from the same path, which shows that the upright copy replaced
        // the original file.
        Bitmap posted = BitmapFactory.decodeStream(new ByteArrayInputStream(Files.readAllBytes(image.toPath())));
        // The rows swap and the columns stay: the bottom row (blue, white) is now on top and red,
        // green are below, so the image was flipped top to bottom.
        assertEquals(Color.BLUE, posted.getPixel(0, 0));
        assertEquals(Color.WHITE, posted.getPixel(1, 0));
        assertEquals(Color.RED, posted.getPixel(0, 1));
        assertEquals(Color.GREEN, posted.getPixel(1, 1));
        // The post uses a file: URI built from the same path.
        assertEquals(List.of("imageWrite file://" + image.getPath()), Glink.opened);
    }

    @Test
    public void anImageThatIsNotThereIsNotPosted() {
        GameActivity activity = TestSession.activity();
        NaverCafe.Initialize("client-id", "client-secret", 12345);
        Glink.opened.clear();

        // With no file at the path there is no post and no exception.
        NaverCafe.StartImageWrite(new File(activity.getCacheDir(), "missing.png").getPath());

        assertEquals(List.of(), Glink.opened);
    }
}
