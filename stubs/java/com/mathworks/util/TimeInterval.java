package com.mathworks.util;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's com.mathworks.util.TimeInterval: an amount of time in a unit, as handed
 * to Future.get(long, TimeUnit).
 */
public final class TimeInterval {
    public static final TimeInterval ZERO_SEC = new TimeInterval(0, TimeUnit.SECONDS);
    public static final TimeInterval ONE_SEC = new TimeInterval(1, TimeUnit.SECONDS);
    public static final TimeInterval THREE_SEC = new TimeInterval(3, TimeUnit.SECONDS);

    private final long fInterval;
    private final TimeUnit fUnit;

    public TimeInterval(long interval, TimeUnit unit) {
        fInterval = interval;
        fUnit = unit;
    }

    public long getInterval() {
        return fInterval;
    }

    public TimeUnit getTimeUnit() {
        return fUnit;
    }

    public String toString() {
        return fInterval + " " + fUnit.toString().toLowerCase();
    }
}
