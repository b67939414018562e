/*
 * Shows a grid of exam question cards and sends the chosen question back to the calling screen.
 * Each card is labelled with its question number and coloured by whether it was answered and
 * whether the answer was correct. The base grid adapter builds cards through getNewCard and fills
 * them through setCardView. A tap on either the whole card or its text label ends in doResult,
 * which sets an OK result and finishes the activity.
 */
package com.cylefen.meiti.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.CardData;
import com.cylefen.meiti.ui.ExamCardActivity;
import com.cylefen.meiti.widget.card.Card;
import com.cylefen.meiti.widget.card.ListGridAdapter;
import com.cylefen.meiti.widget.card.dataholders.CardDataHolder;
import com.cylefen.meiti.widget.card.utils.ChildViewsClickHandler;

public class ExamCardAdapter extends ListGridAdapter<CardData, ExamCardAdapter.ViewHolder> {

    /**
     * Event id given when the label is registered; onChildViewClicked acts only on clicks carrying
     * this id.
     */
    private final int TEXT_VIEW_CLICK_ID = 0;

    private ExamCardActivity mCardActivity;

    public ExamCardAdapter(ExamCardActivity context, int totalCardsInRow) {
        // The base class receives the application context, while the activity itself is kept for
        // setResult and finish.
        super(context.getApplicationContext(), totalCardsInRow);
        this.mCardActivity = context;
    }

    @Override
    protected Card<ViewHolder> getNewCard(int cardwidth) {
        View cardView = getLayoutInflater().inflate(R.layout.vm_card, null);
        // Using the card width as minimum height keeps each card at least square.
        cardView.setMinimumHeight(cardwidth);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.textView = (TextView) cardView.findViewById(R.id.name);
        viewHolder.container = (LinearLayout)cardView.findViewById(R.id.card_main_parent);
        return new Card<>(cardView, viewHolder);
    }

    @Override
    protected void setCardView(CardDataHolder<CardData> cardDataHolder, ViewHolder cardViewHolder) {
        CardData data = cardDataHolder.getData();
        // getNo is zero-based, so question 0 is shown as "1".
        cardViewHolder.textView.setText(String.valueOf(data.getNo()+1));

        // Answered and correct shows the dui_bg colour, answered but wrong shows red, and anything
        // unanswered falls through to grey.
        if (data.isAnswered() && data.isCorrect()) {
            cardViewHolder.container.setBackgroundColor(getContext().getResources().getColor(R.color.dui_bg));
        } else if (data.isAnswered() && !data.isCorrect()) {
            cardViewHolder.container.setBackgroundColor(getContext().getResources().getColor(R.color.common_red));
        } else {
            cardViewHolder.container.setBackgroundColor(getContext().getResources().getColor(R.color.common_grey_word));
        }
    }

    @Override
    protected void onCardClicked(CardData cardData) {
        doResult(cardData);
    }

    @Override
    protected void registerChildrenViewClickEvents(ViewHolder cardViewHolder, ChildViewsClickHandler childViewsClickHandler) {
        childViewsClickHandler.registerChildViewForClickEvent(cardViewHolder.textView, TEXT_VIEW_CLICK_ID);
    }

    @Override
    protected void onChildViewClicked(View clickedChildView, CardData cardData, int eventId) {
        if (eventId == TEXT_VIEW_CLICK_ID) {
            doResult(cardData);
        }
    }

    @Override
    public int getCardSpacing() {
        // Cards are spaced at twice the base adapter's spacing.
        return super.getCardSpacing() * 2;
    }

    @Override
    protected void setRowView(View rowView, int rowIndex) {
    }

    private void doResult(CardData cardData) {
        Intent intent = new Intent();
        // The zero-based number is returned, not the one-based label shown on the card.
        intent.putExtra("position", cardData.getNo());
        mCardActivity.setResult(Activity.RESULT_OK, intent);
        mCardActivity.finish();
    }

    protected static class ViewHolder {
        public TextView textView;
        public LinearLayout container;
    }
}
