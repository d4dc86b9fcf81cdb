package com.mathworks.jmi.bean;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.jmi.util.MLCommands;
import com.mathworks.services.Browseable;
import com.mathworks.services.BrowseableListener;
import com.mathworks.util.DebugUtils;
import com.mathworks.util.Pair;
import com.mathworks.util.Result;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;

/**
 * MATLAB User Defined Data Object
 * 
 */
@SuppressWarnings("unchecked")
public class UDDObject implements TreeObject, Browseable, MTObject, DynamicProperties {

    // relation field values
    public static final int RELATION_UP    = 0;
    public static final int RELATION_LEFT  = 1;
    public static final int RELATION_RIGHT = 2;
    public static final int RELATION_FIRST_DOWN = 3;
    public static final int RELATION_LAST_DOWN = 4;

    protected volatile long fUDInterfacePointer;
    private volatile int fRefCount;
    
    private transient int fIndex = 0;
    private transient boolean fCacheIsDirty = false;
    
    private UDDObject fLastReturnedChild;
    private int fLastReturnedChildIndex;
    private int fNumChildren;

    /**
     * Map holding a Set of PropertyChangeListeners for each property name that
     * has been listened to. There is one UDD listener per property in the map,
     * and each UDD listener has a callback which fires the
     * PropertyChangeListeners on the MATLAB thread. This map is lazily
     * initialized because many client objects won't use the feature.
     */
    private volatile Map<String, Set<PropertyChangeListener>> propChangeListeners;

    /**
     * Map holding a Set of MatlabObjectListeners for each event type that has
     * been listened to. There is one UDD listener per event type in the map,
     * and each UDD listener has a callback which fires the MatlabObjectListeners
     * on the MATLAB thread. This map is lazily initialized because many client
     * objects won't use the feature.
     */
    private volatile Map<MatlabObjectEvent.EventType, Set<IMatlabObjectListener>> matlabObjectListeners;

    private final Object listenersLock = new Object();

    /**
     * The constructor makes up to three synchronous MATLAB calls: the child count, the parent, and
     * this object's index in that parent. Constructing on the EDT therefore triggers
     * checkThreadSafety.
     */
    public UDDObject(long ptr) {
        fUDInterfacePointer = ptr;
        updateChildCount();
        updateIndex();
    }

    /**
     * Produces a hashcode for the instance based on its {@link #fUDInterfacePointer} data member
     * 
     * @return A hashcode for the instance based on its {@link #fUDInterfacePointer} data member
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit handle into 32 bits by XOR-ing its high and low halves, so objects that
        // are equal by handle always hash alike. For example, handle 0x0000000100000002 hashes to
        // 1 ^ 2 = 3.
        return (int)(fUDInterfacePointer ^ (fUDInterfacePointer >>> 32));
    }
    
    /**
     * Answers true if this UDD object's internal handle is non-zero, false otherwise
     * 
     * @return boolean true if this UDD object's internal handle is non-zero, false otherwise
     */
    public boolean isValid() { 
        // A zero handle means no MATLAB object. Listener additions on such an object store the
        // Java listener but register nothing in MATLAB.
        return fUDInterfacePointer != 0;
    }
    
    public int compareTo(Object obj) {
        // Throws ClassCastException for non-UDDObject arguments.
        UDDObject otherObject = (UDDObject) obj;
        return this.compareTo(otherObject);
    }
    
    public int compareTo(UDDObject other) {
        long otherInterfacePointer = other.fUDInterfacePointer;
        long thisInterfacePointer = this.fUDInterfacePointer;

        // Compares explicitly instead of subtracting, because the difference of two longs can
        // overflow or lose sign when narrowed to int.
        return (thisInterfacePointer < otherInterfacePointer ? -1
                : ((thisInterfacePointer == otherInterfacePointer) ? 0 : 1));
    }
    
    /**
     * Compares this object to the specified object.  Checks that the object references (pointers in the 
     * MATLAB UDInterface) are equal.  
     * 
     * WARNING:  {@code equals} will answer {@code false} for objects that have the same contents.
     *           To compare values you must walk the whole object tree, which may be very big or even cyclic, 
     *           and compare references.
     * 
     * @param obj The object to compare to.  If obj is not an instance of UDDObject, {@code equals} will 
     *            answer false.
     * @return boolean {@code true} if the MATLAB UDD pointer matches otherwise {@code false}
     */
    public boolean equals(Object obj) {
        if (this == obj) { 
            return true;
        } else if (obj instanceof UDDObject) {
            // Identity in MATLAB is the handle. Two wrappers of the same handle are equal, and two
            // distinct objects with equal contents are not.
            return (fUDInterfacePointer == ((UDDObject) obj).fUDInterfacePointer);
        } else {
            return false;
        }
    }

    /**
     * Adds a PropertyChangeListener for a named UDD property to this object.
     * This method works the same as
     * {@link #addMatlabObjectListener(IMatlabObjectListener, MatlabObjectEvent.EventType)}
     * except that it is for listening to UDD property change events rather
     * than UDD events. For each unique named UDD property, only one UDD
     * property listener is ever added to this object, and each UDD property
     * listener's callback fires every registered PropertyChangeListener for
     * that property on the MATLAB thread.
     * <p>
     * The internal UDD listener for a property is never removed; removing a
     * PropertyChangeListener via
     * {@link #removeObjectPropertyChangeListener(String, PropertyChangeListener)}
     * only stops that listener from being notified.
     * <p>
     * Example - Add a listener to know when a graphics object's alpha value
     * changes:
     * 
     * <pre>
     * PropertyChangeListener propChangeListener = new PropertyChangeListener() {
     *     public void propertyChange(PropertyChangeEvent evt) {
     *         System.out.println(&quot;property:&quot; + evt.getPropertyName());
     *         System.out.println(&quot;old value:&quot;  + evt.getOldValue());
     *         System.out.println(&quot;new value:&quot; + evt.getNewValue());
     *     }
     * };
     * 
     * UDDObject graphicsObj = getTheObject();
     * 
     * graphicsObj.addObjectPropertyChangeListener(&quot;AlphaData&quot;, propChangeListener);
     * </pre>
     * 
     * @param propName
     *            The name of a property in the UDD object. Blank names are
     *            ignored.
     * @param listener
     *            A PropertyChangeListener to get the callback when the property
     *            changes. {@code null} values are ignored.
     * @see #removeObjectPropertyChangeListener(String, PropertyChangeListener)
     */
    // Method name deliberately avoids use of "add PropertyChangeListener"
    // special derivation (introspection) rules.
    public void addObjectPropertyChangeListener(String propName,
                                                PropertyChangeListener listener) {
        if (listener == null || StringUtils.isBlank(propName)) {
            return;
        }

        // The map, its sets, and the decision to create the internal UDD listener are all guarded
        // by one lock. Two threads adding the first listener for the same property therefore
        // create only one internal listener.
        synchronized (listenersLock) {
            boolean hasPropChange;
            // The map is created on first use. After that it is never set back to null.
            if (propChangeListeners == null) {
                propChangeListeners = new HashMap<String, Set<PropertyChangeListener>>();
                hasPropChange = false;
            } else {
                hasPropChange = propChangeListeners.containsKey(propName);
            }

            // hasPropChange records whether this is the first listener for the name. Only then is
            // an empty set added and an internal UDD listener created.
            if (!hasPropChange) {
                propChangeListeners.put(propName,
                        new HashSet<PropertyChangeListener>());
            }

            // The set is a HashSet, so adding the same listener twice keeps one entry, and it is
            // notified once.
            propChangeListeners.get(propName).add(listener);

            // We need to add an internal UDDListener if one hasn't already
            // been registered, but only if this is a valid UDDObject in MATLAB
            if (!hasPropChange && isValid()) {
                // Create a UDD listener which fires the registered
                // PropertyChangeListeners
                new UDDPropertyChangeListener(this, propName) {
                    // The internal listener's callback forwards to firePropertyChangeListeners,
                    // which expects to run on the MATLAB thread.
                    public void propertyChange(PropertyChangeEvent evt) {
                        firePropertyChangeListeners(evt);
                    }
                };
            }
        }
    }

