package com.cylefen.meiti.util;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * 判题
 */
public class QuestionUtils {

    // 参考答案中可能出现的分隔符：空白、逗号、顿号、分号、竖线、斜杠
    private static final Pattern CHOICE_SEPARATORS = Pattern.compile("[\\s,，、;；|/]+");

    // 填空题多个关键字之间的分隔符（不含空格，关键字本身可以带空格）
    private static final Pattern KEYWORD_SEPARATORS = Pattern.compile("[,，、;；|\\r\\n]+");

    /**
     * 多选/不定项选择题：我的答案是选中的选项字母排序后直接连接（如 "ABD"），
     * 参考答案中的选项与顺序、分隔符、大小写、全角半角无关（"ABD"、"D,B,A"、"a、b、d" 都相同）。
     * 选项集合完全相同才算对。
     */
    public static boolean isCorrect(String myAnswer, String refAnswer) {
        if (myAnswer == null || refAnswer == null) {
            return false;
        }
        TreeSet<Character> mine = toChoiceSet(myAnswer);
        TreeSet<Character> ref = toChoiceSet(refAnswer);
        return !ref.isEmpty() && mine.equals(ref);
    }

    /**
     * 填空题：参考答案可以有多个关键字（用逗号、顿号、分号、竖线或换行分隔），
     * 我的答案包含全部关键字才算对。比较时忽略空白、大小写和全角半角。
     */
    public static boolean isContainedKeyword(String myAnswer, String refAnswer) {
        if (myAnswer == null || refAnswer == null) {
            return false;
        }
        String mine = normalize(myAnswer);
        if (mine.length() == 0) {
            return false;
        }
        List<String> keywords = new ArrayList<String>();
        for (String keyword : KEYWORD_SEPARATORS.split(refAnswer)) {
            String k = normalize(keyword);
            if (k.length() > 0) {
                keywords.add(k);
            }
        }
        if (keywords.isEmpty()) {
            return false;
        }
        for (String keyword : keywords) {
            if (!mine.contains(keyword)) {
                return false;
            }
        }
        return true;
    }

    private static TreeSet<Character> toChoiceSet(String answer) {
        TreeSet<Character> set = new TreeSet<Character>();
        String s = CHOICE_SEPARATORS.matcher(toHalfWidth(answer)).replaceAll("").toUpperCase();
        for (int i = 0; i < s.length(); i++) {
            set.add(s.charAt(i));
        }
        return set;
    }

    private static String normalize(String s) {
        return toHalfWidth(s).replaceAll("\\s+", "").toLowerCase();
    }

    // 全角字符（！到～，以及全角空格）转为半角
    private static String toHalfWidth(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '\u3000') {
                chars[i] = ' ';
            } else if (c >= '\uFF01' && c <= '\uFF5E') {
                chars[i] = (char) (c - 0xFEE0);
            }
        }
        return new String(chars);
    }
}
