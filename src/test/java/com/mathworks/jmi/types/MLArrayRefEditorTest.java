/*
 * Tests the property editor for engine arrays in three ways: the text shown for set values,
 * setAsText evaluated by the engine, and its AWT custom-editor panel in a real frame. Engine work
 * runs asynchronously on the engine thread. The tests therefore wait on a property-change latch,
 * on engineDone, or by polling a text field. A failed evaluation is checked by the value staying
 * unchanged and by the last request of kind -6.
 */
package com.mathworks.jmi.types;

import static org.junit.Assert.*;

import com.mathworks.enginestandin.Engine;
import com.mathworks.enginestandin.EngineArrays;
import com.mathworks.services.message.MWMessage;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The property editor of engine arrays and its panel (the panel needs a display: xvfb-run). */
public class MLArrayRefEditorTest {

    @BeforeClass
    public static void start() {
        Engine.start();
    }

    /**
     * A 1x1 array of the given class and flags; data must hold one element of the matching Java
     * array type.
     */
    static MLArrayRef scalar(int type, int flags, Object data) {
        return EngineArrays.array(type, flags, new int[] { 1, 1 }, data);
    }

    /** Waits until the engine thread has run what was posted to it so far. */
    static void engineDone() throws Exception {
        Engine.callOnEngineThread(new Callable<Object>() {
            public Object call() {
                return null;
            }
        });
    }