    /**
     * Remove the specified PropertyChangeListener for the given property in
     * this UDD object.
     * 
     * @param propName
     *            A UDD property name.
     * @param listener
     *            A PropertyChangeListener to be removed from the given UDD
     *            object's property. {@code null} values are ignored.
     * @return {@code true} if the listener was removed, {@code false}
     *         otherwise.
     * @see #addObjectPropertyChangeListener(String, PropertyChangeListener)
     */
    public boolean removeObjectPropertyChangeListener(String propName,
                                                      PropertyChangeListener listener) {
        // The null check runs outside the lock. This is enough because the map, once created, is
        // never reset; a null means no listener was ever added.
        if (propChangeListeners == null || listener == null
            || StringUtils.isBlank(propName)) {
            return false;
        }

        synchronized (listenersLock) {
            // The set stays in the map even when it becomes empty. The internal UDD listener for
            // the name is kept, and a later add does not create a second one.
            Set<PropertyChangeListener> listeners = propChangeListeners.get(propName);
            if (listeners != null) {
                return listeners.remove(listener);
            } else {
                return false;
            }
        }
    }

    /**
     * Fire the PropertyChangeListeners for the given UDD property. Must be
     * called on the MATLAB thread.
     * 
     * @param evt
     *            The property change event to send to each listener.
     */
    private void firePropertyChangeListeners(PropertyChangeEvent evt) {
        assert (NativeMatlab.nativeIsMatlabThread()) : "This method should be called on the MATLAB thread only.";
        assert (propChangeListeners != null);

        // The set is copied under the lock and the listeners are called outside it. Listeners may
        // therefore add or remove listeners during dispatch without altering the set being
        // iterated, and the lock is not held while foreign code runs.
        Set<PropertyChangeListener> listeners = null;
        synchronized (listenersLock) {
            final Set<PropertyChangeListener> theListeners = propChangeListeners.get(evt.getPropertyName());
            if (theListeners == null) { return; }
            listeners = new HashSet<PropertyChangeListener>(theListeners);
        }
        for (final PropertyChangeListener curListener : listeners) {
            assert (curListener != null);
            try {
                curListener.propertyChange(evt);
            } catch (RuntimeException e) {
                DebugUtils.outputException(e);
            }
        }
    }

    /**
     * Creates a simple PropertyChangeListener that does nothing other than
     * printing a message and optionally the property info, if the client is
     * interested only in setting breakpoints or viewing the event info.
     * 
     * @param message
     *            message printed when the listener fires, or {@code null} for
     *            no output
     * @param showEventInfo
     *            {@code true} to also output the event info (property name,
     *            old and new value)
     * @return a PropertyChangeListener
     */
    public static PropertyChangeListener createNullPropertyChangeListener(final String message,
                                                                          final boolean showEventInfo) {
        return new PropertyChangeListener() {
            private volatile boolean hasFired;

            public final boolean hasFired() { return hasFired; }

            public void propertyChange(PropertyChangeEvent evt) {
                // The flag is set before the null-message check, so firing is recorded even when
                // nothing is printed.
                hasFired = true;
                if (message == null) { return; }
                final StrBuilder sb = new StrBuilder();
                // Null old or new values print as "null".
                sb.setNullText("null");
                sb.append(message);
                if (showEventInfo) {
                    sb.append(": ").append(" [property name=").append(
                            evt.getPropertyName()).append(", ");
                    sb.append("old value=").append(evt.getOldValue()).append(
                            ", ");
                    sb.append("new value=").append(evt.getNewValue()).append(
                            "]");
                }
                System.out.println(sb.toString());

            }
        };
    }

    /**
     * Adds a UDD listener to this object for the specified
     * {@link MatlabObjectEvent.EventType} that will be fired on the MATLAB
     * thread. The {@link MatlabObjectEvent.EventType#PropertyAdded} event is
     * only supported if the object subclasses 'dynamicprops'; for unsupported
     * event types the listener is not added.
     * 
     * @param listener
     *            a listener to be notified of MATLAB udd events.
     *            {@code null} listeners are ignored.
     * @param eventType
     *            the event type to listen for. The event type specified must
     *            belong to the default catalogue in {@link MatlabObjectEvent}.
     *            An {@code IllegalArgumentException} is thrown if
     *            {@code eventType} is {@code null}.
     * @see #removeMatlabObjectListener(IMatlabObjectListener, MatlabObjectEvent.EventType)
     * @see IMatlabObjectListener
     * @see MatlabObjectEvent
     */
    public void addMatlabObjectListener(IMatlabObjectListener listener,
                                        MatlabObjectEvent.EventType eventType)
    {
        // A null event type is rejected before a null listener is checked. A null type always
        // throws, even when the listener is null.
        if (eventType == null) { throw new IllegalArgumentException("Argument eventType must not be null"); }
        if (listener == null) { return; }

        final Pair<Boolean, String> isTypeSupported = isEventTypeSupported(eventType);
        if (!isTypeSupported.getFirst()) {
            // reported only when assertions are enabled
            assert (DebugUtils.warning(isTypeSupported.getSecond()));
            return;
        }

        synchronized (listenersLock) {
            boolean hasEventType;
            if (matlabObjectListeners == null) {
                matlabObjectListeners = new HashMap<MatlabObjectEvent.EventType, Set<IMatlabObjectListener>>();
                hasEventType = false;
            } else {
                hasEventType = matlabObjectListeners.containsKey(eventType);
            }

            // As with property listeners, the first listener for a type adds the set, and only
            // that call may create the internal UDD listener.
            if (!hasEventType) {
                matlabObjectListeners.put(eventType,
                        new HashSet<IMatlabObjectListener>());
            }

            matlabObjectListeners.get(eventType).add(listener);

            // We need to add an internal UDD listener if one hasn't already
            // been added for this event type, but only if it's a valid
            // UDDObject in MATLAB. There is only one internal listener per
            // event type, and it fires every registered listener for that type.
            if (!hasEventType && isValid()) {
                // Create a UDD listener which fires the registered
                // MatlabObjectListeners
                new UDDListener(this, eventType.getSpecification()) {
                    @Override
                    public void execute(UDDObject eventSource,
                                        UDDObject eventData) {
                        // A new MatlabObjectEvent is built on each UDD callback, carrying the type
                        // this listener was registered for.
                        fireMatlabObjectListeners(new MatlabObjectEvent(
                                eventSource, eventData, eventType));
                    };
                };
            }

        }
    }

    /**
     * Removes a previously added listener from this object.
     * Passing {@code null} for the {@code eventType} parameter removes the
     * listener from all event types. Otherwise the listener is removed only
     * from the given event type.
     *
     * @param listener
     *            a previously added {@link IMatlabObjectListener} object.
     *            {@code null} values are ignored.
     * @param eventType
     *            the event type to remove the listener from, or {@code null}
     *            to remove it from all event types.
     * @return {@code true} if the given listener was found and removed, {@code false}
     *            otherwise.            
     * @see #addMatlabObjectListener(IMatlabObjectListener, MatlabObjectEvent.EventType)
     * @see IMatlabObjectListener
     * @see MatlabObjectEvent
     */
    public boolean removeMatlabObjectListener(IMatlabObjectListener listener,
                                              MatlabObjectEvent.EventType eventType) {
        // The map is checked without the lock; it is never reset to null once created.
        if (matlabObjectListeners == null || listener == null) { return false; }

        synchronized (listenersLock) {
            if (eventType != null) {
                Set<IMatlabObjectListener> listeners = matlabObjectListeners.get(eventType);
                if (listeners != null) {
                    return listeners.remove(listener);
                } else {
                    return false;
                }
            } else {
                // A null event type removes the listener from every type's set. The result is true
                // if it was found in at least one.
                boolean removed = false;
                for (Set<IMatlabObjectListener> listeners : matlabObjectListeners.values()) {
                    assert (listeners != null);
                    if (listeners.remove(listener)) {
                        removed = true;
                    }
                }
                return removed;
            }
        }
    }

    /**
     * Method that fires the specific MATLAB UDD event listener.
     */
    private void fireMatlabObjectListeners(MatlabObjectEvent event) {
        assert (NativeMatlab.nativeIsMatlabThread()) : "This method should be called on the MATLAB thread only.";
        assert (event != null);
        assert (matlabObjectListeners != null);

        // Uses the same snapshot-then-dispatch pattern as firePropertyChangeListeners.
        Set<IMatlabObjectListener> listeners = null;
        synchronized (listenersLock) {
            final Set<IMatlabObjectListener> theListeners = matlabObjectListeners.get(event.getType());
            if (theListeners == null) { return; }
            listeners = new HashSet<IMatlabObjectListener>(theListeners);
        }
        for (final IMatlabObjectListener curListener : listeners) {
            assert (curListener != null);
            try {
                curListener.handleEvent(event);
            } catch (RuntimeException e) {
                DebugUtils.outputException(e);
            }
        }
    }

