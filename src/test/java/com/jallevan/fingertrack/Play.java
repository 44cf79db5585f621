package com.jallevan.fingertrack;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

/** Plays MainActivity as a player would: taps, drags on the track, and time passing. */
abstract class Play {
    ActivityController<MainActivity> app;
    MainActivity activity;

    void open() {
        // Robolectric's MediaPlayer needs to be told what each sound is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a view and lets the screen transition end. */
    void tap(int id) {
        view(id).performClick();
        idle(400);
    }

    /** Drags a finger down the track by rows of the given pixels; a positive step scrolls back. */
    void drag(int rows, int step) {
        ListView lv = (ListView) view(R.id.tracklist);
        long down = SystemClock.uptimeMillis();
        float y = step > 0 ? 5 : lv.getHeight() - 5;
        lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 0; i < rows; i++) {
            idle(16);
            y += step;
            lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 20, y, 0));
        }
        lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, y, 0));
    }

    /** A whole round: start it, scroll back, and wait for the result screen. */
    void round(int button) {
        tap(button);
        drag(20, 20);
        idle(3000);
    }

    <T> T field(String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(activity);
    }

    boolean playing(String player) throws Exception {
        return this.<MediaPlayer>field(player).isPlaying();
    }
}
