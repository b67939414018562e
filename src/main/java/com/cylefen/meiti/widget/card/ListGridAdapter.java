package com.cylefen.meiti.widget.card;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.cylefen.meiti.widget.card.dataholders.CardDataHolder;
import com.cylefen.meiti.widget.card.utils.ChildViewsClickHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter that lays its items out as a grid: each list row holds totalCardsInRow cards.
 */
public abstract class ListGridAdapter<T, CVH> extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final int mTotalCardsInRow;
    private final List<T> mItems = new ArrayList<>();

    public ListGridAdapter(Context context, int totalCardsInRow) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mTotalCardsInRow = totalCardsInRow;
    }

    protected abstract Card<CVH> getNewCard(int cardWidth);

    protected abstract void setRowView(View rowView, int rowIndex);

    protected abstract void setCardView(CardDataHolder<T> cardDataHolder, CVH cardViewHolder);

    protected abstract void onCardClicked(T cardData);

    protected abstract void registerChildrenViewClickEvents(CVH cardViewHolder, ChildViewsClickHandler childViewsClickHandler);

    protected abstract void onChildViewClicked(View clickedChildView, T cardData, int eventId);

    public int getCardSpacing() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources().getDisplayMetrics());
    }

    public Context getContext() {
        return mContext;
    }

    public LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    public void addItemsInGrid(List<T> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mItems.size() + mTotalCardsInRow - 1) / mTotalCardsInRow;
    }

    @Override
    public Object getItem(int position) {
        int from = position * mTotalCardsInRow;
        return mItems.subList(from, Math.min(from + mTotalCardsInRow, mItems.size()));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = newRow();
        }
        List<Card<CVH>> cards = (List<Card<CVH>>) row.getTag();
        for (int i = 0; i < mTotalCardsInRow; i++) {
            View cardView = cards.get(i).getCardView();
            int index = position * mTotalCardsInRow + i;
            if (index < mItems.size()) {
                T data = mItems.get(index);
                cardView.setTag(data);
                cardView.setVisibility(View.VISIBLE);
                setCardView(new CardDataHolder<>(data), cards.get(i).getViewHolder());
            } else {
                cardView.setTag(null);
                cardView.setVisibility(View.INVISIBLE);
            }
        }
        setRowView(row, position);
        return row;
    }

    private LinearLayout newRow() {
        int spacing = getCardSpacing();
        int rowWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int cardWidth = (rowWidth - spacing * (mTotalCardsInRow + 1)) / mTotalCardsInRow;
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(spacing, spacing, 0, 0);
        List<Card<CVH>> cards = new ArrayList<>();
        for (int i = 0; i < mTotalCardsInRow; i++) {
            Card<CVH> card = getNewCard(cardWidth);
            final View cardView = card.getCardView();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardWidth, cardWidth);
            lp.rightMargin = spacing;
            row.addView(cardView, lp);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressWarnings("unchecked")
                public void onClick(View v) {
                    onCardClicked((T) cardView.getTag());
                }
            });
            registerChildrenViewClickEvents(card.getViewHolder(), new ChildViewsClickHandler(new ChildViewsClickHandler.OnChildViewClickListener() {
                @Override
                @SuppressWarnings("unchecked")
                public void onChildViewClicked(View clickedChildView, int eventId) {
                    ListGridAdapter.this.onChildViewClicked(clickedChildView, (T) cardView.getTag(), eventId);
                }
            }));
            cards.add(card);
        }
        row.setTag(cards);
        return row;
    }
}
