/*
 * Drives engine objects from the test thread, through UDDObject and through the bean classes
 * generated for them. Before the tests, two types are defined once: a handle type with four
 * properties and three methods whose bodies are lambdas, and a dynamicprops type. The tests cover
 * property access by name and through bean accessors, method calls, the parent and child tree with
 * its browseable view, reference counts and dispose, dynamic properties, and property editors.
 * Engine errors come back as RuntimeExceptions carrying the engine's message, which
 * assertEngineError compares. UDDListenerTest also uses gauge and feval.
 */
package com.mathworks.jmi.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mathworks.enginestandin.Engine;
import com.mathworks.enginestandin.EngineObjects;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Engine objects made in the engine stand-in and used through UDDObject and the generated bean
 * classes, from the test thread (each call waits for the engine thread).
 */
public class UDDObjectTest {
    private static final String GAUGE = "test.Gauge";
    private static final String BAG = "test.Bag";

    @BeforeClass
    public static void defineTypes() {
        Engine.start();
        EngineObjects.defineType(GAUGE, "handle");
        EngineObjects.defineProperty(GAUGE, "Name", "java.lang.String", true, true);
        EngineObjects.defineProperty(GAUGE, "Level", "double", true, true);
        // Count is readable but not writable, so its bean property has no write method.
        EngineObjects.defineProperty(GAUGE, "Count", "int", true, false);
        EngineObjects.defineProperty(GAUGE, "Peer", "com.mathworks.jmi.bean.UDDObject", true, true);
        EngineObjects.defineMethod(GAUGE, "scale", new String[]{"double", "int"}, "double",
                (self, args) -> (Double) args[0] * (Integer) args[1] + (Double) self.getPropertyValue("Level"));
        EngineObjects.defineMethod(GAUGE, "onEngineThread", new String[0], "boolean",
                (self, args) -> NativeMatlab.nativeIsMatlabThread());
        // Always throws, so the tests can see how an engine error comes back to a bean method
        // call.
        EngineObjects.defineMethod(GAUGE, "jam", new String[0], null, (self, args) -> {
            throw new Exception("Gauge jammed.");
        });
        EngineObjects.defineType(BAG, "dynamicprops");
    }

    /**
     * Takes name and value pairs such as "Name", "g1"; gauge() passes an empty array.
     */
    static UDDObject gauge(Object... args) {
        return UDDObject.getNewInstance(GAUGE, args);
    }

    /** Calls an engine function on the engine thread, as code running in the engine would. */
    static Object feval(final String function, final Object... args) throws Exception {
        // Returns the function's result; an engine error comes back as an exception from this
        // call.
        return Engine.callOnEngineThread(() -> Matlab.mtFeval(function, args, 1));
    }

