package com.cylefen.meiti.model;

/**
 * 答题卡上的一格
 */
public class CardData {

    private int no; // 题目序号，从0开始
    private boolean answered; // 是否已作答
    private boolean correct; // 是否答对

    public CardData(int no, boolean answered, boolean correct) {
        this.no = no;
        this.answered = answered;
        this.correct = correct;
    }

    public int getNo() {
        return no;
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isCorrect() {
        return correct;
    }
}
