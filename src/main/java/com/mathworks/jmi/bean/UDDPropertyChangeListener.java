/*
 * Turns the pre-set and post-set UDD events of one named property into java.beans
 * PropertyChangeEvent calls on the abstract propertyChange. The constructor checks its arguments,
 * then queues registration on MatlabEventQueue, where the property is looked up and two
 * UDDListeners are created. The pre-set listener saves the old value in the shared volatile
 * oldValue; the post-set listener reads the new value, reports both values, then clears oldValue.
 * dispose also goes through the queue to disable and release both listeners.
 */
package com.mathworks.jmi.bean;

import com.mathworks.jmi.mdt.MatlabCallable;
import com.mathworks.jmi.mdt.MatlabEventQueue;
import com.mathworks.util.DebugUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;

import org.apache.commons.lang.StringUtils;

abstract class UDDPropertyChangeListener implements PropertyChangeListener {
    private final UDDObject uddObject;
    private volatile UDDListener preSetListener;
    private volatile UDDListener postSetListener;
    /**
     * Filled by the pre-set listener and consumed by the post-set one; it is null between changes,
     * which is also the old value reported if no pre-set event came first.
     */
    private volatile Object oldValue;

    /**
     * Linear scan by exact name over the object's dynamic property descriptors; a null array gives
     * false.
     */
    private boolean isDynamicProperty(String propName) {
        PropertyDescriptor[] dynamicProperties = this.uddObject.getDynamicProperties();
        if(dynamicProperties != null) {
            for(int i = 0; i < dynamicProperties.length; ++i) {
                PropertyDescriptor descriptor = dynamicProperties[i];
                if(propName.equals(descriptor.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    protected UDDPropertyChangeListener(UDDObject uddObj, final String propName) {
        if(uddObj == null) {
            throw new IllegalArgumentException("Argument \"uddObj\" must not be null");
        } else {
            // Checked only when assertions are enabled; otherwise an invalid object reaches the
            // queued call, which then registers nothing.
            assert uddObj.isValid() : "UDD object is not valid.";

            // StringUtils.isBlank rejects null, empty and whitespace-only names alike.
            if(StringUtils.isBlank(propName)) {
                throw new IllegalArgumentException("Argument \"propName\" must not be empty.");
            } else {
                this.uddObject = uddObj;
                MatlabEventQueue.invoke(new MatlabCallable<Void>() {
                    public void callOnEdt(Void result, boolean failed) {
                    }

                    public Void call() throws Exception {
                        // The object is checked again when the queued call runs; if it is invalid
                        // by then, no listeners are created.
                        if(!UDDPropertyChangeListener.this.uddObject.isValid()) {
                            return null;
                        } else {
                            UDDObject property = UDDPropertyChangeListener.this.uddObject.findProperty(propName);
                            if(property == null) {
                                // The warning is issued only when assertions are enabled; either
                                // way no listeners exist and this instance never reports changes.
                                assert DebugUtils.warning("Property does not exist: " + propName);

                                return null;
                            } else {
                                // Decided once at registration; both listeners capture it to
                                // choose between getPropertyValue and getDynamicPropertyValue.
                                final boolean isDynamicProp = UDDPropertyChangeListener.this.isDynamicProperty(propName);
                                // Remember the value before the change so the post-set listener can report it
                                UDDPropertyChangeListener.this.preSetListener = new UDDListener(UDDPropertyChangeListener.this.uddObject, property, "PropertyPreSet", true) {
                                    // The value is read from the event's AffectedObject, not from
                                    // uddObject.
                                    public void execute(UDDObject source, UDDObject event) {
                                        assert UDDPropertyChangeListener.this.uddObject.isValid() && event != null && event.isValid();

                                        Object affected = event.getPropertyValue("AffectedObject");
                                        assert affected != null;

                                        assert affected instanceof UDDObject : affected.getClass().getName();

                                        if(!isDynamicProp) {
                                            UDDPropertyChangeListener.this.oldValue = ((UDDObject)affected).getPropertyValue(propName);
                                        } else {
                                            UDDPropertyChangeListener.this.oldValue = ((UDDObject)affected).getDynamicPropertyValue(propName);
                                        }

                                    }
                                };
                                assert UDDPropertyChangeListener.this.preSetListener.isValid();

                                UDDPropertyChangeListener.this.postSetListener = new UDDListener(UDDPropertyChangeListener.this.uddObject, property, "PropertyPostSet", true) {
                                    public void execute(UDDObject source, UDDObject event) {
                                        assert UDDPropertyChangeListener.this.uddObject.isValid() && event != null && event.isValid();

                                        Object affected = event.getPropertyValue("AffectedObject");
                                        assert affected != null;

                                        assert affected instanceof UDDObject : affected.getClass().getName();

                                        // For a property changing from 1 to 2, the pre-set
                                        // listener stores 1 and this listener fires an event with
                                        // old value 1 and new value 2, sourced from the affected
                                        // object.
                                        Object newValue = null;
                                        if(!isDynamicProp) {
                                            newValue = ((UDDObject)affected).getPropertyValue(propName);
                                        } else {
                                            newValue = ((UDDObject)affected).getDynamicPropertyValue(propName);
                                        }

                                        PropertyChangeEvent changeEvent = new PropertyChangeEvent(affected, propName, UDDPropertyChangeListener.this.oldValue, newValue);
                                        UDDPropertyChangeListener.this.propertyChange(changeEvent);
                                        // Cleared after delivery, so a later post-set with no
                                        // matching pre-set reports null instead of a stale value.
                                        UDDPropertyChangeListener.this.oldValue = null;
                                    }
                                };
                                assert UDDPropertyChangeListener.this.postSetListener.isValid();

                                return null;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Null or invalid listeners are skipped, so a second call, or one made when registration never
     * happened, does nothing; each valid listener is disabled, disposed and its field cleared.
     */
    public void dispose() {
        MatlabEventQueue.invoke(new MatlabCallable<Void>() {
            public void callOnEdt(Void result, boolean failed) {
            }

            public Void call() throws Exception {
                if(UDDPropertyChangeListener.this.preSetListener != null && UDDPropertyChangeListener.this.preSetListener.isValid()) {
                    UDDPropertyChangeListener.this.preSetListener.setEnabled(false);
                    UDDPropertyChangeListener.this.preSetListener.dispose();
                    UDDPropertyChangeListener.this.preSetListener = null;
                }

                if(UDDPropertyChangeListener.this.postSetListener != null && UDDPropertyChangeListener.this.postSetListener.isValid()) {
                    UDDPropertyChangeListener.this.postSetListener.setEnabled(false);
                    UDDPropertyChangeListener.this.postSetListener.dispose();
                    UDDPropertyChangeListener.this.postSetListener = null;
                }

                return null;
            }
        });
    }

    public abstract void propertyChange(PropertyChangeEvent event);
}
