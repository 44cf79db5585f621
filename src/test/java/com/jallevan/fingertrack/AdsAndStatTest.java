/*
 * Checks both ad paths that follow rounds: the stat server's own ad, shown as an alert dialog, and
 * the Google interstitial. Most tests start a StatServer on the stat_url address, let the app's
 * single request reach it, play two rounds and read the latest dialog. stopServer frees that
 * address after each test, so the next test can bind it again.
 */
package com.jallevan.fingertrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stat.StatServer;

@RunWith(RobolectricTestRunner.class)
public class AdsAndStatTest extends Play {
    private static final String APP = "com.jallevan.fingertrack";
    private StatServer server;

    private void startServer(String text) throws Exception {
        server = new StatServer(RuntimeEnvironment.getApplication().getString(R.string.stat_url), text, "https://example.com/more");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the app, waits for its stat request and plays two rounds; returns the ad shown. */
    private AlertDialog twoRounds() throws Exception {
        open();
        // Polls up to 100 times, 50 ms apart, for about five seconds in all, because the request
        // runs on its own thread and a round played before the answer arrives would have no ad to
        // show; with no server the loop is skipped.
        for (int i = 0; i < 100 && server != null && server.count(APP) == 0; i++) {
            Thread.sleep(50);
        }
        round(R.id.button1_start);
        tap(R.id.repeat);
        round(R.id.button1_start);
        // Lets the dialog posted with a delay after the round come up.
        idle(2000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void statAdShownOnceAfterSecondRound() throws Exception {
        startServer("Run further");
        AlertDialog ad = twoRounds();
        assertEquals(1, server.count(APP));
        assertEquals("Run further", shadowOf(ad).getMessage().toString());
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/more", link.getDataString());

        tap(R.id.repeat);
        round(R.id.button1_start);
        tap(R.id.repeat);
        round(R.id.button1_start);
        idle(2000);
        // After two more rounds the same dialog is still the latest, so no second ad was shown.
        assertSame(ad, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noStatServerShowsNothing() throws Exception {
        assertNull(twoRounds());
    }

    @Test
    public void emptyStatAnswerShowsNothing() throws Exception {
        // With no text the server sends an empty body, so readLine gives null and no ad is kept,
        // though the request is still counted.
        startServer(null);
        assertNull(twoRounds());
        assertEquals(1, server.count(APP));
    }

    @Test
    public void interstitialAskedForWithAdUnitSetting() throws Exception {
        open();
        round(R.id.button1_start);
        idle(1000);
        assertEquals(activity.getString(R.string.ad_unit_id), activity.adV.interstitial.getAdUnitId());
        assertTrue(activity.adV.interstitial.isLoading());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
