/*
 * Runs a scrolling game on one screen: the player flings a ListView of track images, and each
 * backward scroll step adds distance or yields a speed reading. Two menu buttons pick the
 * "distance" or "speed" mode and call startGame. The scroll listener then accumulates meters and
 * speed, and a 2000 ms timer posted when scrolling stops calls myfinish, which captures a
 * shareable image and text; repeat returns to the menu. The yesClick flag blocks input while
 * GameState runs each transition, and the three GameStateCallback methods set it back. Main-thread
 * Handlers drive the 500 ms readout refresh, the alternating step-sound loop and the finish timer,
 * and stopMusic and onDestroy cancel them.
 */
package com.jallevan.fingertrack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

public class MainActivity extends ActionBarActivity implements GameState.GameStateCallback {
    private static final String TAG = "MainActivity";
    public SendStat WAStat;
    public GAdv adV;
    /**
     * Image passed to every share button; it stays null until the first myfinish captures
     * share_inner.
     */
    public Bitmap bitmap_share;
    public GameState gameState;
    public Share shareAll;
    public SFun sFun;
    public SharedPreferences sPref;
    private ListView lv;
    private MediaPlayer runTrack;
    private MediaPlayer startTrack;
    private MediaPlayer stopTrack;
    /**
     * Display height and width in pixels, read once in onCreate and used to size fonts, buttons,
     * the list and the share panel.
     */
    private int shh;
    private int shw;
    /**
     * "speed" selects the speed readout, anything else the distance readout; the == checks against
     * literals work because only literals are ever assigned here.
     */
    private String level;
    /**
     * speed is the latest reading from the scroll listener; newSpeed is the round's peak, raised
     * whenever speed exceeds it, and is what the share image and text show.
     */
    private float speed;
    private float newSpeed;
    /**
     * Distance units added by backward scroll steps, 0 to 2 per step, and reset to 0 by startGame.
     */
    private int meters;
    private String mydistance;
    private String myspeed;
    private String mynewSpeed;
    private String sharerText;
    /**
     * Input gate: cleared when startGame, myfinish or repeat begins and set back only by the
     * GameStateCallback methods, so taps, back presses and a firing finish timer are ignored
     * mid-transition.
     */
    private boolean yesClick;
    /**
     * True until the first touch scroll of a round plays the start sound; myfinish and repeat
     * re-arm it.
     */
    private boolean startGame;
    /**
     * Once set, even-numbered rounds show no further WAStat ad for the life of the activity.
     */
    private boolean showAdv;
    private boolean endGame;
    /**
     * While true, scroll state changes never schedule a finish or start the sounds.
     */
    private boolean mainScreen;
    /**
     * Picks the player musicRun starts next: true starts workTrack2, false starts workTrack.
     */
    private boolean musicTrack;
    /**
     * Cleared by a forward scroll step so the next backward step only re-arms it instead of adding
     * meters.
     */
    private boolean direction;
    /**
     * Incremented once per startGame; its parity picks which ad myfinish and repeat show.
     */
    private int countGames;
    /**
     * Previous scroll state, needed to tell an idle that ends a touch or fling from any other
     * idle.
     */
    private int scrollSt;
    private String share_link;
    private MediaPlayer workTrack;
    private int musicDelay;
    private int countTrack;
    private MediaPlayer workTrack2;
    private Handler musicHdl0;
    private Runnable musicRun0;
    private Handler musicHdl;
    private Runnable musicRun;
    private TrackAdapter trka;
    private Handler scrollSpeedHdl;
    private Runnable scrollSpeedRun;

