/*
 * Checks the result screen's share buttons after one whole distance round: VK login and its share
 * dialog, the system chooser, the Instagram send with and without the app, saving to the gallery,
 * and taps made while a fade runs. Results are read from the activities the shadow records as
 * started, from toasts, from the fragment manager and from MediaStore.
 */
package com.jallevan.fingertrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends Play {

    @Before
    public void playToResult() {
        open();
        round(R.id.button1_start);
    }

    private String sharerText() throws Exception {
        return field("sharerText");
    }

    private Intent vkLogin() {
        tap(R.id.vk);
        // Without a VK session the tap starts the SDK's login activity; the intent is returned so
        // that a test can answer it.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.vk.sdk.VKServiceActivity", login.getComponent().getClassName());
        return login;
    }

    /**
     * Counts the images MediaStore holds, which is where saveImage adds them.
     */
    private int galleryImages() {
        try (Cursor images = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return images.getCount();
        }
    }

    private boolean vkDialogShown() {
        // Share.shareVK shows its dialog under this tag.
        return activity.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG") != null;
    }

    @Test
    public void vkLogsInThenOpensShareDialog() {
        Intent login = vkLogin();
        // The login asks for the wall and photos scopes.
        assertTrue(login.getExtras().toString().contains("[wall, photos"));
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
        idle(100);
        assertTrue(vkDialogShown());
    }

    @Test
    public void cancelledVkLoginStaysOnResult() {
        // A cancelled login drops the kept share: no dialog opens, and the result screen stays.
        shadowOf(activity).receiveResult(vkLogin(), Activity.RESULT_CANCELED, null);
        idle(100);
        assertFalse(vkDialogShown());
        assertEquals(android.view.View.VISIBLE, view(R.id.result).getVisibility());
    }

    @Test
    public void shareSendsImageAndTextThroughChooser() throws Exception {
        tap(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent rides inside the chooser, carrying the image's gallery address as its
        // stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(sharerText(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void instagramGetsTheSendWhenInstalled() throws Exception {
        // Registers an activity for an intent with the same action, type and package that Share
        // builds, so resolveActivity finds Instagram.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").setPackage("com.instagram.android");
        ResolveInfo instagram = new ResolveInfo();
        instagram.activityInfo = new android.content.pm.ActivityInfo();
        instagram.activityInfo.packageName = "com.instagram.android";
        instagram.activityInfo.name = "Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, instagram);
        tap(R.id.in);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals(sharerText(), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void missingInstagramIsTold() {
        tap(R.id.in);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_instagram), ShadowToast.getTextOfLatestToast());
        // No image is saved, since the app check comes before saveImage.
        assertEquals(0, galleryImages());
    }

    @Test
    public void saveLeavesImageInGallery() {
        tap(R.id.save);
        assertEquals(1, galleryImages());
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareButtonsIgnoreTapsDuringTransition() {
        view(R.id.repeat).performClick();
        // Tapped at once, while the repeat fade runs; none of these taps starts an activity.
        view(R.id.share).performClick();
        view(R.id.vk).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
