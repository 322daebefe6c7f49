/*
 * Robolectric tests of the Permission bridge. Every check answers the engine with an On... call
 * carrying its result. Request asks the activity for the permissions with Permission.REQUEST_CODE,
 * and the result that arrives through the activity's onRequestPermissionsResult is passed on as
 * OnResult. The host's grant, denial and rationale are set on the Robolectric shadows, and
 * Engine.calls holds the answers in the order they were made.
 */
package com.zalvovan.revolutionthm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.epicgames.ue4.GameActivity;
import com.epicgames.ue4.engine.Engine;
import com.zalvovan.TestSession;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The engine's permission checks and requests, granted or denied by the host. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    @Test
    public void aRequestGoesToTheHostAndItsGrantReachesTheEngine() {
        GameActivity activity = TestSession.activity();
        Engine.calls.clear();

        // Under the test runner's SDK level this answers true, as the expected calls show.
        Permission.IsAboveMarshmallow();
        // Checked before the grant, so this answer is false.
        Permission.IsPermissionGranted(Manifest.permission.CAMERA);
        Permission.Request(activity, Manifest.permission.CAMERA);
        // The shadow records the last request; its code and permission list are the ones the
        // bridge passed.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Permission.REQUEST_CODE, asked.requestCode);
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(asked.requestedPermissions));

        // The grant is set on the application before the result is delivered, so the later check
        // sees it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand, as the framework would deliver it after the dialog;
        // only this produces OnResult.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Permission.IsPermissionGranted(Manifest.permission.CAMERA);

        assertEquals(List.of("OnIsAboveMarshmallow(true)", "OnIsPermissionGranted(false)", "OnResult(true)", "OnIsPermissionGranted(true)"), Engine.calls);
    }

    @Test
    public void aDenialIsAFalseResultAndTheRationaleIsAskedOfTheHost() {
        GameActivity activity = TestSession.activity();
        // Only RECORD_AUDIO is marked as needing a rationale, so CAMERA answers false below.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        Engine.calls.clear();

        Permission.Request(activity, Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A denied grant result becomes OnResult(false).
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Another part's request is not the bridge's to answer.
        activity.onRequestPermissionsResult(7, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Permission.ShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
        Permission.ShouldShowRequestPermissionRationale(Manifest.permission.CAMERA);

        assertEquals(List.of("OnResult(false)", "OnShouldShowRequestPermissionRationale(true)", "OnShouldShowRequestPermissionRationale(false)"), Engine.calls);
    }

    @Test
    public void aGrantedPermissionOrNoneAtAllIsAnsweredAtOnce() {
        GameActivity activity = TestSession.activity();
        Engine.calls.clear();

        // INTERNET is a normal permission granted at install, so there is nothing to ask and
        // OnResult(true) comes at once.
        Permission.Request(activity, Manifest.permission.INTERNET);
        // With no permissions at all there is nothing to ask, and the answer is also true.
        Permission.Request(activity);

        // Null shows that neither call reached the activity's permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of("OnResult(true)", "OnResult(true)"), Engine.calls);
    }
}
