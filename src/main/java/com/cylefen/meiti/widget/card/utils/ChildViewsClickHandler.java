package com.cylefen.meiti.widget.card.utils;

import android.view.View;

/**
 * Passes the clicks on the child views of a card, each with the event id it was registered with.
 */
public class ChildViewsClickHandler {

    public interface OnChildViewClickListener {
        void onChildViewClicked(View clickedChildView, int eventId);
    }

    private final OnChildViewClickListener listener;

    public ChildViewsClickHandler(OnChildViewClickListener listener) {
        this.listener = listener;
    }

    public void registerChildViewForClickEvent(View view, final int eventId) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChildViewClicked(v, eventId);
            }
        });
    }
}
