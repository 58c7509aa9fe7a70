/*
 * Holder for one service function. code is the string index into function_names, set by
 * getDefaultMenu. select starts false and is never written by saveMenuList.
 */
package com.lanmenix.utility;

//服务功能项：编码、名称、是否已选
public class MenuEntity {
    private String code;
    private String name;
    private boolean select;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
