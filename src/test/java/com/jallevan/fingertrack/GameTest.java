/*
 * Plays MainActivity through the Play helpers and checks what the player sees and hears: layout
 * sizes on phone and tablet, the distance and speed rounds and their readouts, the result screen,
 * the ways back to the menu, sounds and timers stopping when the app leaves, and taps made during
 * a fade. Each test opens the activity first.
 */
package com.jallevan.fingertrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends Play {

    @Before
    public void start() {
        open();
    }

    /**
     * Sizes follow the screen height h: the start button is 0.40h wide and the more button 0.16h
     * high, so for h of 800 they are 320 and 128; the digits margin is a share of h and the list
     * width a share of the screen width.
     */
    private void assertScreen(double digitsMargin, double listWidth) {
        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
        int h = screen.heightPixels;
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertEquals((int) (h * 0.40), view(R.id.button1_start).getWidth());
        assertEquals((int) (h * 0.40 * 80 / 200), view(R.id.button2_more).getHeight());
        ListView lv = (ListView) view(R.id.tracklist);
        // The list opens at middleInt, the row showing the first image near the middle of
        // Integer.MAX_VALUE rows.
        assertEquals(((TrackAdapter) lv.getAdapter()).middleInt(), lv.getFirstVisiblePosition());
        assertEquals((int) (h * digitsMargin), ((RelativeLayout.LayoutParams) view(R.id.digits).getLayoutParams()).topMargin);
        assertEquals((int) (screen.widthPixels * listWidth), lv.getWidth());
    }

    @Test
    public void opensOnPhone() {
        assertScreen(0.069, 0.58);
    }

    @Test
    @Config(qualifiers = "large")
    public void opensOnTablet() {
        assertScreen(0.075, 0.52);
    }

    private int unitImage() {
        return shadowOf(((ImageView) view(R.id.runtrack)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void distanceRoundCountsBackSteps() throws Exception {
        tap(R.id.button1_start);
        drag(20, 20);
        int meters = field("meters");
        // Twenty rows of 20 px back give at most 40, shown as a whole number next to the
        // centimetre unit image.
        assertTrue(meters <= 2 * 20);
        assertEquals(String.valueOf(meters), text(R.id.digits));
        assertEquals(R.mipmap.duration_cm, unitImage());
        assertTrue(playing("startTrack"));
        assertFalse(playing("workTrack"));
        idle(1000);
        assertTrue(playing("workTrack"));

        drag(200, 47);
        meters = field("meters");
        assertTrue(meters > 100);
        // Past 100 the readout is meters divided by 100 with two decimals and a point, so 250
        // reads 2.50 in any locale.
        assertEquals(String.format("%.2f", meters / 100f).replace(',', '.'), text(R.id.digits));
        assertEquals(R.mipmap.duration_m, unitImage());
    }

    @Test
    public void readoutRefreshesEveryHalfSecond() throws Exception {
        tap(R.id.button1_start);
        java.lang.reflect.Field meters = MainActivity.class.getDeclaredField("meters");
        meters.setAccessible(true);
        // Set by reflection with no scroll at all, so only a timed refresh can bring 2.50 to the
        // readout.
        meters.setInt(activity, 250);
        idle(500);
        assertEquals("2.50", text(R.id.digits));
    }

    @Test
    public void speedRoundShowsSpeedAndKeepsBest() throws Exception {
        tap(R.id.button2_more);
        drag(20, 47);
        assertEquals(R.mipmap.speed_01, unitImage());
        assertEquals(String.format("%.2f", (float) field("speed")).replace(',', '.'), text(R.id.digits));
        idle(1000);
        // With the finger still for a second the readout drops to zero, while the best speed stays
        // in newSpeed.
        assertEquals("0.00", text(R.id.digits));
        // Read once the fling has ended, as each row it scrolls may raise the best speed.
        float best = field("newSpeed");
        assertTrue(best > 0);
        assertEquals(String.format("%.2f", best).replace(',', '.'), text(R.id.digits_share));
    }

    @Test
    public void roundEndsWithResultScreen() throws Exception {
        round(R.id.button1_start);
        assertEquals(View.VISIBLE, view(R.id.result).getVisibility());
        assertNotNull(((BitmapDrawable) ((ImageView) view(R.id.share_img)).getDrawable()).getBitmap());
        assertTrue(playing("stopTrack"));
        assertFalse(playing("workTrack") || playing("workTrack2"));
        // The share text quotes the readout shown when the round ended.
        assertTrue(this.<String>field("sharerText").startsWith("My finger ran " + text(R.id.digits) + " cm in Finger Track"));
        assertNotNull(activity.bitmap_share);
    }

    @Test
    public void repeatBackAndBackKeyReturnToMenu() {
        round(R.id.button1_start);
        tap(R.id.repeat);
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.result).getVisibility());
        tap(R.id.button2_more);
        tap(R.id.back);
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        tap(R.id.button1_start);
        activity.onBackPressed();
        // Back during a round fades to the menu; 400 ms outlasts the 300 ms fade. A second back,
        // on the menu, finishes the activity.
        idle(400);
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stepLoopStopsWhenAppLeaves() throws Exception {
        tap(R.id.button1_start);
        drag(20, 20);
        idle(1000);
        assertTrue(playing("workTrack"));
        app.pause().stop();
        assertFalse(playing("workTrack") || playing("workTrack2"));
        // Running the whole lifecycle to destroy must release all five players and remove the
        // pending step callback.
        app.start().resume().pause().stop().destroy();
        idle(2000);
        for (String player : new String[] {"startTrack", "stopTrack", "runTrack", "workTrack", "workTrack2"}) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(this.<MediaPlayer>field(player)).getState());
        }
        assertFalse(this.<Handler>field("scrollSpeedHdl").hasCallbacks(field("scrollSpeedRun")));
    }

    @Test
    public void forwardScrollCountsNothing() throws Exception {
        tap(R.id.button1_start);
        // A negative step drags forward, which adds no meters.
        drag(20, -20);
        assertEquals(0, (int) field("meters"));
        assertEquals("0", text(R.id.digits));
    }

    @Test
    public void tapDuringTransitionIsIgnored() {
        view(R.id.button1_start).performClick();
        // Tapped while the start fade still runs, so it is ignored: the round that plays is the
        // distance one, still at 0 cm.
        view(R.id.button2_more).performClick();
        idle(400);
        assertEquals(R.mipmap.duration_cm, unitImage());
        assertEquals("0", text(R.id.digits));
    }

    @Test
    public void newTouchCancelsPendingFinish() {
        tap(R.id.button1_start);
        drag(10, 20);
        idle(1500);
        drag(10, 20);
        idle(1500);
        // Three seconds after the first drag no result shows, because the second touch put the
        // finish off; it comes between 1.5 and 3 s after the last touch.
        assertEquals(View.INVISIBLE, view(R.id.result).getVisibility());
        idle(1500);
        assertEquals(View.VISIBLE, view(R.id.result).getVisibility());
    }
}