    /**
     * Creates a do nothing IMatlabObjectListener that just prints the event
     * info to {@code System.out}, for use as a mock listener, or if a client is
     * interested viewing the event info in a debug session.
     * 
     * @param prefix
     *            the message printed when the listener fires, or
     *            {@code null} for no output
     * @param showEventInfo
     *            {@code true} to also output the event info (event type,
     *            source and event data class names)
     * @return a MatlabObjectListener
     */
    public static IMatlabObjectListener createNullMatlabObjectListener(final String prefix,
                                                                       final boolean showEventInfo) {

        return new IMatlabObjectListener() {
            private volatile boolean hasFired;

            public final boolean hasFired() { return hasFired; }

            public void handleEvent(MatlabObjectEvent eventObj) {
                hasFired = true;
                if (prefix == null) { return; }
                assert (eventObj != null);
                final StrBuilder sb = new StrBuilder();
                sb.setNullText("null");
                sb.append(prefix);
                if (showEventInfo) {
                    // The casts assume the event's source and data are UDDObjects. A different
                    // type throws ClassCastException, and null data throws NullPointerException
                    // once showEventInfo is set.
                    final UDDObject source = (UDDObject) eventObj.getSource();
                    final UDDObject data = (UDDObject) eventObj.getEventData();
                    sb.append(": ").append(" [Event Type=").append(
                            eventObj.getType().getSpecification()).append(",");
                    sb.append("Source=").append(source.getClassName()).append(
                            ",");
                    sb.append("Event Data=").append(data.getClassName()).append(
                            ",");
                    sb.append("]");
                }
                System.out.println(sb.toString());
            }
        };
    }

    /**
     * Answers whether the specified event type is supported by this object.
     * The PropertyAdded event is supported only if the object subclasses
     * 'dynamicprops'; all other non-null event types are supported.
     * 
     * @param anEventType
     *            An {@link MatlabObjectEvent.EventType} constant. A
     *            {@code null} value is not supported.
     * @return A Pair whose first value tells whether the event type is
     *         supported and whose second value is a message explaining why
     *         not, or {@code null}.
     */
    private Pair<Boolean, String> isEventTypeSupported(final MatlabObjectEvent.EventType anEventType) {
        if (anEventType == null) { return new Pair<Boolean, String>(false, "Null event types are not supported."); }

        // supports PropertyAdded event?
        if (anEventType == MatlabObjectEvent.EventType.PropertyAdded) {

            // Runs a MATLAB isa query. A failed query is treated the same as "not a dynamicprops
            // subclass".
            final Result result = MLCommands.isa(this, "dynamicprops");
            if (!result.isOk() || !(Boolean) result.get()) {
                final String msg = "Event " + anEventType
                                   + " is not supported because the object doesn't subclass dynamicprops";
                return new Pair<Boolean, String>(false, msg);
            }

            return new Pair<Boolean, String>(true, null);
        }

        // Every non-null type other than PropertyAdded is supported without querying MATLAB.
        return new Pair<Boolean, String>(true, null);
    }

    /**
     * Get the matlab type for this UDD object. This value is obtained from a
     * static field in the class.
     * 
     * @return a string naming the type, or {@code null} if the field can't
     *         be read.
     */
    public String getClassName() {

        String className = null;

        Class clazz = getClass();

        // get the public static field that contains the string name of the
        // class type in matlab
        try {
            // Each subclass is expected to declare a public static String field sUDDClassName.
            // getField also finds a public field inherited from a superclass. For a static field,
            // the instance passed to get is ignored.
            Field field = clazz.getField("sUDDClassName");
            className = (String) field.get(this);

        } catch (NoSuchFieldException e) {
            // Lookup failures are printed and null is returned, so toString() may return null.
            System.err.println(e);
        } catch (SecurityException e) {
            System.err.println(e);
        } catch (IllegalAccessException e) {
            System.err.println(e);
        }

        return className;
    }

    public final Object getPropertyValue(String propName) {
        // Get the hashtable that maps property name to java property descriptor
        Class clazz = getClass();
        // Property names are resolved through the class's map to native property handles. An
        // unknown name, or a class with no map, yields null without contacting MATLAB.
        Hashtable<String, Long> propMap = UDDBeanClass.getPropertyMap(clazz);
        Object val = null;
        if (propMap != null) {

            // should be one to one
            Long longValue = propMap.get(propName);

            if (longValue != null) {

                long udInterfacePropertyPointer = longValue.longValue();

                val = get_from_Matlab(udInterfacePropertyPointer);
            }
        }
        return val;
    }

    public final void setPropertyValue(String propName, Object value) {
        // Get the hashtable that maps property name to java property
        // descriptor
        Hashtable<String, Long> propMap = UDDBeanClass.getPropertyMap(getClass());
        // An unknown name, or a class with no map, makes the set a silent no-op.
        if (propMap != null) {

            // should be one to one
            Long longValue = propMap.get(propName);

            if (longValue != null) {

                long udInterfacePropertyPointer = longValue.longValue();

                set_in_Matlab(udInterfacePropertyPointer, value);
            }
        }
    }

    public final TreeObject up() {
        return get_related_object(RELATION_UP);
    }

    public final TreeObject left() {
        return get_related_object(RELATION_LEFT);
    }

    public final TreeObject right() {
        return get_related_object(RELATION_RIGHT);
    }

    public final TreeObject firstDown() {
        return get_related_object(RELATION_FIRST_DOWN);
    }

    public final TreeObject lastDown() {
        return get_related_object(RELATION_LAST_DOWN);
    }

    /**
     * The four add methods accept and ignore their argument; they never change the tree.
     */
    public final void addBelow(TreeObject newFirstDown) {
    }

    public final void addFirstBelow(TreeObject newFirstDown) {
    }

    public final void addRight(TreeObject newFirstDown) {
    }

    public final void addLeft(TreeObject newFirstDown) {
    }

    /*
     * methods that call directly to the MATLAB UDD interface
     */
    private static native Object[] directGetPropertyFromMatlab(long objectPtr,
                                                               long propPointer);

    /**
     * A Runnable queued to the MATLAB thread. It stores the native result or the exception, sets
     * executed, and then wakes the waiting caller under its own monitor.
     */
    private static class RunMatlabGet implements Runnable {
        private long fObjectPtr;
        private long fPropPtr;
        public Object[] result;
        public boolean executed = false;
        public Exception error;

        public RunMatlabGet(long objectPtr, long propPtr) {
            fObjectPtr = objectPtr;
            fPropPtr = propPtr;
        }

        public final void run() {
            try {
                result = directGetPropertyFromMatlab(fObjectPtr, fPropPtr);
            } catch (Exception e) {
                error = e;
            }
            // executed is set before notifyAll, so a woken waiter sees it true and leaves its
            // loop.
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunMatlabGet.run()

    } // eof RunMatlabGet

    /**
     * Returns null when the value is absent, the native call throws, or the wait is interrupted.
     * Throws RuntimeException when MATLAB reports an error message.
     */
    private final Object get_from_Matlab(long property_pointer) {
        Object[] result = null;
        // Off the MATLAB thread, the native get is queued with Matlab.whenMatlabReady and this
        // thread blocks until it has run. On the MATLAB thread it is called directly, because
        // queuing it there and then waiting would wait on the very thread that has to run it.
        if (NativeMatlab.nativeIsMatlabThread() == false) {
            checkThreadSafety();
            final RunMatlabGet runner = new RunMatlabGet(fUDInterfacePointer,
                    property_pointer);
            Matlab.whenMatlabReady(runner);
            synchronized (runner) {
                // The loop re-checks executed under the runner's lock. This guards against
                // spurious wakeups and against the runnable finishing before wait() begins; in
                // that case the flag is already true and the wait is skipped.
                while (!runner.executed) {
                    try {
                        runner.wait();
                    } catch (Exception e) {
                        // An interrupt while waiting abandons the call and returns null, even
                        // though the queued get may still run later.
                        return null;
                    }
                }
                if (runner.error == null)
                    result = runner.result;
            }
        } // eof if(NativeMatlab.nativeIsMatlabThread() == false)
        else {
            try {
                result = directGetPropertyFromMatlab(fUDInterfacePointer,
                        property_pointer);
            } catch (Exception e) {
            }
        }
        // The native calls return a two-element array: slot 0 is the value and slot 1 is an error
        // message or null. A MATLAB-side error becomes a RuntimeException here. A Java exception
        // from the native call leaves result null, so the caller gets null and not an exception.
        if (result != null) {
            if (result[1] != null)
                throw new RuntimeException((String) result[1]);
            else
                return result[0];
        }
        return null;
    } // eof get_from_Matlab()

