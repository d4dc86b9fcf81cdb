/*
 * Calls OpaqueJavaInterface's static reflection helpers with slash-separated class names, checking
 * lookup, JNI-style signatures, class distance, deep array equality, serialization, class
 * reloading, exception messages and main(). The nested types I0, I1, C1 and C2 form a small
 * hierarchy used as targets. Classes compiled into a temporary folder and loaded through
 * ClassLoaderManager show that deserialization and findClass reach the dynamic class path. A
 * private cache-clearing method, invoked by reflection, runs between loads.
 */
package com.mathworks.jmi;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The engine's reflection helpers, as the engine calls them (class names with slashes). */
public class OpaqueJavaInterfaceTest {

    /**
     * Gives each test a fresh folder for compiled classes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public interface I0 { }
    public interface I1 extends I0 { }
    /**
     * C2 extends C1, which implements I1 and through it I0; size and table give an int and a
     * double[] field signature.
     */
    public static class C1 implements I1 { public int size; public static double[] table; }
    public static class C2 extends C1 { public C2(int a, String b) { } public C2() { } }

    private static final String C1 = "com/mathworks/jmi/OpaqueJavaInterfaceTest$C1";
    private static final String C2 = "com/mathworks/jmi/OpaqueJavaInterfaceTest$C2";

    /**
     * The cache is cleared through a private static method, reached by reflection.
     */
    private static void clearJavaClassCache() throws Exception {
        Method m = OpaqueJavaInterface.class.getDeclaredMethod("clearJavaClassCache");
        m.setAccessible(true);
        m.invoke(null);
    }

    @Test
    public void describesClassesMethodsAndFieldsWithJniSignatures() {
        assertSame(String.class, OpaqueJavaInterface.findClass("java/lang/String"));
        // An unknown name gives null rather than an exception.
        assertNull(OpaqueJavaInterface.findClass("no/such/Thing"));
        assertTrue(OpaqueJavaInterface.doesMethodExist("java/lang/String", "charAt"));
        // Method names match case-sensitively: String has hashCode, not hashcode.
        assertFalse(OpaqueJavaInterface.doesMethodExist("java/lang/String", "hashcode"));
        // Inherited public fields count, since size is declared on C1.
        assertTrue(OpaqueJavaInterface.doesFieldExist(C2, "size"));
        // The list includes static fields as well, in the order shown here.
        assertEquals(Arrays.asList("size", "table"), Arrays.asList(OpaqueJavaInterface.getFieldNames(C1)));
        assertEquals("I", OpaqueJavaInterface.getFieldSignature(C2, "size"));
        assertEquals("[D", OpaqueJavaInterface.getFieldSignature(C1, "table"));
        assertArrayEquals(new String[] { "(I)C" }, OpaqueJavaInterface.getMethodSignatures("java/lang/String", "charAt"));
        // A null method name asks for constructor signatures, and sorting removes any reliance on
        // the order in which reflection lists them.
        String[] ctors = OpaqueJavaInterface.getMethodSignatures(C2, null);
        Arrays.sort(ctors);
        assertArrayEquals(new String[] { "()V", "(ILjava/lang/String;)V" }, ctors);
        assertEquals("[[Ljava/lang/String;", OpaqueJavaInterface.getSignatureOfObjectClass(new String[1][1]));
        assertEquals("com/mathworks/jmi/OpaqueJavaInterfaceTest$C2", OpaqueJavaInterface.getObjectClassname(new C2()));
        // Only the direct superclass comes back, in dotted form, because C2 itself declares no
        // interfaces.
        assertArrayEquals(new String[] { C1.replace('/', '.') },
                OpaqueJavaInterface.getBaseClassAndInterfaces(C2));
        assertTrue(OpaqueJavaInterface.isObjectInstanceOfClass(new C2(), C1));
        // Nested arrays are compared element by element, and a difference in length makes them
        // unequal.
        assertTrue(OpaqueJavaInterface.isEqual(new int[][] { { 1, 2 } }, new int[][] { { 1, 2 } }));
        assertFalse(OpaqueJavaInterface.isEqual(new int[] { 1 }, new int[] { 1, 2 }));
    }

    @Test
    public void classDistanceFollowsSuperclassesInterfacesAndArrayNesting() {
        C2 obj = new C2();
        // The result counts steps up the hierarchy: C2 to C1 is 1, to C1's interface I1 is 1, to
        // I0 above that is 2, to Object above C1 is 2, and an unrelated class gives -1.
        assertEquals(0, OpaqueJavaInterface.getClassDistance(obj, C2));
        assertEquals(1, OpaqueJavaInterface.getClassDistance(obj, C1));
        assertEquals(1, OpaqueJavaInterface.getClassDistance(obj, "com/mathworks/jmi/OpaqueJavaInterfaceTest$I1"));
        assertEquals(2, OpaqueJavaInterface.getClassDistance(obj, "com/mathworks/jmi/OpaqueJavaInterfaceTest$I0"));
        assertEquals(2, OpaqueJavaInterface.getClassDistance(obj, "java/lang/Object"));
        assertEquals(-1, OpaqueJavaInterface.getClassDistance(obj, "java/lang/String"));
        // Array targets use the JVM form with dots: C2[] to C1[] is 1, while a two-deep array
        // against a one-deep Object array gives -1.
        assertEquals(1, OpaqueJavaInterface.getClassDistance(new C2[0], "[L" + C1.replace('/', '.') + ";"));
        assertEquals(-1, OpaqueJavaInterface.getClassDistance(new C2[0][0], "[Ljava.lang.Object;"));
    }

