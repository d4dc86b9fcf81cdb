/*
 * Event object that carries a source, an optional payload and one of two EventType values;
 * getEventType finds the EventType from its specification string.
 */
package com.mathworks.jmi.bean;

import java.util.EventObject;

import org.apache.commons.lang.StringUtils;

public class MatlabObjectEvent extends EventObject {
    private final Object eventData;
    private final EventType eventType;

    public static enum EventType {
        PropertyAdded("PropertyAdded"),
        ObjectBeingDestroyed("ObjectBeingDestroyed");
        
        private final String spec;
        
        EventType(String name) {
            assert StringUtils.isNotBlank(name);
            spec = name;
        }
        
        final String getSpecification() {
            return spec;
        }
    }
    
    /**
     * Makes an exact, case-sensitive match against each constant's specification, and gives null
     * for blank or unknown input. For example, "PropertyAdded" finds PropertyAdded, but
     * "propertyadded" gives null.
     */
    public static EventType getEventType(String requestedEvent) {
        if (StringUtils.isBlank(requestedEvent)) return null;
        EventType[] eventTypes = EventType.values();
        for (EventType type : eventTypes)
            if (type.getSpecification().equals(requestedEvent))
                return type;
        return null;
    }

    /**
     * The assert checks for a non-null type only when assertions are enabled.
     */
    MatlabObjectEvent(Object o, Object eventData, EventType eventType) {
        super(o);
        assert eventType != null;
        this.eventData = eventData;
        this.eventType = eventType;
    }

    public final EventType getType() {
        return eventType;
    }
    
    public final Object getEventData() {
        return eventData;
    }
    
}