    private static native Object[] directSetPropertyInMatlab(long objectPtr,
                                                             long propPointer,
                                                             Object value);

    private static class RunMatlabSet implements Runnable {
        private long fObjectPtr;
        private long fPropPtr;
        private Object fValue;
        public Exception error;
        public Object[] result;
        public boolean executed = false;

        public RunMatlabSet(long objectPtr, long propPtr, Object value) {
            fObjectPtr = objectPtr;
            fPropPtr = propPtr;
            fValue = value;
        }

        public final void run() {
            try {
                result = directSetPropertyInMatlab(fObjectPtr, fPropPtr,
                        fValue);
            } catch (Exception e) {
                error = e;
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunMatlabSet.run()

    } // eof RunMatlabSet

    private final void set_in_Matlab(long property_pointer, Object value) {
        Object[] result = null;
        if (NativeMatlab.nativeIsMatlabThread() == false) {
            checkThreadSafety();
            final RunMatlabSet runner = new RunMatlabSet(fUDInterfacePointer,
                    property_pointer, value);
            Matlab.whenMatlabReady(runner);
            synchronized (runner) {
                while (!runner.executed) {
                    try {
                        runner.wait();
                    } catch (Exception e) {
                        return;
                    }
                }
                if (runner.error == null)
                    result = runner.result;
            }
        } // eof if(NativeMatlab.nativeIsMatlabThread() == false)
        else {
            try {
                result = directSetPropertyInMatlab(fUDInterfacePointer,
                        property_pointer, value);
            } catch (Exception e) {
            }
        }
        if (result != null) {
            if (result[1] != null)
                throw new RuntimeException((String) result[1]);
        }
    } // eof set_in_Matlab()

    private static native Object[] directSendEvent(long objectPtr,
                                                   String eventName,
                                                   long event_data_pointer);

    private static class RunMatlabSend implements Runnable {
        private long fObjectPtr;
        private long fEventData;
        private String fEventName;
        public Exception error;
        public Object[] result;
        public boolean executed = false;

        public RunMatlabSend(long objectPtr, String eventName,
                             long event_data_pointer) {
            fObjectPtr = objectPtr;
            fEventData = event_data_pointer;
            fEventName = eventName;
        }

        public final void run() {
            try {
                result = directSendEvent(fObjectPtr, fEventName, fEventData);
            } catch (Exception e) {
                error = e;
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunMatlabSend.run()

    } // eof RunMatlabSend

    /**
     * Protected: subclasses send named UDD events through this. It follows the same thread
     * hand-off and error contract as set_in_Matlab.
     */
    protected final void sendEvent(String eventName, UDDObject eventdata) {
        Object[] result = null;
        if (NativeMatlab.nativeIsMatlabThread() == false) {
            checkThreadSafety();
            final RunMatlabSend runner = new RunMatlabSend(
                    fUDInterfacePointer, eventName, (eventdata == null) ? 0L
                            : eventdata.fUDInterfacePointer);
            Matlab.whenMatlabReady(runner);
            synchronized (runner) {
                while (!runner.executed) {
                    try {
                        runner.wait();
                    } catch (Exception e) {
                        return;
                    }
                }
                if (runner.error == null)
                    result = runner.result;
            }
        } // eof if(NativeMatlab.nativeIsMatlabThread() == false)
        else {
            try {
                result = directSendEvent(fUDInterfacePointer, eventName,
                        (eventdata == null) ? 0L : eventdata.fUDInterfacePointer);
            } catch (Exception e) {
            }
        }
        if (result != null) {
            if (result[1] != null)
                throw new RuntimeException((String) result[1]);
        }
    } // eof sendEvent()

    private static native Object[] directInvokeInMatlab(long objectPtr,
                                                        long method_pointer,
                                                        long signature_pointer,
                                                        Object[] args);

    private static class RunMatlabInvoke implements Runnable {
        private long fObjectPtr;
        private long fMethodPtr;
        private long fSigPtr;
        private Object[] fArgs;
        private Exception error;
        public boolean executed = false;
        public Object[] result = null;

        public RunMatlabInvoke(long objectPtr, long method_ptr, long sig_ptr,
                               Object[] args) {
            fObjectPtr = objectPtr;
            fMethodPtr = method_ptr;
            fSigPtr = sig_ptr;
            fArgs = args;
        }

        public final void run() {
            try {
                result = directInvokeInMatlab(fObjectPtr, fMethodPtr, fSigPtr,
                        fArgs);
            } catch (Exception e) {
                error = e;
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunMatlabInvoke.run()

    } // eof RunMatlabInvoke

    /**
     * Returns slot 0 of the native result. An interrupted wait returns null, because result is
     * still unset at that point.
     */
    protected final Object invokeMethod(long method_pointer,
                                        long signature_pointer, Object[] args) {
        Object[] result = null;
        if (NativeMatlab.nativeIsMatlabThread() == false) {
            checkThreadSafety();
            final RunMatlabInvoke runner = new RunMatlabInvoke(
                    fUDInterfacePointer, method_pointer, signature_pointer,
                    args);
            Matlab.whenMatlabReady(runner);
            synchronized (runner) {
                while (!runner.executed) {
                    try {
                        runner.wait();
                    } catch (Exception e) {
                        return result;
                    }
                }
                if (runner.error == null)
                    result = runner.result;
            }
        } // eof if(NativeMatlab.nativeIsMatlabThread() == false)
        else
            try {
                result = directInvokeInMatlab(fUDInterfacePointer,
                        method_pointer, signature_pointer, args);
            } catch (Exception e) {
            }
        if (result != null) {
            if (result[1] != null)
                throw new RuntimeException((String) result[1]);
            else
                return result[0];
        }
        return null;
    } // eof invokeMethod()

    private static native Object[] directGetRelatedObjectFromMatlab(long objectPtr,
                                                                    int relation);

    private static class RunMatlabGetRelatedObject implements Runnable {
        private long fObjectPtr;
        private int fRelation;
        private Exception error;
        public Object[] result;
        public boolean executed = false;

        public RunMatlabGetRelatedObject(long objectPtr, int relation) {
            fObjectPtr = objectPtr;
            fRelation = relation;
        }

        public final synchronized void run() {
            try {
                result = directGetRelatedObjectFromMatlab(fObjectPtr,
                        fRelation);
            } catch (Exception e) {
                error = e;
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunMatlabGetRelatedObject.run()

    } // eof RunMatlabGetRelatedObject

    /**
     * Maps each RELATION_* constant to a native navigation call. Returns null when there is no
     * such relative or when the call fails without a MATLAB error message.
     */
    private final UDDObject get_related_object(final int relation) {
        Object[] result = null;
        if (NativeMatlab.nativeIsMatlabThread() == false) {
            checkThreadSafety();
            final RunMatlabGetRelatedObject run_in_matlab = new RunMatlabGetRelatedObject(
                    fUDInterfacePointer, relation);

            Matlab.whenMatlabReady(run_in_matlab);

            synchronized (run_in_matlab) {
                while (!run_in_matlab.executed) {
                    try {
                        run_in_matlab.wait();
                    } catch (Exception e) {
                        return null;
                    }
                }

                if (run_in_matlab.error == null)
                    result = run_in_matlab.result;
            }
        } // if(NativeMatlab.nativeIsMatlabThread() == false)
        else {
            try {
                result = directGetRelatedObjectFromMatlab(fUDInterfacePointer,
                        relation);
            } catch (Exception e) {

            }
        }

        if (result != null) {
            if (result[1] != null)
                throw new RuntimeException((String) result[1]);
            else
                return (UDDObject) result[0];
        }

        return null;
    } // eof get_related_object()

    public String toString() {
        return getClassName();
    }

    private static native String directGetDisplayNameFromMatlab(long objectPtr);

    private static class RunMatlabGetDisplayName implements Runnable {
        private long fObjectPtr;
        private Exception error;
        public String result;
        public boolean executed = false;

        public RunMatlabGetDisplayName(long objectPtr) {
            fObjectPtr = objectPtr;
        }

        public final synchronized void run() {
            try {
                result = directGetDisplayNameFromMatlab(fObjectPtr);
            } catch (Exception e) {
                error = e;
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunMatlabGetDisplayName.run()

    } // eof RunMatlabGetDisplayName

    private final String get_display_name() {
        Object result = null;
        if (NativeMatlab.nativeIsMatlabThread() == false) {
            checkThreadSafety();
            final RunMatlabGetDisplayName runner = new RunMatlabGetDisplayName(
                    fUDInterfacePointer);
            Matlab.whenMatlabReady(runner);
            synchronized (runner) {
                while (!runner.executed) {
                    try {
                        runner.wait();
                    } catch (Exception e) {
                        // An interrupted wait returns null, and the display name may be null for
                        // the same failure cases as the other calls.
                        return null;
                    }
                }
                if (runner.error == null)
                    result = runner.result;

                // Returns from inside the synchronized block so the direct call below is reached
                // only on the MATLAB thread.
                return (String) result;
            }
        }
        try {
            result = directGetDisplayNameFromMatlab(fUDInterfacePointer);
        } catch (Exception e) {
        }
        return (String) result;
    } // eof get_display_name()

    private static native void directGetInterfaceReference(long objectPtr);

    private static class RunMatlabAcquireReference implements Runnable {
        private long theObj;
        public boolean executed = false;

        public RunMatlabAcquireReference(long objectPtr) {
            theObj = objectPtr;
        }

        public final synchronized void run() {
            try {
                directGetInterfaceReference(theObj);
            } catch (Exception e) {
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunMatlabAcquireReference.run()

    } // eof RunMatlabAcquireReference

    /**
     * Synchronized on this object, so acquire, release and dispose cannot interleave on one
     * instance. The monitor is held during the whole cross-thread wait.
     */
    public synchronized void acquireReference() {
        if (NativeMatlab.nativeIsMatlabThread() == true) {
            try {
                directGetInterfaceReference(fUDInterfacePointer);
            } catch (Exception e) {
            }
        } else {
            checkThreadSafety();
            final RunMatlabAcquireReference run_in_matlab = new RunMatlabAcquireReference(
                    fUDInterfacePointer);
            Matlab.whenMatlabReady(run_in_matlab);

            synchronized (run_in_matlab) {
                // Interrupts are swallowed and waiting continues; the count below must match an
                // acquire that actually ran.
                while (!run_in_matlab.executed) {
                    try {
                        run_in_matlab.wait();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // The count rises even if the native acquire threw. dispose() later issues one release per
        // counted acquire.
        ++fRefCount;
    } // eof acquireReference()

    private static native void directReleaseInterfaceReference(long objectPtr);

    private static class RunMatlabReleaseReference implements Runnable {
        private long theObj;

        public boolean executed = false;

        public RunMatlabReleaseReference(long objectPtr) {
            theObj = objectPtr;
        }

        public final synchronized void run() {
            try {
                directReleaseInterfaceReference(theObj);
            } catch (Exception e) {
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunMatlabReleaseReference.run()

    } // eof RunMatlabReleaseReference

    public synchronized void releaseReference() {
        if (NativeMatlab.nativeIsMatlabThread() == true) {
            try {
                directReleaseInterfaceReference(fUDInterfacePointer);
            } catch (Exception e) {
            }
        } else {
            checkThreadSafety();
            final RunMatlabReleaseReference run_in_matlab = new RunMatlabReleaseReference(
                    fUDInterfacePointer);
            Matlab.whenMatlabReady(run_in_matlab);

            synchronized (run_in_matlab) {
                while (!run_in_matlab.executed) {
                    try {
                        run_in_matlab.wait();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Mirrors acquireReference; the count falls even if the native release threw.
        --fRefCount;
    } // eof releaseReference()

    private static native Object[] directNewInstance(String type, Object[] args);

    static class RunMatlabGetNewInstance implements Runnable {
        private String name;
        private Object[] args;
        public Object[] result;
        public Exception error;
        public boolean executed = false;

        public RunMatlabGetNewInstance(String name_, Object[] args_) {
            name = name_;
            args = args_;
        }

        public final synchronized void run() {
            try {
                result = directNewInstance(name, args);
            } catch (Exception e) {
                error = e;
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        }

    } // eof RunMatlabGetNewInstance

    /**
     * Static factory. Native exceptions yield null, an interrupted wait yields null, and a MATLAB
     * error message throws.
     */
    public static UDDObject getNewInstance(String type, Object[] args) {
        Object[] result = null;
        if (NativeMatlab.nativeIsMatlabThread() == false) {
            checkThreadSafety();
            final RunMatlabGetNewInstance run_in_matlab = new RunMatlabGetNewInstance(
                    type, args);
            Matlab.whenMatlabReady(run_in_matlab);
            synchronized (run_in_matlab) {
                while (!run_in_matlab.executed) {
                    try {
                        run_in_matlab.wait();
                    } catch (Exception e) {
                        return null;
                    }
                }

                if (run_in_matlab.error == null)
                    result = run_in_matlab.result;

            }
        } // eof if(NativeMatlab.nativeIsMatlabThread() == false)
        else {
            try {
                result = directNewInstance(type, args);
            } catch (Exception e) {
            }
        }

        if (result != null) {
            if (result[1] != null)
                throw new RuntimeException((String) result[1]);
            else {
                // A newly created instance starts with one counted reference, so dispose()
                // releases the reference taken at creation.
                ++((UDDObject) result[0]).fRefCount;
                return (UDDObject) result[0];
            }
        }

        return null;
    } // eof getNewInstance()

    private static native Object[] directFindProperty(long objectPtr, String name);

    static class RunMatlabFindProperty implements Runnable {
        private long fObj;
        private String fName;
        public Exception error;
        public Object[] result;
        public boolean executed = false;

        public RunMatlabFindProperty(long objectPtr, String name) {
            fObj = objectPtr;
            fName = name;
        }

        public final synchronized void run() {
            try {
                result = directFindProperty(fObj, fName);
            } catch (Exception e) {
                error = e;
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunMatlabFindProperty.run

    } // eof RunMatlabFindProperty

    /**
     * Returns the UDD object describing the named property, or null if none is found or the call
     * fails.
     */
    public UDDObject findProperty(String propertyName) {

        Object[] result = null;
        if (NativeMatlab.nativeIsMatlabThread() == false) {
            checkThreadSafety();
            final RunMatlabFindProperty run_in_matlab = new RunMatlabFindProperty(
                    fUDInterfacePointer, propertyName);
            Matlab.whenMatlabReady(run_in_matlab);
            synchronized (run_in_matlab) {
                while (!run_in_matlab.executed) {
                    try {
                        run_in_matlab.wait();
                    } catch (Exception e) {
                        return null;
                    }
                }
                if (run_in_matlab.error == null)
                    result = run_in_matlab.result;
            }
        } else {
            try {
                result = directFindProperty(fUDInterfacePointer, propertyName);
            } catch (Exception e) {
            }
        }

        if (result != null) {
            if (result[1] != null)
                throw new RuntimeException((String) result[1]);
            else
                return (UDDObject) result[0];
        }
        return null;
    } // eof findProperty()

    private static native void directDisposeOfObject(long theObj);

    private static class RunDispose implements Runnable {
        private long fObjectPtr;
        private int fRefCount;

        public RunDispose(long objectPtr, int refs) {
            fObjectPtr = objectPtr;
            fRefCount = refs;
        }

        public final void run() {
            try {
                directDisposeOfObject(fObjectPtr);
                // The object is disposed first and then each counted reference is released, one
                // native release per earlier acquire.
                while (fRefCount > 0) {
                    --fRefCount;
                    directReleaseInterfaceReference(fObjectPtr);
                }
            } catch (Exception e) {
            }
            synchronized (this) {
                this.notifyAll();
            }
        }
    } // eof RunDispose

    /**
     * On the MATLAB thread the object is disposed and every counted reference is released at once.
     * From any other thread the work is queued and this method returns without waiting, so the
     * disposal has not happened yet when it returns.
     */
    public synchronized void dispose() {

        if (NativeMatlab.nativeIsMatlabThread() == true) {
            try {
                // The handle is copied before the native dispose, and the releases below use that
                // saved value.
                long ptr = fUDInterfacePointer;
                directDisposeOfObject(fUDInterfacePointer);

                while (fRefCount > 0) {
                    --fRefCount;
                    directReleaseInterfaceReference(ptr);
                }
            } catch (Exception e) {
            }
        } else {
            // The reference count is captured now. The queued RunDispose releases exactly that
            // many references, whatever happens to fRefCount afterwards.
            final RunDispose runner = new RunDispose(fUDInterfacePointer,
                    fRefCount);
            Matlab.whenMatlabReady(runner);
        }
    } // eof UDDObject.dispose()

    /*
     * protected convenience methods
     */
    protected final void set_value(long property_pointer, boolean value) {
        // Primitive arguments are boxed by autoboxing before reaching set_in_Matlab.
        set_in_Matlab(property_pointer, value);
    }

    protected final void set_value(long property_pointer, byte value) {
        set_in_Matlab(property_pointer, value);
    }

    protected final void set_value(long property_pointer, char value) {
        set_in_Matlab(property_pointer, value);
    }

    protected final void set_value(long property_pointer, short value) {
        set_in_Matlab(property_pointer, value);
    }

    protected final void set_value(long property_pointer, int value) {
        set_in_Matlab(property_pointer, value);
    }

    protected final void set_value(long property_pointer, long value) {
        set_in_Matlab(property_pointer, value);
    }

    protected final void set_value(long property_pointer, double value) {
        set_in_Matlab(property_pointer, value);
    }

    protected final void set_value(long property_pointer, float value) {
        set_in_Matlab(property_pointer, value);
    }

    protected final void set_value(long property_pointer, Object value) {
        set_in_Matlab(property_pointer, value);
    }

    /**
     * Each typed getter maps a null result to false or 0. The cast throws ClassCastException if
     * MATLAB returns a different boxed type.
     */
    protected final boolean get_boolean_value(long property_pointer) {
        Boolean value = (Boolean) get_from_Matlab(property_pointer);
        return (value == null) ? false : value.booleanValue();
    }

    protected final byte get_byte_value(long property_pointer) {
        Byte value = (Byte) get_from_Matlab(property_pointer);
        return (value == null) ? 0 : value.byteValue();
    }

    protected final char get_char_value(long property_pointer) {
        Character value = (Character) get_from_Matlab(property_pointer);
        return (value == null) ? (char) 0 : value.charValue();
    }

    protected final short get_short_value(long property_pointer) {
        Short value = (Short) get_from_Matlab(property_pointer);
        return (value == null) ? 0 : value.shortValue();
    }

    protected final int get_int_value(long property_pointer) {
        Integer value = (Integer) get_from_Matlab(property_pointer);
        return (value == null) ? 0 : value.intValue();
    }

    protected final long get_long_value(long property_pointer) {
        Long value = (Long) get_from_Matlab(property_pointer);
        return (value == null) ? 0 : value.longValue();
    }

    protected final double get_double_value(long property_pointer) {
        Double value = (Double) get_from_Matlab(property_pointer);
        return (value == null) ? 0 : value.doubleValue();
    }

    protected final float get_float_value(long property_pointer) {
        Float value = (Float) get_from_Matlab(property_pointer);
        return (value == null) ? 0 : value.floatValue();
    }

    protected final Object get_Object_value(long property_pointer) {
        return get_from_Matlab(property_pointer);
    }

    // BrowseableObject interface implementation

    /**
     * Returns the object that will be displayed for this node in the TreeTable.
     * 
     * @return an Object whose toString() representation will be presented as
     *         the user-visible name for the object.
     */
    public final Object browseableDisplayObject() {
        // The node label is fetched from MATLAB on every call. It is not cached.
        return get_display_name();
    }

    /**
     * Returns the user data associated with this node in the tree, which is
     * this object itself.
     * 
     * @return an Object representing the associated tree node.
     */
    public final Object browseableDataObject() {
        return this;
    }

    /**
     * Returns a reference to the parent node of this node or
     * {@code null} if this is a root node.
     * 
     * @return a Browsable representing this node's parent or
     *         {@code null} if no parent exists.
     */
    public final Browseable browseableParent() {
        return get_related_object(RELATION_UP);
    }

    /**
     * Determines whether this node has children.
     * 
     * @return true iff this node has children.
     */
    public final boolean browseableHasChildren() {
        // Asks MATLAB for a first child instead of using the cached count, so it can differ from
        // browseableChildCount() until the cache is refreshed.
        return get_related_object(RELATION_FIRST_DOWN) != null;
    }

    /**
     * Determines whether children can be added to this node.
     * 
     * @return true iff children can be added to this node.
     */
    public final boolean browseableCanHaveChildren() {
        // Every node reports that it can have children, matching isLeaf() returning false.
        return true;
    }
    
    /**
     * Returns the number of [browseable] children attached to this node.
     * 
     * @return the number of children attached to this node.
     */
    public final int browseableChildCount() {
        // Returns the value cached by the constructor or the last updateChildCount. The count is
        // not queried from MATLAB here.
        return fNumChildren;
    }

    /**
     * Returns the nth child attached to this node.
     * 
     * @param index specifies which child to return.
     * @return the nth browseable child attached to this node.
     */
    @Override
    public final Browseable browseableChild(int index) {
        // If this is the first call
        if (fLastReturnedChild == null) {
            // Start from the first child.
            fLastReturnedChild = get_related_object(RELATION_FIRST_DOWN);
            fLastReturnedChildIndex = 0;
        }
        // Determine direction to go.  Do nothing if we've already reached index
        int relation = RELATION_RIGHT;
        int dir = 1;
        // Only a target below the cursor walks left. An equal index skips the loop and returns the
        // cached child.
        if (fLastReturnedChildIndex > index) {
            relation = RELATION_LEFT;
            dir = -1;
        } 
        // Iterate to the desired index
        for (int idx = fLastReturnedChildIndex; idx != index; idx += dir) {
            // Each step is one synchronous MATLAB call, so a long jump costs one call per position
            // crossed.
            fLastReturnedChild = 
                fLastReturnedChild.get_related_object(relation);
            fLastReturnedChildIndex += dir;
        }
        return fLastReturnedChild;
    }

    /**
     * Returns an array of the children attached to this node.
     * 
     * @return array of browsable nodes.
     */
    public final Browseable[] browseableChildren() {
        // Uses the cached child count, which may be stale if the tree changed and the cache was
        // not refreshed.
        return browseableNChildren(0, this.fNumChildren);
    }
    
    /**
     * Returns up to n children.
     * 
     * @param offset the child offset at which to begin returning children.
     * @param N number of children to return
     * @return a Browsable[] of up to n children, or <code>null</code>
     *         if no children exist.
     */
    public final Browseable[] browseableNChildren(final int offset, final int N) {
        UDDObject[] childArray = null;
        // Clamps the request to the cached child count. For example, with 10 children, offset 8
        // and N 5 gives 10 - 8 = 2. An offset at or beyond the count gives zero or less, and the
        // method returns null.
        int numChildren = (N + offset > fNumChildren) ? (fNumChildren - offset) : N;
            
        
        if (numChildren > 0) {
            childArray = new UDDObject[numChildren];

            // Only the first child is located through the cursor. The rest are reached by stepping
            // RIGHT from the previous entry.
            childArray[0] = (UDDObject)browseableChild(offset);

            // Iterate to the right until we've exhausted our quota or all our siblings
            for (int index = 1; index < numChildren; index++) {
                childArray[index] = childArray[index-1].get_related_object(RELATION_RIGHT);
            }
        }
        return childArray;
    }
    
    /**
     * Returns this Node's next sibling.
     * @return the next sibling of this node, or <code>null</code> if it has none.
     */
    public final Browseable browseableNextSibling() {
        return get_related_object(RELATION_RIGHT);
    }

    /**
     * Utility method for browseableNextNSiblings() and browsePrevNSiblings.
     * 
     * @param N number of siblings desired
     * @param relation UDD relation indicating which direction to move around sibling list
     * @return Browsable[] array of up to N Browsable sibling objects
     */
    private final Browseable[] getNSiblings(int N, int relation) {
        // The array is sized for N up front and trimmed below if fewer siblings exist. N of 0
        // returns null, and a negative N throws NegativeArraySizeException.
        UDDObject[] siblings = new UDDObject[N];

        UDDObject node = this;
        int index = 0;

        while (index < N) {
            // Stops at the first null relative. This is the end of the sibling list, or a failed
            // call.
            node = node.get_related_object(relation);
            if (node == null) {
                break;
            }
            siblings[index++] = node;
        }

        // An empty result is reported as null, not as a zero-length array.
        if (index > 0) {
            // Shrink array to actual index
            if (index < N) {
                UDDObject[] shrunkenArray = new UDDObject[index];
                System.arraycopy(siblings, 0, shrunkenArray, 0, index);
                siblings = shrunkenArray;
            }
        } else {
            siblings = null;
        }

        return siblings;
    } 

    /**
     * Gets N siblings following this node in the children list
     * of this node's parent.
     * 
     * @param N the number of sibling nodes to return
     * @return Browseable[] array of up to N siblings, or <code>null</code>
     *         if none exist.
     */
    public final Browseable[] browseableNextNSiblings(int N) {
        return getNSiblings(N, RELATION_RIGHT);
    }
  
    /**
     * Returns this Node's previous sibling.
     * @return the previous sibling of this node, or <code>null</code> if it has none.
     */
    public final Browseable browseablePrevSibling() {
        return get_related_object(RELATION_LEFT);
    }
    
    /**
     * Gets N siblings preceding this node in the children list
     * of this node's parent.
     * 
     * @param N the number of sibling nodes to return.
     * @return Browseable[] array of up to N siblings, or <code>null</code>
     *         if none exist.
     */
    public final Browseable[] browseablePrevNSiblings(int N){
        return getNSiblings(N, RELATION_LEFT);
    }  

    
    public final int browseableChildFetchCount() {
        // Fixed batch size reported to the browser for fetching children.
        return 10;
    }
    
    public final void addBrowseableListener(BrowseableListener listener) {
    }

    public final void removeBrowseableListener(BrowseableListener listener) {
    }
    
    /*
     * TreeObject methods
     */
    public boolean isLeaf() {
        // No node is treated as a leaf, so emptiness shows only through the child count.
        return false;
    }

    private static native int directGetIndexOfChild(long parentPointer, long childPointer);

    private static class RunGetIndexOfChild implements Runnable {

        private long fParentPtr;
        private long fChildPtr;
        public Exception error;
        /**
         * -1 is kept when the native call throws, so getIndexOfChild reports failure as -1.
         */
        public int result = -1;
        public boolean executed = false;

        public RunGetIndexOfChild(long parentPointer, long childPointer) {
            fParentPtr = parentPointer;
            fChildPtr  = childPointer;
        }

        public final void run() {
            try {
                result = directGetIndexOfChild(fParentPtr, fChildPtr);
            } catch (Exception e) {
                error = e;
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunGetIndexOfChild.run()

    } // eof RunGetIndexOfChild()

    public int getIndexOfChild(final UDDObject child) {
        int result = -1;

        if (NativeMatlab.nativeIsMatlabThread() == false) {
            checkThreadSafety();
            final RunGetIndexOfChild runner = new RunGetIndexOfChild(fUDInterfacePointer,
                                                                 child.fUDInterfacePointer);
            Matlab.whenMatlabReady(runner);
            synchronized (runner) {
                while (!runner.executed) {
                    try {
                        runner.wait();
                    } catch (Exception e) {
                        return result;
                    }
                }
                if (runner.error == null) {
                    result = runner.result;
                }
            }
        } // eof if(NativeMatlab.nativeIsMatlabThread() == false)
        else {
            try {
                result = directGetIndexOfChild(fUDInterfacePointer, 
                                               child.fUDInterfacePointer);
            } catch (Exception e) {
            }
        }

        return result;
    } // eof getIndexOfChild()

    private static native Object directGetChildAt(long parentPtr, int idx);

    private static class RunGetChildAt implements Runnable {
        private long fParentPtr;
        private int fIdx;
        public Exception error;
        public Object result = null;
        public boolean executed = false;

        public RunGetChildAt(long parentPtr, int idx) {
            fParentPtr = parentPtr;
            fIdx  = idx;
        }

        public final void run() {
            try {
                result = directGetChildAt(fParentPtr, fIdx);
            } catch (Exception e) {
                error = e;
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunGetChildAt.run()

    } // eof RunGetChildAt()

    public UDDObject getChildAt(final int idx) {
        Object result = null;

        if (NativeMatlab.nativeIsMatlabThread() == false) {
            checkThreadSafety();
            final RunGetChildAt runner = new RunGetChildAt(fUDInterfacePointer,
                                                           idx);
            Matlab.whenMatlabReady(runner);
            synchronized (runner) {
                while (!runner.executed) {
                    try {
                        runner.wait();
                    } catch (Exception e) {
                        return null;
                    }
                }
                if (runner.error == null) {
                    result = runner.result;
                }
            }
        } // eof if(NativeMatlab.nativeIsMatlabThread() == false)
        else {
            try {
                result = directGetChildAt(fUDInterfacePointer, idx);
            } catch (Exception e) {
            }
        }

        // A null from MATLAB, including one caused by an exception or an interrupted wait, is
        // reported as an out-of-range index. Interruption returns null directly instead.
        if(result != null) {
            return (UDDObject)result;
        }

        throw new ArrayIndexOutOfBoundsException("node has no children");
    } // eof getChildAt()

    /**
     * A root, where the UP relation yields null, gets index 0. Otherwise the parent is asked, and
     * -1 is stored if that query fails.
     */
    public void updateIndex() {
        UDDObject parent = get_related_object(RELATION_UP);
        if (parent == null) {
            this.fIndex = 0;
        } else {
            this.fIndex = parent.getIndexOfChild(this);
        }
    } // updateIndex()

    public int getIndex() {
        return this.fIndex;
    }

    private static native int directGetNumChildren(long parentPtr);

    private static class RunGetNumChildren implements Runnable {

        private long fParentPtr;
        public int result = 0;
        public boolean executed = false;
        public Exception error;

        public RunGetNumChildren(long parentPtr) {
            fParentPtr = parentPtr;
        }

        public final void run() {
            try {
                result = directGetNumChildren(fParentPtr);
            } catch (Exception e) {
                error = e;
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunGetNumChildren.run()

    }

    /**
     * Interrupts are swallowed and waiting continues, so this call always waits for the queued
     * count. A failed query stores 0.
     */
    public void updateChildCount() {
        int count = 0;

        if (NativeMatlab.nativeIsMatlabThread() == true) {
            try {
                count = directGetNumChildren(fUDInterfacePointer);
            } catch (Exception e) {
            }
        } else {
            checkThreadSafety();
            final RunGetNumChildren run_in_matlab = new RunGetNumChildren(fUDInterfacePointer);
            Matlab.whenMatlabReady(run_in_matlab);

            synchronized (run_in_matlab) {
                while (!run_in_matlab.executed) {
                    try {
                        run_in_matlab.wait();
                    } catch (Exception e) {
                    }
                }

                if(run_in_matlab.error == null) {
                    count = run_in_matlab.result;
                }
            }
        }
        this.fNumChildren = count;
    } // updateChildCount()

    public int getChildCount() {
        return getChildCount(this);
    }

    /**
     * The count is brought up to date through updateCache before it is returned, so it reflects
     * MATLAB only when the dirty flag was set.
     */
    public int getChildCount(Object object) {
        UDDObject obj = (UDDObject)object;
        updateCache(obj);
        return obj.fNumChildren;
    }

    public void setDirtyFlag() {
        // The dirty flag is read and written under this object's monitor. updateCache holds the
        // same monitor while refreshing.
        synchronized(this) {
            this.fCacheIsDirty = true;
        }
    }

    public void clearDirtyFlag() {
        synchronized(this) {
            this.fCacheIsDirty = false;
        }
    }

    public boolean isDirty() {
        boolean isDirty = false;
        synchronized(this) {
            isDirty = this.fCacheIsDirty;
        }
        return isDirty;
    }

    /**
     * Refreshes the child count and each child's index only when the dirty flag is set. The
     * object's monitor is held throughout, and each child's monitor is held while its index is
     * recomputed.
     */
    public void updateCache(Object object) {
        if(object != null) {
            UDDObject obj = (UDDObject)object;

            synchronized(obj) {
                // isDirty re-enters the monitor that is already held; Java monitors are reentrant.
                if(obj.isDirty()) {
                    obj.updateChildCount();

                    // The loop bound is the count just refreshed, so getChildAt is asked only for
                    // indexes MATLAB reported. It still throws if a child is missing.
                    for(int index=0; index < obj.fNumChildren; index++) {
                        UDDObject child = obj.getChildAt(index);
                        synchronized(child) {
                            child.updateIndex();
                        }
                    }

                    // The flag is cleared only after the count and every child index have been
                    // refreshed.
                    obj.clearDirtyFlag();
                }
            }
        }
    } // updateCache()

    /**
     * The default of 2 makes EDT calls print a trace and continue.
     */
    private static int sThreadSafetyCheckLevel = 2;
    public static void setThreadSafetyCheckLevel(int level) {
        sThreadSafetyCheckLevel = level;
    }

    /**
     * Reports a synchronous call to MATLAB from the EDT: throws an Error at
     * check level 1, prints its stack trace at higher levels, and does
     * nothing at level 0 or below.
     */
    public static void checkThreadSafety() {
        // Level 0 or below disables the check. Level 1 throws the Error, and level 2 or above, the
        // default, only prints its stack trace. The check fires only on the Swing event dispatch
        // thread.
        if (sThreadSafetyCheckLevel > 0 && SwingUtilities.isEventDispatchThread()) {
            Error e = new Error("Unsafe synchronous call to MATLAB from the Event Dispatch Thread");
            if (sThreadSafetyCheckLevel > 1) {
                // At level 2 and above the Error is printed, not thrown, and the synchronous call
                // continues.
                e.printStackTrace();
            } else {
                throw e;
            }
        }
    }

    private static native Object[] directGetDynamicProperties(long objectPtr);
    private static native Object[] directGetDynamicPropertyValue(long objectPtr, String name);
    private static native Object[] directSetDynamicPropertyValue(long objectPtr, String name, Object value);
    private static native Object[] directIsObservable(long objectPtr, String name);


    /**
     * Each UDD description is converted to a bean PropertyDescriptor.
     */
    public final PropertyDescriptor[] getDynamicProperties() {
        Object[] result = null;
        UDDPropertyDescription[] descs = null;
        PropertyDescriptor[] props = null;

        if (NativeMatlab.nativeIsMatlabThread() == false) {
            checkThreadSafety();
            final RunMatlabGetDynamicProperties run_in_matlab = new RunMatlabGetDynamicProperties(fUDInterfacePointer);
            Matlab.whenMatlabReady(run_in_matlab);

            synchronized (run_in_matlab) {
                while (!run_in_matlab.executed) {
                    try {
                        run_in_matlab.wait();
                    } catch (Exception e) {
                        return null;
                    }
                }

                if (run_in_matlab.error == null)
                    result = run_in_matlab.result;
            }
        } else {
            try {
                result = directGetDynamicProperties(fUDInterfacePointer);
            } catch (Exception e) {
            }
        }

        if (result != null) {
            if (result[1] != null)
                throw new RuntimeException((String) result[1]);
            else {
                // Slot 0 is expected to be a UDDPropertyDescription array.
                descs = (UDDPropertyDescription[])result[0];
                props = new PropertyDescriptor[descs.length];

                for(int i = 0; i < descs.length; i++) {
                    try {
                        props[i] = UDDBeanInfoUtil.createDynamicPropertyDescriptor(descs[i]);
                    } catch (IntrospectionException e) {
                        // A description that fails introspection leaves a null entry, so the
                        // returned array may contain nulls.
                        e.printStackTrace();
                    }
                }
                return props;
            }
        }
        
        return null;
    } // eof getDynamicProperties()

    public final Object getDynamicPropertyValue(String name) {

        Object[] result = null;

        if (NativeMatlab.nativeIsMatlabThread() == false) {
            checkThreadSafety();
            final RunMatlabGetDynamicProperty run_in_matlab = new RunMatlabGetDynamicProperty(
                    fUDInterfacePointer, name);
            Matlab.whenMatlabReady(run_in_matlab);

            synchronized (run_in_matlab) {
                while (!run_in_matlab.executed) {
                    try {
                        run_in_matlab.wait();
                    } catch (Exception e) {
                        return null;
                    }
                }

                if (run_in_matlab.error == null)
                    result = run_in_matlab.result;
            }
        } else {
            try {
                result = directGetDynamicPropertyValue(fUDInterfacePointer, name);
            } catch (Exception e) {
            }
        }

        if (result != null) {
            if (result[1] != null)
                throw new RuntimeException((String) result[1]);
            else {
                return result[0];
            }
        }

        return null;
    }// eof getDynamicPropertyValue()

    public final void setDynamicPropertyValue(String name,Object value) {
        Object[] result = null;

        if (NativeMatlab.nativeIsMatlabThread() == false) {
            checkThreadSafety();
            final RunMatlabSetDynamicPropertyValue run_in_matlab = new RunMatlabSetDynamicPropertyValue(
                    fUDInterfacePointer, name, value);
            Matlab.whenMatlabReady(run_in_matlab);

            synchronized (run_in_matlab) {
                while (!run_in_matlab.executed) {
                    try {
                        run_in_matlab.wait();
                    } catch (Exception e) {
                        return;
                    }
                }

                if (run_in_matlab.error == null)
                    result = run_in_matlab.result;
            }
        } else {
            try {
                result = directSetDynamicPropertyValue(fUDInterfacePointer, name,
                        value);
            } catch (Exception e) {
            }
        }

        // Unlike the getters, a missing result is not an error here; only a MATLAB error message
        // throws.
        if (result != null && result[1] != null) {
            throw new RuntimeException((String) result[1]);
        }
    }// eof setDynamicPropertyValue

    /**
     * Unlike the other queries, interrupts are swallowed and waiting continues.
     */
    public final boolean isObservable(String name) {
        Object[] result = null;

        if (NativeMatlab.nativeIsMatlabThread() == true) {
            try {
                result = directIsObservable(fUDInterfacePointer, name);
            } catch (Exception e) {
            }
        } else {
            checkThreadSafety();
            final RunMatlabIsObservable run_in_matlab = new RunMatlabIsObservable(fUDInterfacePointer, name);
            Matlab.whenMatlabReady(run_in_matlab);

            synchronized (run_in_matlab) {
                while (!run_in_matlab.executed) {
                    try {
                        run_in_matlab.wait();
                    } catch (Exception e) {
                    }
                }

                if (run_in_matlab.error == null) {
                    result = run_in_matlab.result;
                }
            }
        }

        if (result != null) {
            if (result[1] != null) {
                throw new RuntimeException((String) result[1]);
            } else {
                // Slot 0 is expected to be a Boolean.
                return ((Boolean)result[0]).booleanValue();
            }
        }
        // With no result there is no safe default, so failure throws instead of returning false.
        throw new RuntimeException("error calling isObservable");
    } // eof isObservable()

    private static class RunMatlabGetDynamicProperties implements Runnable {
        private long fObjectPtr;
        public Object[] result;
        public boolean executed = false;
        public Exception error;

        public RunMatlabGetDynamicProperties(long objectPtr) {
            fObjectPtr = objectPtr;
        }

        public final void run() {
            try {
                result = directGetDynamicProperties(fObjectPtr);
            } catch (Exception e) {
                error = e;
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunMatlabGetDynamicProperties.run()

    } // eof RunMatlabGetDynamicProperties

    private static class RunMatlabGetDynamicProperty implements Runnable {
        private long fObjectPtr;
        private String fName;
        public Object[] result;
        public boolean executed = false;
        public Exception error;

        public RunMatlabGetDynamicProperty(long objectPtr, String name) {
            fObjectPtr = objectPtr;
            fName = name;
        }

        public final void run() {
            try {
                result = directGetDynamicPropertyValue(fObjectPtr, fName);
            } catch (Exception e) {
                error = e;
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunMatlabGetDynamicProperty.run()

    } // eof RunMatlabGetDynamicProperty

    private static class RunMatlabSetDynamicPropertyValue implements Runnable {
        private long fObjectPtr;
        private String fName;
        private Object fValue;
        public Object[] result;
        public Exception error;
        public boolean executed = false;

        public RunMatlabSetDynamicPropertyValue(long objectPtr, String name, Object value) {
            fObjectPtr = objectPtr;
            fName = name;
            fValue = value;
        }

        public final void run() {
            try {
                result = directSetDynamicPropertyValue(fObjectPtr, fName, fValue);
            } catch (Exception e) {
                error = e;
            }
            executed = true;
            synchronized (this) {
                this.notifyAll();
            }
        } // eof RunMatlabSetDynamicProperty.run()
        
    } // eof RunMatlabSetDynamicProperty


    // Runs on the MATLAB thread via Matlab.whenMatlabReady.
    private static class RunMatlabIsObservable implements Runnable {

        private long fObjectPtr;
        private String fName;
        public Object[] result;
        public boolean executed = false;
        public Exception error;

        public RunMatlabIsObservable(long objectPtr, String name) {
            fObjectPtr = objectPtr;
            fName = name;
        }

        public final void run() {
            try {
                result = directIsObservable(fObjectPtr, fName);
            } catch (Exception e) {
                error = e;
            }

            executed = true;

            synchronized (this) {
                this.notifyAll();
            }

        } // eof RunMatlabIsObservable.run()

    } // eof RunMatlabIsObservable

}
