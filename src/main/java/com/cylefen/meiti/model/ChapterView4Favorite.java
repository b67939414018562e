/*
 * Chapter subclass that adds a private count of the chapter's questions.
 */
package com.cylefen.meiti.model;

public class ChapterView4Favorite extends Chapter {

    private int count;// 知识点题量
}
