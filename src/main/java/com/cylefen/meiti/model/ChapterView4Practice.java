/*
 * Chapter with practice progress: it stores completed and correctly completed counts and derives
 * whole percentages from them and the inherited getCount().
 */
package com.cylefen.meiti.model;

public class ChapterView4Practice extends Chapter {
    private int completedCount; // 知识点已完成题量
    private int completedCorrectCount; // 知识点已完成正确题量

    public int getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }

    public int getCompletedCorrectCount() {
        return completedCorrectCount;
    }

    public void setCompletedCorrectCount(int completedCorrectCount) {
        this.completedCorrectCount = completedCorrectCount;
    }

    /**
     * Description: 知识点进度
     */
    public int getCompletedProgress(){
        // Float division, then rounding to a whole percent: 3 done of 8 gives 37.5, which becomes
        // 38; 0 of 0 gives NaN, which Math.round turns into 0.
        return Math.round(completedCount * 100.0f / getCount());
    }

    /**
     * Description: 知识点已完成正确率
     */
    public int getCompletedCorrectRate(){
        // Correct share of completed answers: 7 of 9 gives 77.8, which becomes 78; with nothing
        // completed, 0/0 is NaN and rounds to 0.
        return Math.round(completedCorrectCount * 100.0f / completedCount);
    }
}
