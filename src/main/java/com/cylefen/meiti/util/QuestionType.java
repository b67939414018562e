package com.cylefen.meiti.util;

import android.content.Context;

import com.cylefen.meiti.R;

/**
 * 题型：0单选题|1多选题|2判断题|3问答题|4案例分析题|5填空题|6不定项选择题
 */
public class QuestionType {

    /**
     * 题型名称（res/values 中的 question_types 数组）；未知题型返回空串
     */
    public static String getQuestionTypeText(Context context, int type) {
        String[] types = context.getResources().getStringArray(R.array.question_types);
        if (type < 0 || type >= types.length) {
            return "";
        }
        return types[type];
    }
}
