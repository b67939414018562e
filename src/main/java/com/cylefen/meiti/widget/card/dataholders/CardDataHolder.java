package com.cylefen.meiti.widget.card.dataholders;

/**
 * The data shown by one card.
 */
public class CardDataHolder<T> {

    private final T data;

    public CardDataHolder(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
