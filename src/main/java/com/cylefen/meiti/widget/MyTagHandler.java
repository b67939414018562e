package com.cylefen.meiti.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;

import org.xml.sax.XMLReader;

/**
 * Makes the pictures of a question text clickable: when the text is complete, each picture gets a
 * click that shows it on its own, full size.
 */
public class MyTagHandler implements Html.TagHandler {

    private final Context mContext;

    public MyTagHandler(Context context) {
        mContext = context;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (opening || !"html".equalsIgnoreCase(tag)) {
            return;
        }
        for (final ImageSpan image : output.getSpans(0, output.length(), ImageSpan.class)) {
            output.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ImageView view = new ImageView(mContext);
                    // a copy: the view sets its own bounds, the picture in the text keeps its size
                    view.setImageDrawable(image.getDrawable().getConstantState().newDrawable(mContext.getResources()));
                    Dialog dialog = new Dialog(mContext);
                    dialog.setContentView(view);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }, output.getSpanStart(image), output.getSpanEnd(image), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