    /**
     * Adds c before its descendants, depth-first, so the list follows tree order; the panel test
     * relies on that order to pick text fields by index.
     */
    static void collect(Component c, List<Component> out) {
        out.add(c);
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents())
                collect(k, out);
    }

    /**
     * Sets the text and fires the action event on the AWT thread, as pressing Enter would. The
     * editor's reaction may still finish later on the engine thread.
     */
    static void enter(final TextField field, final String text) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                field.setText(text);
                field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, text));
            }
        });
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, then asserts so that a mismatch reports
     * the text actually shown.
     */
    static void waitForText(TextField field, String text) throws Exception {
        for (int i = 0; i < 200 && !text.equals(field.getText()); i++)
            Thread.sleep(50);
        assertEquals(text, field.getText());
    }

    @Test
    public void getAsTextShowsCachedScalarsElseTheShape() {
        MLArrayRefEditor ed = new MLArrayRefEditor();
        // A 1x1 value shows nothing until a cached scalar is set, and with no value at all the
        // text is also empty.
        assertEquals("", ed.getAsText());
        ed.setValue(scalar(MLArrayRef.mxDOUBLE_CLASS, 0, new double[] { 2.5 }));
        assertEquals("", ed.getAsText());
        ed.setCachedScalar(new double[] { 2.5 });
        assertEquals("2.5", ed.getAsText());
        ed.setValue(scalar(MLArrayRef.mxUINT8_CLASS, 0, new byte[] { -1 }));
        ed.setCachedScalar(new byte[] { -1 });
        // The unsigned classes read the Java bits as unsigned: byte -1 is 0xFF, which is 255, and
        // int -1 is 4294967295. Classes other than double are wrapped in their class name.
        assertEquals("uint8(255)", ed.getAsText());
        ed.setValue(scalar(MLArrayRef.mxUINT32_CLASS, 0, new int[] { -1 }));
        ed.setCachedScalar(new int[] { -1 });
        assertEquals("uint32(4294967295)", ed.getAsText());
        ed.setValue(scalar(MLArrayRef.mxINT16_CLASS, 0, new short[] { -2 }));
        ed.setCachedScalar(new short[] { -2 });
        assertEquals("int16(-2)", ed.getAsText());
        // A complex or non-scalar array shows its shape and class in brackets instead, with two
        // spaces before the class name.
        ed.setValue(scalar(MLArrayRef.mxDOUBLE_CLASS, MLArrayRef.COMPLEX, new double[] { 1 }));
        assertEquals("[1x1  double array (complex)]", ed.getAsText());
        ed.setValue(EngineArrays.array(MLArrayRef.mxDOUBLE_CLASS, 0, new int[] { 2, 2 }, new double[4]));
        assertEquals("[2x2  double array]", ed.getAsText());
    }

    @Test
    public void setAsTextTakesTheArrayTheEngineEvaluates() throws Exception {
        EngineArrays.assign("img", EngineArrays.array(MLArrayRef.mxUINT8_CLASS, 0, new int[] { 2, 2, 3 }, new byte[12]));
        MLArrayRefEditor ed = new MLArrayRefEditor();
        // setAsText evaluates on the engine thread, so the test waits for the property change
        // fired when the value arrives.
        final CountDownLatch changed = new CountDownLatch(1);
        ed.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                changed.countDown();
            }
        });
        ed.setAsText("img");
        assertTrue(changed.await(10, TimeUnit.SECONDS));
        assertEquals("[2x2x3  uint8 array]", ed.getValue().toString());

        // An unknown name leaves the value as it was. engineDone makes sure the attempt has run
        // before that is checked, and the eval request it sent is then inspected.
        ed.setAsText("nosuch");
        engineDone();
        assertEquals("[2x2x3  uint8 array]", ed.getValue().toString());
        List<MWMessage> sends = Engine.requests(-6);
        MWMessage last = sends.get(sends.size() - 1);
        assertEquals("eval", last.get("string"));
        assertArrayEquals(new Object[] { "system_dependent(45,nosuch)" }, (Object[]) last.get("arguments"));
    }

    @Test
    public void panelInAWindowEvaluatesItsExpressionAndShowsTheSize() throws Exception {
        EngineArrays.assign("m45", EngineArrays.array(MLArrayRef.mxDOUBLE_CLASS, 0, new int[] { 4, 5 }, new double[20]));
        final MLArrayRefEditor ed = new MLArrayRefEditor();
        // A 2x3 value set before the panel is built, so the panel starts with a size of 2 by 3 and
        // a label showing that shape.
        ed.setValue(EngineArrays.array(MLArrayRef.mxDOUBLE_CLASS, 0, new int[] { 2, 3 }, new double[6]));
        assertTrue(ed.supportsCustomEditor());
        final Frame frame = new Frame("MLArrayRefEditor");
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                frame.add(ed.getCustomEditor());
                frame.pack();
                frame.setVisible(true);
            }
        });
        try {
            List<Component> all = new ArrayList<Component>();
            collect(frame, all);
            List<String> labels = new ArrayList<String>();
            List<TextField> fields = new ArrayList<TextField>();
            for (Component c : all) {
                if (c instanceof Label)
                    labels.add(((Label) c).getText());
                if (c instanceof TextField)
                    fields.add((TextField) c);
            }
            assertTrue(labels.toString(), labels.contains("Enter expression:") && labels.contains("Size:")
                    && labels.contains("by") && labels.contains("[2x3  double array]"));
            // In collect's order, the expression field comes first, then height, then width.
            TextField expr = fields.get(0), height = fields.get(1), width = fields.get(2);
            waitForText(height, "2");
            waitForText(width, "3");

            enter(expr, "m45");
            // After a successful evaluation the expression field is cleared and the size fields
            // show 4 by 5; apply then makes the new array the editor's value.
            waitForText(expr, "");
            waitForText(height, "4");
            waitForText(width, "5");
            ed.apply();
            assertEquals("[4x5  double array]", ed.getValue().toString());

            // A failing expression stays in its field, and a width that is not a number reverts to
            // the last good value, 5.
            enter(expr, "nosuch");
            engineDone();
            assertEquals("nosuch", expr.getText());
            enter(width, "x");
            waitForText(width, "5");
        } finally {
            // Disposed in finally so a failed assertion does not leave the window open.
            frame.dispose();
        }
    }
}
