package com.cylefen.meiti.util;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 删除文件；是目录时连同其中的内容一起删除。文件不存在时什么也不做。
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }
}
