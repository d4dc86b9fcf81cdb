/*
 * Wraps a native UDD event listener whose handle is held as a long in fJListenerPointer;
 * subclasses supply execute as the reaction to events. Creation and disposal go through native
 * code on the MATLAB thread: when called from any other thread, the work is wrapped in a Runnable
 * and handed to Matlab.whenMatlabReady, so the native call may run after the constructor or
 * dispose has returned. Enabling and querying call native code directly from the calling thread.
 */
package com.mathworks.jmi.bean;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;

public abstract class UDDListener {
    /**
     * Native listener handle passed to the native calls; isValid treats zero as no listener.
     */
    private volatile long fJListenerPointer;

    private native void directConstructListener(UDDObject[] containers, UDDObject[] sources, String eventType, boolean autoDestroy);

    private native void directDisposeListener(long listenerPointer);

    private native void directEnableListener(long listenerPointer, boolean enabled);

    private native boolean directIsListenerEnabled(long listenerPointer);

    /**
     * A null container, source or event type throws NullPointerException before any native work,
     * and a null array fails when its length is read. The native listener is then created directly
     * on the MATLAB thread or queued for it.
     */
    private void constructListener(UDDObject[] containers, UDDObject[] sources, String eventType, boolean autoDestroy) {
        for(int i = 0; i < containers.length; ++i) {
            if(containers[i] == null) {
                throw new NullPointerException();
            }
        }

        for(int i = 0; i < sources.length; ++i) {
            if(sources[i] == null) {
                throw new NullPointerException();
            }
        }

        if(eventType == null) {
            throw new NullPointerException();
        } else if(NativeMatlab.nativeIsMatlabThread()) {
            this.directConstructListener(containers, sources, eventType, autoDestroy);
        } else {
            Matlab.whenMatlabReady(new ListenerConstructorInMatlab(this, containers, sources, eventType, autoDestroy));
        }
    }

    public UDDListener(UDDObject[] containers, UDDObject[] sources, String eventType, boolean autoDestroy) {
        this.constructListener(containers, sources, eventType, autoDestroy);
    }

    /**
     * Constructors without an autoDestroy argument pass true.
     */
    public UDDListener(UDDObject[] containers, UDDObject[] sources, String eventType) {
        this.constructListener(containers, sources, eventType, true);
    }

    public UDDListener(UDDObject container, UDDObject[] sources, String eventType, boolean autoDestroy) {
        this.constructListener(new UDDObject[]{container}, sources, eventType, autoDestroy);
    }

    public UDDListener(UDDObject container, UDDObject[] sources, String eventType) {
        this.constructListener(new UDDObject[]{container}, sources, eventType, true);
    }

    public UDDListener(UDDObject container, UDDObject source, String eventType, boolean autoDestroy) {
        this.constructListener(new UDDObject[]{container}, new UDDObject[]{source}, eventType, autoDestroy);
    }

    public UDDListener(UDDObject container, UDDObject source, String eventType) {
        this.constructListener(new UDDObject[]{container}, new UDDObject[]{source}, eventType, true);
    }

    /**
     * The one object serves both as the container and as the sole source.
     */
    public UDDListener(UDDObject object, String eventType) {
        UDDObject[] objects = new UDDObject[]{object};
        this.constructListener(objects, objects, eventType, true);
    }

    public final boolean isValid() {
        return this.fJListenerPointer != 0L;
    }

    /**
     * The current handle is passed as it stands, so a call made before the native listener exists
     * passes zero.
     */
    public final void setEnabled(boolean enabled) {
        this.directEnableListener(this.fJListenerPointer, enabled);
    }

    public final boolean isEnabled() {
        return this.directIsListenerEnabled(this.fJListenerPointer);
    }

    public final void dispose() {
        if(NativeMatlab.nativeIsMatlabThread()) {
            this.directDisposeListener(this.fJListenerPointer);
        } else {
            Matlab.whenMatlabReady(new ListenerDispose(this));
        }

    }

    public abstract void execute(UDDObject source, UDDObject event);

    /**
     * Deferred dispose task; it reads the handle when it runs, not when dispose was called, so a
     * handle set in between is the one disposed.
     */
    private static class ListenerDispose implements Runnable {
        private UDDListener fListener;
        public boolean executed = false;
        public Exception error;

        public ListenerDispose(UDDListener listener) {
            this.fListener = listener;
        }

        /**
         * Exceptions are stored in error rather than thrown; executed is then set and notifyAll
         * called on this task's monitor, so a thread waiting on the task wakes whether or not the
         * native call failed.
         */
        public final void run() {
            try {
                this.fListener.directDisposeListener(this.fListener.fJListenerPointer);
            } catch (Exception e) {
                this.error = e;
            }

            this.executed = true;
            synchronized(this) {
                this.notifyAll();
            }
        }
    }

    private static class ListenerConstructorInMatlab implements Runnable {
        private UDDListener fListener;
        private final UDDObject[] fContainers;
        private final UDDObject[] fSources;
        private final String fEventType;
        private final boolean fAutoDestroy;
        public boolean executed = false;
        public Exception error;

        /**
         * Keeps the arguments so the native constructor is later called with exactly the values
         * constructListener checked.
         */
        public ListenerConstructorInMatlab(UDDListener listener, UDDObject[] containers, UDDObject[] sources, String eventType, boolean autoDestroy) {
            this.fListener = listener;
            this.fContainers = containers;
            this.fSources = sources;
            this.fEventType = eventType;
            this.fAutoDestroy = autoDestroy;
        }

        public final void run() {
            try {
                this.fListener.directConstructListener(this.fContainers, this.fSources, this.fEventType, this.fAutoDestroy);
            } catch (Exception e) {
                this.error = e;
            }

            this.executed = true;
            synchronized(this) {
                this.notifyAll();
            }
        }
    }
}
