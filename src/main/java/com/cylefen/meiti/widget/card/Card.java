package com.cylefen.meiti.widget.card;

import android.view.View;

/**
 * A card of a grid row: its view and the view holder of its children.
 */
public class Card<CVH> {

    private final View cardView;
    private final CVH viewHolder;

    public Card(View cardView, CVH viewHolder) {
        this.cardView = cardView;
        this.viewHolder = viewHolder;
    }

    View getCardView() {
        return cardView;
    }

    CVH getViewHolder() {
        return viewHolder;
    }
}
