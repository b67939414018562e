package com.cylefen.meiti.util;

import java.util.Random;

/**
 * 随机工具
 */
public class RandomUtils {

    private static final Random RANDOM = new Random();

    /**
     * 返回一个新数组，元素与原数组相同、顺序随机（Fisher-Yates 洗牌）。原数组不变。
     */
    public static long[] randomIntArray(long[] array) {
        if (array == null) {
            return new long[0];
        }
        long[] result = array.clone();
        for (int i = result.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            long tmp = result[i];
            result[i] = result[j];
            result[j] = tmp;
        }
        return result;
    }
}
