package com.cylefen.meiti.util;

import com.cylefen.meiti.App;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 题目文本（题干、选项、解析）显示前的处理：escape -> parse2Br -> hasImagePlaceHolder -> parse2Img -> Html.fromHtml。
 *
 * <p>图片占位符：<b>{@code [img:N]}</b>，N 为正整数（图片序号），中间不能有空格。
 * 图片文件随课程压缩包放在 {@code images/} 目录下（解压后为 {@code App.geTempFileDir()/<course>/images/}），
 * 文件名为 <b>{@code <question>_<kind>_<N>.<ext>}</b>：
 * <ul>
 *     <li>question：题目主键 Question.id；</li>
 *     <li>kind：0 = 题干和选项（两者共用同一组序号），1 = 解析；</li>
 *     <li>N：占位符中的序号；</li>
 *     <li>ext：任意图片扩展名（png、jpg、gif…），按去掉扩展名后的文件名查找。</li>
 * </ul>
 * 例：题目 1001 的题干含 {@code [img:1]}，选项含 {@code [img:2]}，解析含 {@code [img:1]}，
 * 对应 images/1001_0_1.png、images/1001_0_2.jpg、images/1001_1_1.png。
 *
 * <p>parse2Img 把占位符换成 {@code <img src="图片文件的绝对路径">}；找不到对应文件的占位符被去掉。
 */
public class QuestionParser {

    private static final Pattern IMAGE_PLACE_HOLDER = Pattern.compile("\\[img:(\\d+)\\]");

    /**
     * 整理原始文本：null 变为空串，换行统一为 \n，去掉 BOM。HTML 标签和图片占位符原样保留，
     * 所以结果既能交给 Html.fromHtml，也能直接作为普通文本显示。
     */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * 换行转为 &lt;br/&gt;（Html.fromHtml 会忽略普通换行）
     */
    public static String parse2Br(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\r\n", "<br/>").replace("\r", "<br/>").replace("\n", "<br/>");
    }

    /**
     * 是否含有图片占位符 [img:N]
     */
    public static boolean hasImagePlaceHolder(String text) {
        return text != null && IMAGE_PLACE_HOLDER.matcher(text).find();
    }

    /**
     * 把图片占位符换成指向本地图片文件的 &lt;img src="..."&gt;。
     *
     * @param text             文本
     * @param course           课程主键
     * @param question         题目主键
     * @param kind             0 题干/选项，1 解析
     * @param courseImageFiles 课程 images 目录下的文件；为 null 时按 course 重新列出该目录
     */
    public static String parse2Img(String text, long course, long question, int kind, File[] courseImageFiles) {
        if (text == null) {
            return "";
        }
        File[] files = courseImageFiles;
        if (files == null) {
            files = listCourseImages(course);
        }
        Matcher matcher = IMAGE_PLACE_HOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String baseName = question + "_" + kind + "_" + matcher.group(1);
            File image = findImage(files, baseName);
            String replacement = image == null ? "" : "<img src=\"" + htmlAttr(image.getAbsolutePath()) + "\"/>";
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static File[] listCourseImages(long course) {
        File root = App.geTempFileDir();
        if (root == null) {
            return null;
        }
        File dir = new File(new File(root, String.valueOf(course)), "images");
        return dir.listFiles();
    }

    private static File findImage(File[] files, String baseName) {
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file == null || !file.isFile()) {
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String base = dot < 0 ? name : name.substring(0, dot);
            if (base.equals(baseName)) {
                return file;
            }
        }
        return null;
    }

    private static String htmlAttr(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
