/*
 * Declares callbacks for removing a function or adding one by click.
 */
package com.lanmenix.callback;

import com.lanmenix.utility.MenuEntity;

// 功能删除与添加回调
public interface FunctionDeleteListener {
    void onDelete(MenuEntity entity);

    void onFunctionClick(MenuEntity entity);
}
