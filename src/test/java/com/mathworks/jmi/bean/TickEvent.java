package com.mathworks.jmi.bean;

import java.util.EventObject;

/** Test event: ticks of the same bean merge by adding their counts. */
public class TickEvent extends EventObject implements Coalesceable {
    public final int count;

    public TickEvent(Object source, int count) {
        super(source);
        this.count = count;
    }

    public Object coalesce(Object newObj) {
        return newObj instanceof TickEvent ? new TickEvent(source, count + ((TickEvent) newObj).count) : null;
    }
}
