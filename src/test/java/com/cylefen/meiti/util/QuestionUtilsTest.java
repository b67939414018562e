package com.cylefen.meiti.util;

import org.junit.Test;

import static com.cylefen.meiti.util.QuestionUtils.isContainedKeyword;
import static com.cylefen.meiti.util.QuestionUtils.isCorrect;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How the pager judges multiple / uncertain choice answers and fill-in answers. */
public class QuestionUtilsTest {

    @Test
    public void choicesAreRightOnlyAsTheSameSet() {
        assertTrue(isCorrect("ABD", "ABD"));
        assertTrue(isCorrect("ABD", "D,B,A"));
        assertTrue(isCorrect("ABD", "a、ｂ、d"));
        assertFalse(isCorrect("AB", "ABD"));
        assertFalse(isCorrect("ABCD", "ABD"));
        assertFalse(isCorrect("A", " "));
    }

    @Test
    public void aFillInAnswerNeedsEveryKeyword() {
        assertTrue(isContainedKeyword("所有者 权益", "所有者权益"));
        assertTrue(isContainedKeyword("资产等于负债加权益", "资产；负债"));
        assertFalse(isContainedKeyword("资产", "资产,负债"));
        assertTrue(isContainedKeyword("ＲＯＥ", "roe"));
        assertFalse(isContainedKeyword(" ", "权益"));
    }
}