    @Test
    public void serializesObjectsAndUnserializesClassesOfTheDynamicPath() throws Exception {
        // serializeObject returns the bytes in slot 0 and an error text in slot 1, null on
        // success, and unserializeObject uses the same layout.
        Object[] both = OpaqueJavaInterface.serializeObject(new java.util.ArrayList<>(Arrays.asList("x")));
        assertNull(both[1]);
        assertEquals(Arrays.asList("x"), OpaqueJavaInterface.unserializeObject((byte[]) both[0])[0]);
        Object plain = new Object() {
            public String toString() { return "plain"; }
        };
        // A non-serializable object yields null bytes and a message built from its toString().
        assertArrayEquals(new Object[] { null, "plain is not serializable" }, OpaqueJavaInterface.serializeObject(plain));
        assertTrue(((String) OpaqueJavaInterface.unserializeObject(new byte[] { 1, 2, 3, 4 })[1])
                .startsWith("Could not deserialize object: java.io.StreamCorruptedException"));

        File dir = tmp.newFolder("ser");
        // Box exists only on the dynamic class path set below, so deserializing it depends on that
        // path.
        ClassLoaderManagerTest.compile(dir, "ser", "Box",
                "implements java.io.Serializable { public int v = 7; public String toString() { return \"box\" + v; } }");
        ClassLoaderManager m = ClassLoaderManager.getClassLoaderManager();
        m.setClassPath(new String[] { dir.getPath() });
        // load() returns null here, after which Box is found through ClassLoaderManager.
        assertNull(ClassLoaderManager.load());
        Object box = ClassLoaderManager.findClass("ser.Box").getDeclaredConstructor().newInstance();
        Object[] back = OpaqueJavaInterface.unserializeObject((byte[]) OpaqueJavaInterface.serializeObject(box)[0]);
        assertNull(back[1]);
        assertEquals("box7", back[0].toString());
    }

    @Test
    public void classReloadingReachesClassesAddedLaterOnceTheEngineClearsTheCache() throws Exception {
        // Reloading is switched on for this test and off again in finally, so other tests keep the
        // default.
        OpaqueJavaInterface.enableClassReloading(true);
        try {
            assertNull(OpaqueJavaInterface.findClass("late/Late"));
            File dir = tmp.newFolder("late");
            ClassLoaderManagerTest.compile(dir, "late", "Late", ClassLoaderManagerTest.says("v1"));
            ClassLoaderManager.getClassLoaderManager().setClassPath(new String[] { dir.getPath() });
            assertNull(ClassLoaderManager.load());
            assertNull(OpaqueJavaInterface.findClass("late/Late"));   // "not found" stays cached
            clearJavaClassCache();
            Class<?> v1 = OpaqueJavaInterface.findClass("late/Late");
            assertEquals("v1", v1.getDeclaredConstructor().newInstance().toString());

            ClassLoaderManagerTest.compile(dir, "late", "Late", ClassLoaderManagerTest.says("v2"));
            assertNull(ClassLoaderManager.load());
            // Without clearing the cache, findClass keeps returning the class loaded first, even
            // after v2 is compiled and loaded.
            assertSame(v1, OpaqueJavaInterface.findClass("late/Late"));
            clearJavaClassCache();
            assertEquals("v2", OpaqueJavaInterface.findClass("late/Late").getDeclaredConstructor().newInstance().toString());
        } finally {
            OpaqueJavaInterface.enableClassReloading(false);
        }
    }

    @Test
    public void exceptionMessages() {
        class EngineError extends Exception implements MatlabErrorException {
            EngineError() { super("Undefined function 'foo'."); }
        }
        // Exceptions marked with MatlabErrorException give their message alone.
        assertEquals("Undefined function 'foo'.", OpaqueJavaInterface.getExceptionMessage(new EngineError()));
        String msg = OpaqueJavaInterface.getExceptionMessage(new IllegalStateException("bad"));
        // Other exceptions give a prefix, the exception line and its stack trace, with no trailing
        // newline.
        assertTrue(msg, msg.startsWith("Java exception occurred: \njava.lang.IllegalStateException: bad\n\tat "));
        assertFalse(msg.endsWith("\n"));
    }

    @Test
    public void mainRunsAsItIs() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped out to capture what main() prints and restored in finally,
        // whatever main() does.
        System.setOut(new PrintStream(out, true));
        try {
            OpaqueJavaInterface.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String text = out.toString();
        // Only fragments are checked, because the full text includes stack traces.
        assertTrue(text, text.contains("method existence: truetruetruefalse"));
        assertTrue(text, text.contains("(I[[[ILjava/lang/String;[[I)V"));
        assertTrue(text, text.contains("Java exception occurred: \njava.lang.ArrayIndexOutOfBoundsException"));
    }
}
