package com.mathworks.jmi.bean;

import java.util.EventListener;

/** Test listener with two callbacks. */
public interface TickListener extends EventListener {
    void ticked(TickEvent e);

    void stopped(TickEvent e);
}
