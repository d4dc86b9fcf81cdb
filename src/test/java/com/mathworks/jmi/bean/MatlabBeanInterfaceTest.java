package com.mathworks.jmi.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mathworks.enginestandin.Engine;
import com.mathworks.jmi.Support;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatlabBeanInterfaceTest {

    @BeforeClass
    public static void startEngine() {
        Engine.start();
    }

    /** Job: the engine takes a bean from a jar, reads its properties, events and methods, and makes and drops an instance. */
    @Test
    public void beanFromJarIsDescribedMadeAndRemoved() throws Exception {
        MatlabBeanInterface gauge = new MatlabBeanInterface(BeanJars.gaugeDir(), "tb.Gauge");
        // Types are compared as ClassInfoServer indices, so intType is the expected type of both
        // the level property and the setLevel argument.
        int intType = ClassInfoServer.getClassIndex(int.class);

        PropInfo level = prop(gauge.getPropInfos(), "level");
        assertEquals(intType, level.dataType);
        assertEquals("int", level.dataSignature);
        assertEquals("getLevel", level.getMethodName);
        assertEquals("setLevel", level.setMethodName);
        // level has both a getter and a setter, so its access combines GET_SET_ACCESS with WRITE.
        // label has only getLabel, so it gets GET_ACCESS alone and no setter name.
        assertEquals(HGpropertyDescriptor.GET_SET_ACCESS | HGpropertyDescriptor.WRITE, level.access);
        PropInfo label = prop(gauge.getPropInfos(), "label");
        assertEquals(HGpropertyDescriptor.GET_ACCESS, label.access);
        assertNull(label.setMethodName);

        // Gauge's add and remove PropertyChangeListener pair yields exactly one event,
        // propertyChange, whose type is PropertyChangeEvent.
        EventInfo[] events = gauge.getEventInfos();
        assertEquals(1, events.length);
        assertEquals("propertyChange", events[0].eventName);
        assertSame(PropertyChangeEvent.class, ClassInfoServer.getClass(events[0].eventType));

        MethodInfo setLevel = null;
        for (MethodInfo m : gauge.getMethodInfos()) {
            if (m.name.equals("setLevel")) {
                setLevel = m;
            }
        }
        assertArrayEquals(new int[] { intType }, setLevel.argTypes);

        // The new bean is registered under 101 both ways: the index finds the bean and the bean
        // finds the index.
        Object bean = gauge.makeBeanInstance(101);
        assertEquals("tb.Gauge", bean.getClass().getName());
        assertSame(bean, MatlabBeanInterface.getBeanInstance(101));
        assertEquals(101, MatlabBeanInterface.getBeanIndex(bean));
        assertSame(gauge.getBeanClass(), bean.getClass());
        gauge.removeBeanInstance(101, false, false);
        assertNull(MatlabBeanInterface.getBeanInstance(101));
        // After removal both lookups fail: the index gives null and the bean gives 0.
        assertEquals(0, MatlabBeanInterface.getBeanIndex(bean));
    }

    /** Job: container beans take component beans as children; unparenting on removal detaches and hides the child. */
    @Test
    public void containerBeanTakesAComponentChild() {
        // Container beans are AWT components, so without AWT this test is skipped rather than
        // failed.
        Assume.assumeTrue("the engine runs with AWT (it needs a display)", Support.useAWT());
        MatlabBeanInterface box = new MatlabBeanInterface(null, "java.awt.Container");
        Object parent = box.makeBeanInstance(111);
        Object child = box.makeBeanInstance(112);
        // A child with a null parent is accepted, while a plain Object is refused as a child.
        assertTrue(box.canChildParentRelationshipExist(child, parent));
        assertTrue(box.canChildParentRelationshipExist(child, null));
        assertFalse(box.canChildParentRelationshipExist(new Object(), parent));

        box.setBeanParent(child, parent);
        assertSame(parent, ((Component) child).getParent());
        // With true as the second argument, removal leaves the child with no parent and hidden.
        // The other tests pass false.
        box.removeBeanInstance(112, true, false);
        assertNull(((Component) child).getParent());
        assertFalse(((Component) child).isVisible());
    }

    /** Callback numbers run over the listeners' methods; one past the last belongs to no listener. */
    @Test
    public void callbackPastTheLastListenerHasNoListener() throws Exception {
        MatlabBeanInterface ticker = new MatlabBeanInterface(BeanJars.gaugeDir(), "tb.Ticker");
        int n = ticker.getNumberOfCallbacks();
        // TickListener declares ticked and stopped, giving callbacks 0 and 1, both in listener 0.
        // Number 2 is one past the last, so both lookups return INVALID_CALLBACK.
        assertEquals(2, n);
        assertEquals(0, ticker.getListenerIndex(n - 1));
        assertEquals(MatlabBeanInterface.INVALID_CALLBACK, ticker.getListenerIndex(n));
        assertEquals(MatlabBeanInterface.INVALID_CALLBACK, ticker.getCallbackIndex(0, n));
    }

    /** A bean that its jar names but does not hold has no BeanInfo; making and removing an instance of it gives no bean. */
    @Test
    public void beanMissingFromItsJarGivesNoInstance() throws Exception {
        // Builds a jar by hand: its manifest marks tb/Lamp.class as a Java-Bean, but the jar has
        // no class entry.
        File lamps = Files.createTempDirectory("beans").toFile();
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getEntries().put("tb/Lamp.class", new Attributes());
        mf.getAttributes("tb/Lamp.class").putValue("Java-Bean", "True");
        // Closing the stream at once writes a jar that holds only the manifest.
        new JarOutputStream(new FileOutputStream(new File(lamps, "lamp.jar")), mf).close();

        MatlabBeanInterface lamp = new MatlabBeanInterface(lamps.getPath(), "tb.Lamp");
        // Making the bean returns null rather than throwing. Removing the never-filled index 121
        // then runs without error and registers nothing.
        assertNull(lamp.makeBeanInstance(121));
        lamp.removeBeanInstance(121, false, false);
        assertNull(MatlabBeanInterface.getBeanInstance(121));
    }

    /**
     * A linear search by name. The AssertionError fails the test with the missing property's name
     * instead of a later NullPointerException.
     */
    private static PropInfo prop(PropInfo[] props, String name) {
        for (PropInfo p : props) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        throw new AssertionError("no property " + name);
    }
}
