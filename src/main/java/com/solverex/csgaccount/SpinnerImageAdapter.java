/*
 * Feeds a spinner with rows that each pair a text label with an optional image resource. The
 * labels array sets how many rows exist, and each row view is inflated from custom_spinner_items
 * and filled from both arrays at the same position.
 */
package com.solverex.csgaccount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class SpinnerImageAdapter extends BaseAdapter {
    Context context;
    private int[] images; //array reference variable
    private String[] labels;
    private LayoutInflater inflater;


    SpinnerImageAdapter(Context context, int[] images, String[] labels) {
        this.context = context;
        this.images = images;
        this.labels = labels;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The row count comes from labels alone, so labels must not be null and sets how far
        // position can go in getView.
        return labels.length;
    }



    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }




    /**
     * A fresh row view is inflated on every call, and convertView is not reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View customView = inflater.inflate(R.layout.custom_spinner_items, null);





        ImageView icon = (ImageView) customView.findViewById(R.id.imageView);
        TextView names = (TextView) customView.findViewById(R.id.textView);

        // The image is set only when an images array is given and is non-empty. A non-empty images
        // array must have at least as many entries as labels, because both are read with the same
        // position.
        if (images!=null)
         if (images.length>0)
            icon.setImageResource(images[position]);

        //extract the label
        names.setText(labels[position]);
        //return the view
        return customView;

    }


}
