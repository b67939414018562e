package com.cylefen.meiti.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

/**
 * Loads the pictures of a question text: each src is the path of a picture file of the course
 * (see util.QuestionParser.parse2Img), drawn at most as wide as the screen.
 */
public class MyImageGetter implements Html.ImageGetter {

    private final Context mContext;
    private final TextView mTextView;

    public MyImageGetter(Context context, TextView textView) {
        mContext = context;
        mTextView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable drawable = Drawable.createFromPath(source);
        if (drawable == null) {
            return new ColorDrawable(Color.TRANSPARENT);
        }
        int maxWidth = mTextView != null && mTextView.getWidth() > 0 ? mTextView.getWidth()
                : mContext.getResources().getDisplayMetrics().widthPixels;
        float density = mContext.getResources().getDisplayMetrics().density;
        int width = (int) (drawable.getIntrinsicWidth() * density);
        int height = (int) (drawable.getIntrinsicHeight() * density);
        if (width > maxWidth) {
            height = height * maxWidth / width;
            width = maxWidth;
        }
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }
}
