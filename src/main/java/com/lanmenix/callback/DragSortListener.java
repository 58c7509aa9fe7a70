/*
 * Declares the callback asked to move an item between two indices.
 */
package com.lanmenix.callback;

// 拖动排序回调
public interface DragSortListener {
    void moveItem(int fromIndex, int toIndex);
}
