package com.jallevan.fingertrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the app's stat to the stat server, whose address is the stat_url setting. The server
 * answers with an ad of its own: a line of text, then a line with its link.
 */
public class SendStat {
    private static final String TAG = "SendStat";
    private final Activity activity;
    private final Handler handler = new Handler();
    private volatile String adText;
    private volatile String adLink;

    public SendStat(Activity activity) {
        this.activity = activity;
    }

    /** One request off the main thread, naming the app; keeps the ad that comes back. */
    public void requestData() {
        final String address = activity.getString(R.string.stat_url) + "?app=" + activity.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    BufferedReader answer = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String text = answer.readLine();
                    String link = answer.readLine();
                    answer.close();
                    if (text != null && !text.isEmpty() && link != null) {
                        adLink = link;
                        adText = text;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "no stat answer: " + e);
                }
            }
        }).start();
    }

    /** Shows the server's ad after the delay, if one came back. */
    public void showAD(int delay) {
        handler.postDelayed(new Runnable() {
            public void run() {
                if (adText == null) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setMessage(adText)
                        .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adLink)));
                            }
                        })
                        .show();
            }
        }, delay);
    }
}
