package com.mathworks.jmi.bean;

import java.util.ArrayList;
import java.util.List;

/** Test bean on the class path (a bean found by name), firing tick events. */
public class Ticker {
    private final List<TickListener> fListeners = new ArrayList<TickListener>();

    public void addTickListener(TickListener l) {
        fListeners.add(l);
    }

    public void removeTickListener(TickListener l) {
        fListeners.remove(l);
    }

    public void tick(int n) {
        for (TickListener l : new ArrayList<TickListener>(fListeners)) {
            l.ticked(new TickEvent(this, n));
        }
    }
}
