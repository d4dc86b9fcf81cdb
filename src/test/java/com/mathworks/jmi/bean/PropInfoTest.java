package com.mathworks.jmi.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mathworks.beans.EnumPair;
import com.mathworks.beans.editors.EnumEditor;
import com.mathworks.enginestandin.Engine;

import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditorSupport;
import java.beans.SimpleBeanInfo;

import org.junit.BeforeClass;
import org.junit.Test;

public class PropInfoTest {

    /**
     * A bean with two plain properties and an indexed step property that has only indexed
     * accessors; setStep stores nothing because only the descriptors are inspected.
     */
    public static class Dimmer {
        private int fMode;
        private String fShade;

        public int getMode() {
            return fMode;
        }

        public void setMode(int m) {
            fMode = m;
        }

        public String getShade() {
            return fShade;
        }

        public void setShade(String s) {
            fShade = s;
        }

        public int getStep(int i) {
            return i;
        }

        public void setStep(int i, int v) {
        }
    }

    /** The bean's own descriptors: mode an engine descriptor with enum tags, shade a plain one with an old-style editor, step an indexed one. */
    public static class DimmerBeanInfo extends SimpleBeanInfo {
        public PropertyDescriptor[] getPropertyDescriptors() {
            try {
                // Mode's attributes InitKey true and CopyKey false are expected to show up in its
                // access bits, and its sort key "b" orders it after shade's "a".
                HGpropertyDescriptor mode = new HGpropertyDescriptor("mode", Dimmer.class,
                    HGpropertyDescriptor.GET_SET_ACCESS, HGpropertyDescriptor.HIDDEN_PROP);
                mode.setPropertyEditorClass(EnumEditor.class);
                mode.setValue("EnumTags", new EnumPair[] { new EnumPair("low", 1), new EnumPair("high", 2) });
                mode.setValue("InitKey", Boolean.TRUE);
                mode.setValue("CopyKey", Boolean.FALSE);
                mode.setValue("BeanUtils.SortKey", "b");
                mode.setFactoryValue(2);
                PropertyDescriptor shade = new PropertyDescriptor("shade", Dimmer.class);
                shade.setPropertyEditorClass(ShadeEditor.class);
                shade.setValue("FactoryValueKey", "dark");
                shade.setValue("BeanUtils.SortKey", "a");
                return new PropertyDescriptor[] { mode, shade,
                    new IndexedPropertyDescriptor("step", Dimmer.class, null, null, "getStep", "setStep") };
            } catch (IntrospectionException e) {
                // IntrospectionException is checked and getPropertyDescriptors cannot declare it,
                // so it is wrapped.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * An editor that is not an EnumEditor but offers tags; the test expects these tags to become
     * enum pairs valued by position, so "light" at index 1 gets value 1.
     */
    public static class ShadeEditor extends PropertyEditorSupport {
        public String[] getTags() {
            return new String[] { "dark", "light" };
        }
    }

    @BeforeClass
    public static void startEngine() {
        Engine.start();
    }

    /** What the engine reads of each property: sort order, access bits, kind, enum tags and factory value; an indexed one without plain accessors is not simple. */
    @Test
    public void propertiesCarryAccessKindEnumsAndFactoryValues() {
        // The first argument is null and the bean is named by its binary name,
        // PropInfoTest$Dimmer.
        PropInfo[] props = new MatlabBeanInterface(null, Dimmer.class.getName()).getPropInfos();
        int m = 0;
        int s = 0;
        int t = 0;
        // An index stays 0 when its name is never found, so a missing property would be read from
        // props[0] and fail a later check rather than this loop.
        for (int i = 0; i < props.length; i++) {
            m = props[i].name.equals("mode") ? i : m;
            s = props[i].name.equals("shade") ? i : s;
            t = props[i].name.equals("step") ? i : t;
        }
        assertTrue("sort keys put shade (a) before mode (b)", s < m);

        PropInfo mode = props[m];
        // Expected access is GET_SET_ACCESS with INIT added from InitKey true and COPY cleared
        // from CopyKey false.
        assertEquals((HGpropertyDescriptor.GET_SET_ACCESS | HGpropertyDescriptor.INIT) & ~HGpropertyDescriptor.COPY, mode.access);
        assertEquals(HGpropertyDescriptor.HIDDEN_PROP, mode.propType);
        assertTrue(mode.enumProp);
        assertFalse(mode.enumAndValProp);
        assertEquals("high", mode.enumStrings[1].getName());
        assertEquals(2, mode.factoryValue);

        PropInfo shade = props[s];
        // A plain PropertyDescriptor that gives no kind comes out as DISPLAY_PROP.
        assertEquals(HGpropertyDescriptor.DISPLAY_PROP, shade.propType);
        assertTrue(shade.enumAndValProp);
        assertEquals("light", shade.enumStrings[1].getName());
        assertEquals(1, shade.enumStrings[1].getValue());
        // For a plain descriptor, the factory value comes from the FactoryValueKey attribute
        // rather than from setFactoryValue.
        assertEquals("dark", shade.factoryValue);

        assertTrue(props[t].indexedProp);
        assertFalse(props[t].simpleProp);
    }
}
