/* Stand-in for the maker's message class com.mathworks.services.message.MWMessage
 * (a typed map of named values carried between the library and the engine). */
package com.mathworks.services.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class MWMessage {
    private final int fType;
    private final Map<String, Object> fData = new LinkedHashMap<String, Object>();
    private MWHandler fHandler;

    public MWMessage(int type) {
        fType = type;
    }

    public int getType() {
        return fType;
    }

    public synchronized void put(String key, Object value) {
        fData.put(key, value);
    }

    public synchronized Object get(String key) {
        return fData.get(key);
    }

    public void addInteger(String key, int value) {
        put(key, Integer.valueOf(value));
    }

    public void addObject(String key, Object value) {
        put(key, value);
    }

    public Object findData(String key) {
        return get(key);
    }

    public void setHandler(MWHandler handler) {
        fHandler = handler;
    }

    public MWHandler getHandler() {
        return fHandler;
    }

    public synchronized String toString() {
        return "MWMessage(" + fType + ")" + fData;
    }
}