    public MainActivity() {
        level = "distance";
        speed = 0.0f;
        newSpeed = 0.0f;
        meters = 0;
        mydistance = "";
        myspeed = "";
        mynewSpeed = "";
        yesClick = true;
        startGame = true;
        showAdv = false;
        endGame = false;
        mainScreen = true;
        musicTrack = true;
        direction = true;
        countGames = 0;
        // Starting from idle means no finish can be scheduled until a touch or fling of the new
        // round has been seen.
        scrollSt = OnScrollListener.SCROLL_STATE_IDLE;
        share_link = "";
        musicDelay = 5320;
        countTrack = 0;

        // A Handler built with no looper binds to the constructing thread's looper, the main
        // thread for an activity, so these runnables may touch views.
        musicHdl0 = new Handler();
        // Restarts workTrack from the beginning, pausing it first if it is still sounding, then
        // hands over to the alternating loop.
        musicRun0 = new Runnable() {
            public void run() {
                if (workTrack.isPlaying()) {
                    workTrack.pause();
                }
                workTrack.seekTo(0);
                workTrack.start();
                // Setting musicTrack true makes the loop's first pass, 5250 ms later, start
                // workTrack2.
                musicHdl.postDelayed(musicRun, 5250);
                musicTrack = true;
            }
        };
        musicHdl = new Handler();
        // Alternates the two step players: each pass starts the one musicTrack names, flips the
        // flag and reposts itself every musicDelay ms until stopMusic removes it.
        musicRun = new Runnable() {
            public void run() {
                if (musicTrack) {
                    musicTrack = false;
                    workTrack2.seekTo(0);
                    workTrack2.start();
                } else {
                    musicTrack = true;
                    workTrack.seekTo(0);
                    workTrack.start();
                }
                musicHdl.postDelayed(musicRun, musicDelay);
            }
        };
        scrollSpeedHdl = new Handler();
        // Readout refresh every 500 ms while a round runs; startGame posts it and onFinishGameEnd
        // and onDestroy remove it.
        scrollSpeedRun = new Runnable() {
            public void run() {


                // Keeps the displayed speed non-negative and lifts the peak to at least the
                // current reading.
                if (speed < 0.0f)
                    speed = 0.0f;

                if (newSpeed < speed)
                    newSpeed = speed;

                // Above 100 meters the value is divided by 100 with two decimals, e.g. 250 shows
                // "2.50" with the duration_m image; otherwise the raw count, e.g. 80 shows "80"
                // with duration_cm.
                if (level == "distance") {
                    if (meters > 100) {
                        ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.duration_m);
                        mydistance = String.format("%.2f", (float) meters / 100);
                    } else if (meters > 1000) {
                        ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.duration_km);
                        mydistance = String.format("%.2f", (float) meters / 1000);
                    } else {
                        ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.duration_cm);
                        mydistance = String.valueOf(meters);
                    }

                    // String.format uses the default locale, so a comma decimal separator such as
                    // "2,50" is turned into "2.50".
                    mydistance = mydistance.replace(',', '.');
                    ((TextView) findViewById(R.id.digits)).setText(mydistance);
                    ((TextView) findViewById(R.id.digits_share)).setText(mydistance);
                } else {
                    ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.speed_01);
                    // In speed mode the visible digits show the current reading while the hidden
                    // share digits show the round's peak.
                    myspeed = String.format("%.2f", speed);
                    myspeed = myspeed.replace(',', '.');
                    mynewSpeed = String.format("%.2f", newSpeed);
                    mynewSpeed = mynewSpeed.replace(',', '.');
                    ((TextView) findViewById(R.id.digits)).setText(myspeed);
                    ((TextView) findViewById(R.id.digits_share)).setText(mynewSpeed);
                }

                scrollSpeedHdl.postDelayed(scrollSpeedRun, 500);
            }
        };

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Hide the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // ads
        adV = new GAdv(this);

        //share
        shareAll = new Share(this);

        WAStat = new SendStat(this);
        WAStat.requestData();
        // functions
        sFun = new SFun(this);

        gameState = new GameState(this);
        gameState.setCallback(this);

        // link to app
        share_link = getResources().getString(R.string.share_link);

        // sound effects
        startTrack = MediaPlayer.create(this, R.raw.starttrack);
        stopTrack = MediaPlayer.create(this, R.raw.stoptrack);
        runTrack = MediaPlayer.create(this, R.raw.runtrack);
        // Two players from the same resource let musicRun start one from zero while the other may
        // still be playing.
        workTrack = MediaPlayer.create(this, R.raw.steps0);
        workTrack2 = MediaPlayer.create(this, R.raw.steps0);


        // resolution
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int displayH = displaymetrics.heightPixels;
        int displayW = displaymetrics.widthPixels;
        Log.d(TAG, "display: " + displayW + " " + displayH);
        shw = displayW;
        // Fonts then take 4.5% of this height, e.g. 1920 px gives 86.4 px text.
        shh = displayH;

        // resizing fonts
        ((TextView) findViewById(R.id.digits)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displayH * 0.045));
        ((TextView) findViewById(R.id.digits_share)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displayH * 0.045));

        // resize menu btns
        BitmapDrawable drawable1 = (BitmapDrawable) this.getResources().getDrawable(R.mipmap.button11);
        // Height-to-width ratio of the button image, used below to keep each resized button in
        // proportion.
        float ratio1 = (float) drawable1.getBitmap().getHeight() / drawable1.getBitmap().getWidth();

        BitmapDrawable drawable2 = (BitmapDrawable) this.getResources().getDrawable(R.mipmap.button21);
        float ratio2 = (float) drawable2.getBitmap().getHeight() / drawable2.getBitmap().getWidth();

        // Buttons are 40% of the display height wide; e.g. shh 1920 gives 768 px, and a 200×100
        // image (ratio 0.5) gives 384 px height.
        findViewById(R.id.button1_start).getLayoutParams().width = (int) (shh * 0.40);
        findViewById(R.id.button1_start).getLayoutParams().height = (int) (shh * 0.40 * ratio1);
        findViewById(R.id.button2_more).getLayoutParams().width = (int) (shh * 0.40);
        findViewById(R.id.button2_more).getLayoutParams().height = (int) (shh * 0.40 * ratio2);

        // Square share panel at 90% of display width, e.g. 1080 px wide gives 972×972; myfinish
        // captures it as bitmap_share.
        findViewById(R.id.share_inner).getLayoutParams().width = (int) (shw * 0.90);
        findViewById(R.id.share_inner).getLayoutParams().height = (int) (shw * 0.90);


        int[] prgmImages = {R.mipmap.track,};
        lv = (ListView) findViewById(R.id.tracklist);

        // The adapter gets 58% of the width in both branches below, even where the tablet list is
        // set to 52%.
        trka = new TrackAdapter(this, prgmImages, (int) (displayW * 0.58), shh);
        lv.setAdapter(trka);
        // Starts the list at trka.middleInt() so there is room to scroll in both directions.
        lv.setSelectionFromTop(trka.middleInt(), 0);

        // Tablets get a slightly larger digits margin (7.5% vs 6.9% of height) and a narrower list
        // (52% vs 58% of width).
        if (sFun.isTablet()) {
            RelativeLayout.LayoutParams digits_layout = (RelativeLayout.LayoutParams) findViewById(R.id.digits).getLayoutParams();
            digits_layout.topMargin = (int) (displayH * 0.075);
            findViewById(R.id.digits).setLayoutParams(digits_layout);

            RelativeLayout.LayoutParams digits_share_layout = (RelativeLayout.LayoutParams) findViewById(R.id.digits_share).getLayoutParams();
            digits_share_layout.topMargin = (int) (displayH * 0.075);
            findViewById(R.id.digits_share).setLayoutParams(digits_share_layout);

            // resize and show listview right
            RelativeLayout.LayoutParams listview_layout = (RelativeLayout.LayoutParams) lv.getLayoutParams();
            listview_layout.width = (int) (displayW * 0.52);
            listview_layout.height = (int) (displayH * 0.52);
            listview_layout.topMargin = (int) (displayH * 0.28);
            lv.setLayoutParams(listview_layout);
        } else {
            RelativeLayout.LayoutParams digits_layout = (RelativeLayout.LayoutParams) findViewById(R.id.digits).getLayoutParams();
            digits_layout.topMargin = (int) (displayH * 0.069);
            findViewById(R.id.digits).setLayoutParams(digits_layout);

            RelativeLayout.LayoutParams digits_share_layout = (RelativeLayout.LayoutParams) findViewById(R.id.digits_share).getLayoutParams();
            digits_share_layout.topMargin = (int) (displayH * 0.069);
            findViewById(R.id.digits_share).setLayoutParams(digits_share_layout);


            // resize and show listview right
            RelativeLayout.LayoutParams listview_layout = (RelativeLayout.LayoutParams) lv.getLayoutParams();
            listview_layout.width = (int) (displayW * 0.58);
            listview_layout.height = (int) (displayH * 0.52);
            listview_layout.topMargin = (int) (displayH * 0.28);
            lv.setLayoutParams(listview_layout);
        }


        // Listview Scroll listener
        lv.setOnScrollListener(new OnScrollListener() {
            private int mLastFirstVisibleItem;

            // scroll speed
            private int previousFirstVisibleItem = 0;
            // Starts at 0, so the first measured step divides by roughly the whole epoch time and
            // yields a speed near 0.
            private long previousEventTime = 0;

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // Scroll speed start
                if (mLastFirstVisibleItem < firstVisibleItem) {
                    // A forward step snaps the list to the current first item and marks the
                    // direction change.
                    lv.setSelection(firstVisibleItem);
                    direction = false;
                }

                // Only backward steps, where the first visible index falls, count toward distance
                // and speed.
                if (mLastFirstVisibleItem > firstVisibleItem) {
                    if (direction) {
                        // Adds 0, 1 or 2 meters per step.
                        meters = meters + new Random().nextInt(3);
                    } else {
                        direction = true;
                    }

                    // Speed is sampled only when the first visible item actually changed since the
                    // last sample.
                    if (previousFirstVisibleItem != firstVisibleItem) {
                        long currTime = System.currentTimeMillis();
                        long timeToScrollOneElement = currTime - previousEventTime;
                        // Float division: a 40 ms step gives 5.00; a step of 4 ms or less reaches
                        // 50 and is replaced by a random 45–65, and a 0 ms interval gives
                        // infinity, which takes the same branch.
                        speed = ((float) 1 / timeToScrollOneElement) * 200;
                        if (speed >= 50) {
                            speed = 45 + (new Random().nextFloat() * (65 - 45));

                        }

                        previousFirstVisibleItem = firstVisibleItem;
                        previousEventTime = currTime;
                    }
                }
                // Scroll speed - end

                mLastFirstVisibleItem = firstVisibleItem;

                if (newSpeed < speed) {
                    newSpeed = speed;
                }

                // Same formatting as scrollSpeedRun, so the readout updates on every scroll event
                // instead of waiting for the next refresh.
                if (level == "distance") {
                    if (meters > 100) {
                        ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.duration_m);
                        mydistance = String.format("%.2f", (float) meters / 100);
                    } else if (meters > 1000) {
                        ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.duration_km);
                        mydistance = String.format("%.2f", (float) meters / 1000);
                    } else {
                        ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.duration_cm);
                        mydistance = String.valueOf(meters);
                    }

                    mydistance = mydistance.replace(',', '.');
                    ((TextView) findViewById(R.id.digits)).setText(mydistance);
                    ((TextView) findViewById(R.id.digits_share)).setText(mydistance);
                } else {
                    ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.speed_01);
                    myspeed = String.format("%.2f", speed);
                    myspeed = myspeed.replace(',', '.');
                    mynewSpeed = String.format("%.2f", newSpeed);
                    mynewSpeed = mynewSpeed.replace(',', '.');
                    ((TextView) findViewById(R.id.digits)).setText(myspeed);
                    ((TextView) findViewById(R.id.digits_share)).setText(mynewSpeed);
                }
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // When a touch or fling ends during a round, the round finishes after 2000 ms
                // unless scrolling resumes first.
                if ((scrollState == SCROLL_STATE_IDLE) && !mainScreen && ((scrollSt == SCROLL_STATE_TOUCH_SCROLL) || (scrollSt == SCROLL_STATE_FLING))) {
                    // the end of scrolling
                    timerHdl.postDelayed(timerRun, 2000);

                    // Only the visible digits are zeroed; newSpeed keeps the peak for the share
                    // text.
                    if (level == "speed") {
                        speed = 0.0f;
                        ((TextView) findViewById(R.id.digits)).setText("0.00");
                    }

                } else if ((scrollState == SCROLL_STATE_TOUCH_SCROLL) && !mainScreen) {
                    // A new touch cancels any finish still pending from the last stop.
                    timerHdl.removeCallbacks(timerRun);

                    // The first touch of a round plays the start sound and starts the step loop
                    // 1000 ms later.
                    if (startGame) {
                        startGame = false;
                        if (startTrack.isPlaying()) {
                            startTrack.pause();
                        }
                        startTrack.seekTo(0);
                        startTrack.start();

                        musicHdl0.postDelayed(musicRun0, 1000);
                    }
                } else {
                    // Any other transition, such as touch to fling, also cancels a pending finish.
                    timerHdl.removeCallbacks(timerRun);
                }

                scrollSt = scrollState;
            }
        });
        // Listview Scroll listener end

        // share buttons
        findViewById(R.id.vk).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Each share button passes its own mode string with the last captured image and
                // text; taps are ignored while yesClick is false.
                if (yesClick)
                    shareAll.shareButtons(bitmap_share, "vk", sharerText);
            }
        });

        findViewById(R.id.share).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (yesClick)
                    shareAll.shareButtons(bitmap_share, "share", sharerText);
            }
        });

        findViewById(R.id.in).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (yesClick)
                    shareAll.shareButtons(bitmap_share, "in", sharerText);
            }
        });

        findViewById(R.id.save).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (yesClick)
                    shareAll.shareButtons(bitmap_share, "save", sharerText);
            }
        });


        // repeat
        findViewById(R.id.repeat).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Both the repeat and back buttons return to the menu through repeat.
                repeat();
            }
        });

        // back
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                repeat();
            }
        });

        // loading
        findViewById(R.id.loading).setOnClickListener(new OnClickListener() {
            // Registering a listener makes the view clickable, so taps on these overlays stop
            // there instead of reaching views below.
            public void onClick(View view) {
            }
        });


        // menu
        findViewById(R.id.menu).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            }
        });

        // inner menu
        findViewById(R.id.inner).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            }
        });


        // menu buttons
        findViewById(R.id.button1_start).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Each menu button sets the mode before startGame, which reads it to choose the
                // initial readout.
                if (yesClick) {
                    level = "distance";
                    startGame();
                }
            }
        });

        findViewById(R.id.button2_more).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (yesClick) {
                    level = "speed";
                    startGame();
                }
            }
        });
    }


    /**
     * Posted 2000 ms after scrolling stops; fires myfinish unless a new touch or repeat removes it
     * first.
     */
    final Handler timerHdl = new Handler();
    final Runnable timerRun = new Runnable() {
        public void run() {
            myfinish();
        }
    };


    /**
     * Locks input and leaves the menu state, runs the GameState start, resets the counters and
     * starts the readout refresh.
     */
    public void startGame() {
        yesClick = false;
        mainScreen = false;

        gameState.startGame();

        if (level == "speed") {
            ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.speed_01);
            ((TextView) findViewById(R.id.digits)).setText("0.00");
            ((TextView) findViewById(R.id.digits_share)).setText("0.00");
        } else {
            ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.duration_cm);
            ((TextView) findViewById(R.id.digits)).setText("0");
            ((TextView) findViewById(R.id.digits_share)).setText("0");
        }

        speed = 0.0f;
        newSpeed = 0.0f;
        meters = 0;
        scrollSpeedHdl.postDelayed(scrollSpeedRun, 500);

        // Counts rounds started, so the first round makes it 1 and takes the odd ad branch in
        // myfinish.
        countGames++;
    }

    public void myfinish() {
        // A finish arriving while yesClick is false is dropped entirely.
        if (yesClick) {

            // Odd counts show the adV ad; an even count shows WAStat once, e.g. round 1 adV, round
            // 2 WAStat, round 4 no ad.
            if (((countGames % 2) == 0) && !showAdv) {
                showAdv = true;
                WAStat.showAD(2000);
            } else if ((countGames % 2) != 0) {
                adV.showAD(1000);
            }

            yesClick = false;
            endGame = true;

            gameState.finishGame();


            // screenshot
            findViewById(R.id.digits).setVisibility(View.INVISIBLE);
            // Swaps in the share digits and removes the background so the capture holds only the
            // run layout's content, then restores both.
            findViewById(R.id.digits_share).setVisibility(View.VISIBLE);
            findViewById(R.id.run_layout).setBackgroundResource(0);
            findViewById(R.id.run_layout).setDrawingCacheEnabled(true);
            // Captures a square of the layout's width; run_layout must be at least as tall as it
            // is wide or createBitmap throws.
            Bitmap bitmap = Bitmap.createBitmap(findViewById(R.id.run_layout).getDrawingCache(), 0, 0, findViewById(R.id.run_layout).getWidth(), findViewById(R.id.run_layout).getWidth());
            findViewById(R.id.run_layout).setDrawingCacheEnabled(false);
            findViewById(R.id.run_layout).setBackgroundResource(R.mipmap.bg);
            findViewById(R.id.digits_share).setVisibility(View.INVISIBLE);
            findViewById(R.id.digits).setVisibility(View.VISIBLE);

            ((ImageView) findViewById(R.id.share_img)).setImageBitmap(bitmap);


            stopMusic();

            if (stopTrack.isPlaying()) {
                stopTrack.pause();
            }
            stopTrack.seekTo(0);
            stopTrack.start();
            // Re-arms the start sound for the next round.
            startGame = true;


            // share text
            if (level == "speed") {
                // Speed text uses the peak mynewSpeed; distance text follows the same meter
                // branches as the readout, so the unit word matches the shown number.
                sharerText = getString(R.string.ispeed) + " " + mynewSpeed + getString(R.string.kilometersperhour) + " " + getString(R.string.inapp) + " " + getString(R.string.app_name) + " " + getString(R.string.hash) + " " + share_link;
            } else {
                if (meters > 100) {
                    sharerText = getString(R.string.idistance) + " " + mydistance + getString(R.string.meters) + " " + getString(R.string.inapp) + " " + getString(R.string.app_name) + " " + getString(R.string.hash) + " " + share_link;
                } else if (meters > 1000) {
                    sharerText = getString(R.string.idistance) + " " + mydistance + getString(R.string.kilometers) + " " + getString(R.string.inapp) + " " + getString(R.string.app_name) + " " + getString(R.string.hash) + " " + share_link;
                } else {
                    sharerText = getString(R.string.idistance) + " " + mydistance + getString(R.string.cmeters) + " " + getString(R.string.inapp) + " " + getString(R.string.app_name) + " " + getString(R.string.hash) + " " + share_link;
                }
            }


            // share bitmap
            findViewById(R.id.share_inner).setDrawingCacheEnabled(true);
            // Copies the share panel's drawing cache before the cache is disabled, since disabling
            // releases it.
            bitmap_share = Bitmap.createBitmap(findViewById(R.id.share_inner).getDrawingCache());
            findViewById(R.id.share_inner).setDrawingCacheEnabled(false);
        }
    }

    /**
     * Returns to the menu: resets round flags, shows an ad on even counts, stops sound, stops
     * scrolling and cancels any pending finish before GameState runs its repeat transition.
     */
    public void repeat() {
        if (yesClick) {

            yesClick = false;
            endGame = false;
            startGame = true;

            // Clearing the last scroll state stops a late idle event from scheduling a finish on
            // the menu.
            scrollSt = OnScrollListener.SCROLL_STATE_IDLE;
            direction = true;

            if ((countGames % 2) == 0) {
                adV.showAD(1000);
            }

            stopMusic();

            findViewById(R.id.menu).setVisibility(View.VISIBLE);
            // A zero-distance smooth scroll replaces any fling still running.
            lv.smoothScrollBy(0, 0);
            timerHdl.removeCallbacks(timerRun);

            gameState.repeatGame();
        }
    }

    /**
     * Removes both pending loop runnables before pausing, otherwise a queued pass would restart a
     * player; players are paused, not stopped, so seekTo and start can reuse them.
     */
    public void stopMusic() {
        musicHdl0.removeCallbacks(musicRun0);
        musicHdl.removeCallbacks(musicRun);

        if (workTrack.isPlaying()) {
            workTrack.pause();
        }
        if (workTrack2.isPlaying()) {
            workTrack2.pause();
        }
    }

    /**
     * Returns a form index from the last digits: 11–19 give 5, a last digit of 1 gives 1, 2–4 give
     * 2, the rest 5; e.g. 21→1, 12→5, 3→2.
     */
    private Integer plurals(int n) {
        return ((Math.abs(n) % 100 >= 11) && (Math.abs(n) % 100 <= 19)) ? 5 : ((Math.abs(n) % 10 == 1) ? 1 : ((Math.abs(n) % 10 >= 2) && (Math.abs(n) % 10 <= 4)) ? 2 : 5);
    }

    @Override
    public void onBackPressed() {
        // During a round or on the result screen the menu is invisible, so back returns to the
        // menu instead of closing the activity.
        if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            repeat();
        } else {
            super.onBackPressed();
        }
    }

    // lifecycle
    public void onResume() {
        super.onResume();
        // Forwards the lifecycle event to the share helper, as onPause, onDestroy and
        // onActivityResult also do.
        shareAll.resumeVK();
    }

    public void onDestroy() {
        super.onDestroy();
        shareAll.destroyVK();
        // A pending finish would play stopTrack, so it is removed before the players are released.
        // The readout refresh would otherwise reschedule itself forever and hold the activity.
        timerHdl.removeCallbacks(timerRun);
        scrollSpeedHdl.removeCallbacks(scrollSpeedRun);
        startTrack.release();
        stopTrack.release();
        runTrack.release();
        workTrack.release();
        workTrack2.release();
    }


    public void onPause() {
        super.onPause();
        shareAll.pauseVK();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stops the step loop when the activity is no longer visible.
        stopMusic();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        shareAll.activityResultVK(requestCode, resultCode, data);
    }
    // lifecycle end

    @Override
    public void onRepeatGameEnd() {
        // Back on the menu: input is re-enabled and mainScreen set so scrolling no longer starts
        // rounds.
        yesClick = true;
        countTrack = 0;
        mainScreen = true;
        timerHdl.removeCallbacks(timerRun);
    }

    @Override
    public void onStartGameEnd() {
        yesClick = true;
    }

    @Override
    public void onFinishGameEnd() {
        yesClick = true;
        // The round is over, so the readout refresh stops rescheduling itself.
        scrollSpeedHdl.removeCallbacks(scrollSpeedRun);
    }
}
