/*
 * Generates a bean class from engine property and method descriptions and checks the result by
 * reflection and through Introspector. The prop and method helpers keep the setup short. One call
 * to createUDDBeanClass is made with eleven property descriptions plus a null, and four methods.
 * The test then checks the class name, superclass and interface, the reuse of the class for the
 * same engine name, the typed accessors and the ones left out, and the bean info with its editors
 * and attributes.
 */
package com.mathworks.jmi.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mathworks.beans.EnumPair;
import com.mathworks.beans.editors.EnumEditor;
import com.mathworks.beans.editors.StringArrayEditor;
import java.awt.Rectangle;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class UDDBeanClassTest {

    /**
     * Fixes the last two flags at true and false and gives no enum tags; Internal (third flag
     * false) is expected to carry NoInspectKey, and Secret (both true) to be left out of the bean
     * info.
     */
    private static UDDPropertyDescription prop(String name, String type, long ptr, boolean r, boolean w) {
        return new UDDPropertyDescription(name, type, ptr, r, w, true, false, null);
    }

    /**
     * getMethod also finds inherited public methods and throws NoSuchMethodException when there is
     * none, which fails the test.
     */
    private static Method method(Class<?> c, String name, Class<?>... args) throws Exception {
        return c.getMethod(name, args);
    }

    @Test
    public void generatesAVerifiedBeanClassWithTypedAccessorsMethodsAndBeanInfo() throws Exception {
        EnumPair[] styles = {new EnumPair("solid", 0), new EnumPair("dashed", 1)};
        // Visible is write-only and Value read-only, so each should get just one accessor; the
        // null entry has to be skipped; the numbers 11 to 21 are what getPropertyMap hands back
        // per name.
        UDDPropertyDescription[] props = {
            prop("Label", "java.lang.String", 11, true, true),
            prop("Count", "int", 12, true, true),
            prop("Size", "long", 13, true, true),
            prop("Width", "double", 14, true, true),
            prop("Visible", "boolean", 15, false, true),
            prop("Value", "float", 16, true, false),
            prop("Tags", "java.lang.String[]", 17, true, true),
            prop("Position", "java.awt.Rectangle", 18, true, true),
            null,
            new UDDPropertyDescription("Style", "java.lang.String", 19, true, true, true, false, styles),
            new UDDPropertyDescription("Internal", "char", 20, true, true, false, false, null),
            new UDDPropertyDescription("Secret", "short", 21, true, true, true, true, null),
        };
        UDDMethodDescription[] methods = {
            new UDDMethodDescription("move", new String[] {"int", "double", "java.lang.String"}, "java.lang.String", 31, 32),
            new UDDMethodDescription("area", new String[] {"long", "byte"}, "double", 33, 34),
            new UDDMethodDescription("reset", new String[0], null, 35, 36),
            // a method named like a property's getter replaces the getter
            new UDDMethodDescription("getCount", new String[] {"int"}, "int", 37, 38),
        };
        Class<?> c = UDDBeanClass.createUDDBeanClass("test.shape", props, methods, new String[] {"java.io.Serializable"}, true);

        assertNotNull(c);
        // Initializing through Class.forName links the generated class, so the JVM verifies its
        // bytecode here.
        assertSame(c, Class.forName(c.getName(), true, c.getClassLoader())); // links, so verifies
        // From "test.shape" the dot becomes an underscore and "BeanAdapter0" is appended.
        assertEquals("test_shapeBeanAdapter0", c.getName());
        assertSame(UDDObject.class, c.getSuperclass());
        assertTrue(Serializable.class.isAssignableFrom(c));
        // A second request for the same engine name returns the first class, even with a different
        // interface list.
        assertSame(c, UDDBeanClass.createUDDBeanClass("test.shape", props, methods, new String[0], true));
        assertEquals(12L, UDDBeanClass.getPropertyMap(c).get("Count"));
        assertEquals("test.shape", c.getField("sUDDClassName").get(null));
        assertNotNull(c.getConstructor(long.class));

        assertSame(String.class, method(c, "getLabel").getReturnType());
        assertNotNull(method(c, "setLabel", String.class));
        // getCount takes an int because the method description named getCount replaced the
        // property's getter.
        assertSame(int.class, method(c, "getCount", int.class).getReturnType());
        assertNotNull(method(c, "setCount", int.class));
        assertSame(long.class, method(c, "getSize").getReturnType());
        assertNotNull(method(c, "setSize", long.class));
        assertSame(double.class, method(c, "getWidth").getReturnType());
        assertNotNull(method(c, "setWidth", double.class));
        assertNotNull(method(c, "setVisible", boolean.class));
        assertSame(float.class, method(c, "getValue").getReturnType());
        assertSame(String[].class, method(c, "getTags").getReturnType());
        assertNotNull(method(c, "setTags", String[].class));
        assertSame(Rectangle.class, method(c, "getPosition").getReturnType());
        assertSame(char.class, method(c, "getInternal").getReturnType());
        assertSame(String.class, method(c, "move", int.class, double.class, String.class).getReturnType());
        assertSame(double.class, method(c, "area", long.class, byte.class).getReturnType());
        assertSame(void.class, method(c, "reset").getReturnType());
        Map<String, Method> declared = new HashMap<>();
        for (Method m : c.getDeclaredMethods()) {
            declared.put(m.getName(), m);
        }
        // A property without read access gets no getter, and one without write access gets no
        // setter.
        assertFalse(declared.containsKey("getVisible"));
        assertFalse(declared.containsKey("setValue"));
        assertEquals(1, declared.get("getCount").getParameterCount());

        BeanInfo info = Introspector.getBeanInfo(c, UDDObject.class);
        assertEquals("test.shape", info.getBeanDescriptor().getDisplayName());
        Map<String, PropertyDescriptor> pds = new HashMap<>();
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            pds.put(pd.getName(), pd);
        }
        // Eleven non-null descriptions minus the excluded Secret leaves 10; Count still counts,
        // through its setter alone.
        assertEquals(10, pds.size());
        assertFalse(pds.containsKey("Secret"));
        assertSame(EnumEditor.class, pds.get("Style").getPropertyEditorClass());
        // The enum tag array is stored as the same instance, not a copy.
        assertSame(styles, pds.get("Style").getValue("EnumTags"));
        assertSame(StringArrayEditor.class, pds.get("Tags").getPropertyEditorClass());
        assertNotNull(pds.get("Internal").getValue("BeanUtils.NoInspectKey"));
        assertNull(pds.get("Label").getValue("BeanUtils.NoInspectKey"));
        assertEquals(method(c, "getWidth"), pds.get("Width").getReadMethod());
        assertEquals(method(c, "setWidth", double.class), pds.get("Width").getWriteMethod());
        assertNull(pds.get("Visible").getReadMethod());
        // Count's getter takes an argument, so Introspector does not accept it as the read method.
        assertNull(pds.get("Count").getReadMethod());
    }
}
