package com.cylefen.meiti.util;

import java.util.LinkedList;

/**
 * 知识点树的逐级浏览记录。current 为当前所在的节点；
 * 退到最顶层之后再后退，current 变为 null。
 */
public class Navigation<T> {

    public T current;

    private final LinkedList<T> history = new LinkedList<T>();

    /**
     * 清空记录，从 root 开始
     */
    public void init(T root) {
        history.clear();
        current = root;
    }

    /**
     * 进入下一级
     */
    public void shiftNext(T next) {
        if (current != null) {
            history.push(current);
        }
        current = next;
    }

    /**
     * 回到上一级；已在最顶层时 current 变为 null
     */
    public void shiftPrevious() {
        current = history.isEmpty() ? null : history.pop();
    }
}