    private static PropertyDescriptor property(UDDObject object, String name) throws Exception {
        // Stopping at UDDObject leaves only the properties declared by the generated class; a
        // missing name fails with an AssertionError.
        BeanInfo info = Introspector.getBeanInfo(object.getClass(), UDDObject.class);
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            if (pd.getName().equals(name)) {
                return pd;
            }
        }
        throw new AssertionError("no bean property " + name);
    }

    private static void assertEngineError(String message, Runnable call) {
        try {
            call.run();
            // fail throws an AssertionError, which is not a RuntimeException, so it escapes the
            // catch and the test fails.
            fail("no engine error");
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void propertiesByNameAndThroughTheBean() throws Exception {
        UDDObject g = gauge("Name", "g1", "Level", 2.5);
        assertEquals("g1", g.getPropertyValue("Name"));
        g.setPropertyValue("Level", 4.0);
        assertEquals(4.0, g.getPropertyValue("Level"));

        PropertyDescriptor level = property(g, "Level");
        assertEquals(double.class, level.getPropertyType());
        level.getWriteMethod().invoke(g, 7.5);
        assertEquals(7.5, level.getReadMethod().invoke(g));
        // The read-only Count has no write method and reads 0, since it was never set.
        assertNull(property(g, "Count").getWriteMethod());
        assertEquals(0, property(g, "Count").getReadMethod().invoke(g));
        // An unknown property name gives null rather than an engine error.
        assertNull(g.getPropertyValue("NoSuchProperty"));

        assertEngineError("The 'Level' property must be of type double.", () -> g.setPropertyValue("Level", "high"));
    }

    @Test
    public void beanMethodsCallTheEngineOnItsThread() throws Exception {
        UDDObject g = gauge("Level", 1.5);
        Method scale = g.getClass().getMethod("scale", double.class, int.class);
        // 2.0 times 3 plus Level 1.5 gives 7.5.
        assertEquals(2.0 * 3 + 1.5, scale.invoke(g, 2.0, 3));
        // The test thread is not the engine thread, yet onEngineThread reports true, so the call
        // was moved onto the engine thread.
        assertFalse(NativeMatlab.nativeIsMatlabThread());
        assertEquals(Boolean.TRUE, g.getClass().getMethod("onEngineThread").invoke(g));
        try {
            g.getClass().getMethod("jam").invoke(g);
            fail("no engine error");
        } catch (InvocationTargetException e) {
            assertEquals("Gauge jammed.", e.getCause().getMessage());
        }
    }

    @Test
    public void objectTreeAndItsBrowseableView() {
        UDDObject root = gauge("Name", "root");
        // A Parent pair makes the new gauge a child of root, and children keep their creation
        // order a, b, c.
        UDDObject a = gauge("Parent", root, "Name", "a");
        UDDObject b = gauge("Parent", root);
        UDDObject c = gauge("Parent", root, "Name", "c");

        assertEquals(root, a.up());
        assertEquals(a, b.left());
        assertEquals(c, b.right());
        assertNull(c.right());
        assertNull(a.left());
        assertEquals(a, root.firstDown());
        assertEquals(c, root.lastDown());
        assertNull(a.firstDown());
        assertEquals(b, root.getChildAt(1));
        assertEquals(2, root.getIndexOfChild(c));
        // An object that is not a child gives -1.
        assertEquals(-1, root.getIndexOfChild(root));
        assertEquals(2, c.getIndex());
        try {
            root.getChildAt(3);
            fail("no child 3");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }

        // the count is cached when the object is made, and read again once marked dirty
        assertEquals(0, root.getChildCount());
        root.setDirtyFlag();
        // After setDirtyFlag the count is read again and reflects all three children.
        assertEquals(3, root.getChildCount());

        assertEquals("root", root.browseableDisplayObject());
        // b has no Name, so its display falls back to the engine class name.
        assertEquals(GAUGE, b.browseableDisplayObject());
        assertEquals(root, a.browseableParent());
        assertTrue(root.browseableHasChildren());
        assertFalse(a.browseableHasChildren());
        assertArrayEquals(new Object[]{a, b, c}, root.browseableChildren());
        assertEquals(c, root.browseableChild(2));
        assertEquals(a, root.browseableChild(0));
        // Asking from index 1 for more children than remain returns only b and c.
        assertArrayEquals(new Object[]{b, c}, root.browseableNChildren(1, 5));
        assertArrayEquals(new Object[]{b, c}, a.browseableNextNSiblings(5));
        // Previous siblings come nearest first, so from c they are b, then a.
        assertArrayEquals(new Object[]{b, a}, c.browseablePrevNSiblings(2));
        // With no siblings before a, the result is null rather than an empty array.
        assertNull(a.browseablePrevNSiblings(1));
    }

    @Test
    public void lifeOfAnObject() {
        UDDObject g = gauge("Name", "g2");
        // A new object holds one reference; acquire adds one, and a release followed by an acquire
        // leaves the count at 2.
        assertEquals(1, EngineObjects.references(g));
        g.acquireReference();
        assertEquals(2, EngineObjects.references(g));
        g.releaseReference();
        g.acquireReference();

        UDDObject level = g.findProperty("Level");
        assertEquals("Level", level.getPropertyValue("Name"));
        // findProperty returns the property as an engine object of class schema.prop whose Name is
        // the property's name, and null for an unknown name.
        assertEquals("schema.prop", level.getClassName());
        assertNull(g.findProperty("NoSuchProperty"));
        assertEquals("g2", g.browseableDisplayObject());

        g.dispose();
        gauge(); // the dispose was queued: this call waits behind it
        assertEquals(-1, EngineObjects.references(g));
        assertEngineError("Invalid or deleted object.", () -> g.getPropertyValue("Name"));
        assertNull(g.browseableDisplayObject());

        assertEngineError("Undefined function or class 'test.NoSuchType'.",
                () -> UDDObject.getNewInstance("test.NoSuchType", null));
    }

    @Test
    public void dynamicProperties() throws Exception {
        UDDObject bag = UDDObject.getNewInstance(BAG, null);
        // A new bag has no dynamic properties; addprop returns the property object that is used
        // later to set SetObservable.
        assertEquals(0, bag.getDynamicProperties().length);
        UDDObject score = (UDDObject) feval("addprop", bag, "Score");

        PropertyDescriptor[] props = bag.getDynamicProperties();
        assertEquals(1, props.length);
        assertEquals("Score", props[0].getName());
        // Dynamic properties are typed as Object.
        assertEquals(Object.class, props[0].getPropertyType());
        bag.setDynamicPropertyValue("Score", 12);
        assertEquals(12, bag.getDynamicPropertyValue("Score"));

        // A dynamic property becomes observable only after SetObservable is set on its property
        // object.
        assertFalse(bag.isObservable("Score"));
        score.setPropertyValue("SetObservable", true);
        assertTrue(bag.isObservable("Score"));

        // Unknown names give different messages: "No property" from isObservable, "No dynamic
        // property" from the get and set calls.
        assertEngineError("No property 'Nope' in test.Bag.", () -> bag.isObservable("Nope"));
        assertEngineError("No dynamic property 'Nope' in test.Bag.", () -> bag.getDynamicPropertyValue("Nope"));
        assertEngineError("No dynamic property 'Nope' in test.Bag.", () -> bag.setDynamicPropertyValue("Nope", 1));
        try {
            // addprop is defined only for dynamicprops types, so it fails on a handle-derived
            // Gauge.
            feval("addprop", gauge(), "Score");
            fail("a gauge has no dynamic properties");
        } catch (Exception e) {
            assertEquals("Undefined function 'addprop' for input arguments of type 'test.Gauge'.", e.getMessage());
        }
    }

    @Test
    public void inspectorEditorsForObjectValues() throws Exception {
        UDDObject peer = gauge();
        UDDObject g = gauge("Peer", peer);
        PropertyDescriptor pd = property(g, "Peer");
        // PropertyEditorManager finds a UDDObjectEditor for the UDDObject property type.
        PropertyEditor editor = PropertyEditorManager.findEditor(pd.getPropertyType());
        assertTrue(editor instanceof UDDObjectEditor);
        editor.setValue(pd.getReadMethod().invoke(g));
        // For a peer with no Name, the text is its engine class name.
        assertEquals(GAUGE, editor.getAsText());
        assertFalse(((UDDObjectEditor) editor).isTopLevelEditable());
        assertTrue(((UDDObjectEditor) editor).canExpand());

        for (String name : new String[]{"UDDArrayEditor", "UDDArrayIndexedEditor"}) {
            // The two array editors are loaded by name and built through their no-argument
            // constructors; each gives empty text for an array of objects.
            PropertyEditor arrayEditor = (PropertyEditor) Class.forName("com.mathworks.jmi.bean." + name)
                    .getDeclaredConstructor().newInstance();
            arrayEditor.setValue(new UDDObject[]{peer, g});
            assertEquals("", arrayEditor.getAsText());
        }
    }
}
