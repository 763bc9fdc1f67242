/*
 * Gives subclasses one string-to-string HashMap, created in the constructor, which they read and
 * write through getDataMap.
 */
package com.dralelin.sdk.base;

import java.util.HashMap;

public class AimiDataBase {
    private HashMap<String,String> dataMap;
    public AimiDataBase(){
        dataMap = new HashMap<String, String>();
    }

    public HashMap<String, String> getDataMap() {
        return dataMap;
    }

}
