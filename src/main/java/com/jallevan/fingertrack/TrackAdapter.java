package com.jallevan.fingertrack;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The endless track: a very long list of rows that repeat the given images, opened at its middle
 * so that the player can scroll back from there for a very long time.
 */
public class TrackAdapter extends BaseAdapter {
    private final Context context;
    private final int[] images;
    private final int width;
    private final int rowHeight;

    public TrackAdapter(Context context, int[] images, int width, int screenHeight) {
        this.context = context;
        this.images = images;
        this.width = width;
        // Ten rows to a screen height.
        this.rowHeight = screenHeight / 10;
    }

    /** The middle row, one that shows images[0]. */
    public int middleInt() {
        int middle = getCount() / 2;
        return middle - middle % images.length;
    }

    public int getCount() {
        return Integer.MAX_VALUE;
    }

    public Object getItem(int position) {
        return images[position % images.length];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView row = (ImageView) convertView;
        if (row == null) {
            row = new ImageView(context);
            row.setScaleType(ImageView.ScaleType.FIT_XY);
            row.setLayoutParams(new AbsListView.LayoutParams(width, rowHeight));
        }
        row.setImageResource(images[position % images.length]);
        return row;
    }
}
