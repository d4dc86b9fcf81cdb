package com.mathworks.jmi.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class BeanManagerTest {

    private static final String KNOB = "package tb; public class Knob { }\n";

    private static final String DIAL = "package tb; public class Dial { public int getAngle() { return 90; } }\n";

    /** Job: a folder on the bean path offers the beans of its jars; a bean is found only in its own folder. */
    @Test
    public void beanPathFindsTheBeansOfAFoldersJars() throws Exception {
        // With no folder, the bean is looked up by class name; here the test class itself is used.
        assertNotNull(BeanManager.lookupBean(null, BeanManagerTest.class.getName())); // a bean by name, in no folder
        String gauges = BeanJars.gaugeDir();
        File dials = Files.createTempDirectory("beans").toFile();
        BeanJars.make(dials, "dial.jar", DIAL);
        BeanManager.addDirToBeanPath(dials.getPath());

        BeanFileData dial = BeanManager.lookupBean(dials.getPath(), "tb.Dial");
        Object d = dial.getInstance();
        assertEquals("tb.Dial", d.getClass().getName());
        assertEquals(90, d.getClass().getMethod("getAngle").invoke(d));
        assertEquals("angle", dial.getBeanInfo().getPropertyDescriptors()[0].getName());
        // The gauge folder does not hold Dial, so it finds nothing even though both folders are on
        // the path.
        assertNull(BeanManager.lookupBean(gauges, "tb.Dial"));

        // off the path, the folder is read again on each lookup; the folders after it keep their beans
        File knobs = Files.createTempDirectory("beans").toFile();
        BeanJars.make(knobs, "knob.jar", KNOB);
        BeanManager.addDirToBeanPath(knobs.getPath());
        BeanManager.removeDirFromBeanPath(dials.getPath());
        BeanFileData again = BeanManager.lookupBean(dials.getPath(), "tb.Dial");
        assertNotNull(again);
        // A different object shows the folder was read again after its removal from the path.
        assertNotSame(dial, again);
        // Knobs were added after dials, so removing dials must not drop them.
        assertNotNull(BeanManager.lookupBean(knobs.getPath(), "tb.Knob"));

        // a folder that is not there offers no beans, off the path or on it
        String none = new File(dials, "none").getPath();
        assertNull(BeanManager.lookupBean(none, "tb.Dial"));
        BeanManager.addDirToBeanPath(none);
        assertNull(BeanManager.lookupBean(none, "tb.Dial"));
    }
}
