package com.jallevan.fingertrack;

import android.app.Activity;
import android.view.View;

/**
 * Runs the screen transitions between the menu, a round and the result screen. Each call fades
 * one screen in or out and tells the callback when the fade is over. The loading overlay takes
 * taps while a fade runs.
 */
public class GameState {
    private static final long FADE = 300;

    public interface GameStateCallback {
        void onStartGameEnd();

        void onFinishGameEnd();

        void onRepeatGameEnd();
    }

    private final Activity activity;
    private GameStateCallback callback;

    public GameState(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(GameStateCallback callback) {
        this.callback = callback;
    }

    /** Fades the menu out and leaves it INVISIBLE, which onBackPressed reads as a round. */
    public void startGame() {
        fade(R.id.menu, false, new Runnable() {
            public void run() {
                callback.onStartGameEnd();
            }
        });
    }

    /** Fades the result screen in. */
    public void finishGame() {
        fade(R.id.result, true, new Runnable() {
            public void run() {
                callback.onFinishGameEnd();
            }
        });
    }

    /** Fades the result screen out; the menu is already visible under it. */
    public void repeatGame() {
        fade(R.id.result, false, new Runnable() {
            public void run() {
                callback.onRepeatGameEnd();
            }
        });
    }

    private void fade(int id, final boolean in, final Runnable end) {
        final View view = activity.findViewById(id);
        final View loading = activity.findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);
        view.setAlpha(in ? 0f : 1f);
        view.animate().alpha(in ? 1f : 0f).setDuration(FADE).withEndAction(new Runnable() {
            public void run() {
                if (!in) {
                    view.setVisibility(View.INVISIBLE);
                    view.setAlpha(1f);
                }
                loading.setVisibility(View.GONE);
                end.run();
            }
        });
    }
}
