package com.mathworks.jmi.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mathworks.enginestandin.Engine;
import com.mathworks.enginestandin.EngineObjects;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.jmi.mdt.MatlabCallable;
import com.mathworks.jmi.mdt.MatlabEventQueue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Engine events reaching UDDListener, IMatlabObjectListener and PropertyChangeListener, on the
 * engine thread, for objects made in the engine stand-in.
 */
public class UDDListenerTest {
    private static final String LAMP = "test.Lamp";
    private static final String BOX = "test.Box";

    /**
     * Synchronized because listeners add to it from the engine thread while the test thread reads;
     * JUnit 4 makes a new test instance for each test, so the list starts empty every time.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void defineTypes() {
        Engine.start();
        EngineObjects.defineType(LAMP, "handle");
        EngineObjects.defineProperty(LAMP, "Brightness", "int", true, true);
        EngineObjects.defineType(BOX, "dynamicprops");
    }

    /** Waits until the work queued so far on the engine's event queue has run. */
    private static void flushEventQueue() throws Exception {
        // An empty call queued behind earlier work; a stalled queue fails the test with a
        // TimeoutException after 10 seconds.
        MatlabEventQueue.invoke(new MatlabCallable<Void>() {
            public Void call() {
                return null;
            }

            public void callOnEdt(Void result, boolean failed) {
            }
        }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Sends no event data; listeners read the event's Type from the event object they receive.
     */
    private static void fire(UDDObject object, String event) {
        object.sendEvent(event, null);
    }

    @Test
    public void listenerGetsEventsAndCanBeDisabledAndDisposed() {
        UDDObject lamp = UDDObject.getNewInstance(LAMP, null);
        UDDListener listener = new UDDListener(lamp, "Flicker") {
            // Records whether the source is the lamp, the event's Type, and whether it ran on the
            // engine thread, so one string checks all three.
            public void execute(UDDObject source, UDDObject event) {
                heard.add(source.equals(lamp) + " " + event.getPropertyValue("Type") + " "
                        + NativeMatlab.nativeIsMatlabThread());
            }
        };
        fire(lamp, "Flicker");
        fire(lamp, "OtherEvent");
        // Only Flicker was listened for, so OtherEvent adds nothing; asserting with no wait shows
        // delivery is finished when sendEvent returns.
        assertEquals(Collections.singletonList("true Flicker true"), heard);
        assertTrue(listener.isValid());

        // A disabled listener misses the event, and once re-enabled it gets the next one, giving
        // two entries.
        listener.setEnabled(false);
        assertFalse(listener.isEnabled());
        fire(lamp, "Flicker");
        listener.setEnabled(true);
        fire(lamp, "Flicker");
        assertEquals(2, heard.size());

        // After dispose nothing more arrives and the listener reports itself invalid.
        listener.dispose();
        fire(lamp, "Flicker");
        assertEquals(2, heard.size());
        assertFalse(listener.isValid());
    }

    @Test
    public void matlabObjectListenersGetPropertyAddedAndObjectBeingDestroyed() throws Exception {
        IMatlabObjectListener listener = new IMatlabObjectListener() {
            public void handleEvent(MatlabObjectEvent e) {
                // The event data is an engine object whose Type names the event.
                heard.add(e.getType() + " " + ((UDDObject) e.getEventData()).getPropertyValue("Type"));
            }
        };
        UDDObject box = UDDObject.getNewInstance(BOX, null);
        box.addMatlabObjectListener(listener, MatlabObjectEvent.EventType.PropertyAdded);
        box.addMatlabObjectListener(listener, MatlabObjectEvent.EventType.ObjectBeingDestroyed);
        // The test relies on the order of events: PropertyAdded from addprop, then
        // ObjectBeingDestroyed from dispose.
        UDDObjectTest.feval("addprop", box, "Label");
        box.dispose();
        UDDObject.getNewInstance(BOX, null); // waits behind the queued dispose
        assertEquals(Arrays.asList("PropertyAdded PropertyAdded",
                "ObjectBeingDestroyed ObjectBeingDestroyed"), heard);

        // PropertyAdded needs an object that derives from dynamicprops (asked through isa)
        UDDObject lamp = UDDObject.getNewInstance(LAMP, null);
        lamp.addMatlabObjectListener(listener, MatlabObjectEvent.EventType.PropertyAdded);
        // The lamp is a plain handle, so the PropertyAdded registration did not take and removing
        // it reports false.
        assertFalse(lamp.removeMatlabObjectListener(listener, MatlabObjectEvent.EventType.PropertyAdded));
        // A null event type removes the listener from the box for every type it was added for.
        assertTrue(box.removeMatlabObjectListener(listener, null));
    }

    @Test
    public void propertyChangeListenersGetOldAndNewValues() throws Exception {
        List<PropertyChangeEvent> events = Collections.synchronizedList(new ArrayList<PropertyChangeEvent>());
        // Brightness starts at 3, which becomes the old value in the first event.
        UDDObject lamp = UDDObject.getNewInstance(LAMP, new Object[]{"Brightness", 3});
        PropertyChangeListener brightness = events::add;
        lamp.addObjectPropertyChangeListener("Brightness", brightness);
        UDDObject box = UDDObject.getNewInstance(BOX, null);
        UDDObject label = (UDDObject) UDDObjectTest.feval("addprop", box, "Label");
        // Changes to Label are reported only after SetObservable is turned on on its property
        // object.
        label.setPropertyValue("SetObservable", true);
        box.setDynamicPropertyValue("Label", "old");
        box.addObjectPropertyChangeListener("Label", events::add);
        // Lets the work queued by this setup run before the values change.
        flushEventQueue();

        lamp.setPropertyValue("Brightness", 8);
        box.setDynamicPropertyValue("Label", "new");
        // Both events are in the list by the time the setters return, with no flush needed.
        assertEquals(2, events.size());
        assertEquals("Brightness 3 8", events.get(0).getPropertyName() + " " + events.get(0).getOldValue() + " " + events.get(0).getNewValue());
        assertEquals(lamp, events.get(0).getSource());
        assertEquals("Label old new", events.get(1).getPropertyName() + " " + events.get(1).getOldValue() + " " + events.get(1).getNewValue());

        assertTrue(lamp.removeObjectPropertyChangeListener("Brightness", brightness));
        lamp.setPropertyValue("Brightness", 9);
        // After removal, the change to 9 adds no event.
        assertEquals(2, events.size());
    }
}
