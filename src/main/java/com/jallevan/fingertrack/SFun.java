package com.jallevan.fingertrack;

import android.content.Context;
import android.content.res.Configuration;

/** Small helpers about the device. */
public class SFun {
    private final Context context;

    public SFun(Context context) {
        this.context = context;
    }

    /** True on large and extra-large screens. */
    public boolean isTablet() {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
