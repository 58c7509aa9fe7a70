/*
 * Wraps a String-to-String HashMap in a Serializable holder with a plain getter and setter.
 */
package com.lanmenix.utility;

import java.io.Serializable;
import java.util.HashMap;

public class SerializableMap implements Serializable {

    private HashMap<String, String> map;

    public HashMap<String, String> getMap() {
        return map;
    }

    public void setMap(HashMap<String, String> map) {
        this.map = map;
    }
}
