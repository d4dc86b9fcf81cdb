package com.mathworks.jmi.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.mathworks.enginestandin.Engine;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class BeanEventsTest {

    @BeforeClass
    public static void startEngine() {
        Engine.start();
    }

    /** Job: a callback added on a jar bean's event reaches the engine as a user event whose slot gives bean, callback and event. */
    @Test
    public void beanEventReachesTheEngineAsACallback() throws Exception {
        MatlabBeanInterface gauge = new MatlabBeanInterface(BeanJars.gaugeDir(), "tb.Gauge");
        Object bean = gauge.makeBeanInstance(201);
        MatlabCallbackInterface.addCallback(gauge, 201, 0, 31);
        bean.getClass().getMethod("setLevel", int.class).invoke(bean, 7);

        // Engine.userEvents holds everything received so far across tests. Each test therefore
        // uses its own event id and bean index.
        List<Long> slots = userEvents(31);
        assertEquals(1, slots.size());
        CallbackData data = MatlabCallbackInterface.getCallbackData(slots.get(0).intValue());
        assertSame(bean, data.beanObject);
        assertEquals(201, data.beanIndex);
        assertEquals(0, data.callbackIndex);
        assertEquals(7, ((PropertyChangeEvent) data.eventData).getNewValue());

        // a removed bean loses its listeners: its events no longer reach the engine
        gauge.removeBeanInstance(201, false, false);
        bean.getClass().getMethod("setLevel", int.class).invoke(bean, 8);
        // Still one event: setting the level after removal sent nothing.
        assertEquals(1, userEvents(31).size());
    }

    /** Events of a bean whose listener type is only in its jar: waiting ones merge with a new one; once taken, the next is queued anew. */
    @Test
    public void pendingEventsCoalesce() throws Exception {
        MatlabBeanInterface ticker = new MatlabBeanInterface(BeanJars.gaugeDir(), "tb.Ticker");
        int ticked = 0;
        // Finds the index of the "ticked" callback rather than assuming the order of the
        // listener's methods. It throws if no such event exists.
        while (!ticker.getEventInfos()[ticked].eventName.equals("ticked")) {
            ticked++;
        }
        Object t = ticker.makeBeanInstance(202);
        Method tick = t.getClass().getMethod("tick", int.class);
        MatlabCallbackInterface.addCallback(ticker, 202, ticked, 32);
        tick.invoke(t, 2);
        tick.invoke(t, 3);
        // Both ticks arrive before any is taken, so they merge into one event: count 2 + 3 = 5.
        assertEquals(1, userEvents(32).size());
        // Taking the pending event here is what makes the next tick queue a second event instead
        // of merging into this one.
        CallbackData data = MatlabCallbackInterface.getCallbackData(userEvents(32).get(0).intValue());
        assertEquals(ticked, data.callbackIndex);
        assertEquals(5, count(data));

        tick.invoke(t, 4);
        assertEquals(2, userEvents(32).size());
        // The second event holds only its own tick (4), not 4 added to the 5 already taken.
        assertEquals(4, count(MatlabCallbackInterface.getCallbackData(userEvents(32).get(1).intValue())));
    }

    /** A bean that is collected sends the engine its final event (event 0) with its index and no bean. */
    @Test
    public void collectedBeanSendsItsFinalEvent() throws Exception {
        // No reference is kept, so the instance can be collected.
        new MatlabBeanInterface(BeanJars.gaugeDir(), "tb.Ticker").makeBeanInstance(203);
        CallbackData found = null;
        int seen = 0;
        // Collection and finalization are not deterministic, so this retries up to 100 rounds
        // about 10 ms apart.
        for (int i = 0; i < 100 && found == null; i++) {
            System.gc();
            MatlabBeanInterface.getBeanIndex(this); // lets the weak table drop collected beans
            System.runFinalization();
            List<Long> finals = userEvents(0);
            // Keeps its position across rounds, so each final event is read only once.
            for (; seen < finals.size(); seen++) {
                Object data = MatlabCallbackInterface.getEventData(finals.get(seen).intValue());
                if (((CallbackData) data).beanIndex == 203) {
                    found = (CallbackData) data;
                }
            }
            Thread.sleep(10);
        }
        assertNotNull(found);
        assertNull(found.beanObject);
        assertEquals(0, found.callbackIndex);
    }

    /**
     * TickEvent exists only in the jar, so its public count field is read by reflection.
     */
    private static Object count(CallbackData data) throws Exception {
        return data.eventData.getClass().getField("count").get(data.eventData);
    }

    /** The slots of the user events the engine received for one engine event id, in order. */
    private static List<Long> userEvents(int id) {
        List<Long> slots = new ArrayList<Long>();
        for (long[] e : Engine.userEvents()) {
            if (e[0] == id) {
                slots.add(e[1]);
            }
        }
        return slots;
    }
}
