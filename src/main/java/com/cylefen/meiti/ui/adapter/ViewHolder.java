/*
 * Plain holder pairing one text view with its layout container.
 */
package com.cylefen.meiti.ui.adapter;

import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {
    TextView textView;
    LinearLayout container;
}
