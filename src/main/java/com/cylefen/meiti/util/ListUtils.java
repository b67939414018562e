package com.cylefen.meiti.util;

import java.util.List;

/**
 * 列表工具
 */
public class ListUtils {

    /**
     * 列表不为 null 且至少有一个元素
     */
    public static boolean isNotNull(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
