/*
 * Builds a small class in memory with ClassFileEditor, turns it into bytes or a file, loads it
 * through a new SimpleClassLoader and calls it through reflection and IntUnaryOperator. The adder
 * helper supplies the same class to both tests. The second test reads the written file into a new
 * editor, checks that its bytes and reported names match, then clones and renames it.
 * Constant-pool indices returned by the add methods are placed straight into hand-written
 * bytecode, so each constant is added before the method whose code uses it.
 */
package com.mathworks.jmi.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mathworks.util.jarloader.SimpleClassLoader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Implementing both interfaces lets access flags such as ACC_PUBLIC and opcode names such as
 * iload_1 be used without qualification.
 */
public class ClassFileEditorTest implements ClassFileConstants, OpCode {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** gen/Adder: IntUnaryOperator adding a static final int, a String and a long constant, a throws clause. */
    private static ClassFileEditor adder() {
        ClassFileEditor ed = new ClassFileEditor();
        ed.setClassDeclaration("gen/Adder", null, new String[] {"java/util/function/IntUnaryOperator"}, ACC_PUBLIC | ACC_SUPER);
        int self = ed.addClassRef("gen/Adder");
        // Each pool index is written as the low byte of a two-byte operand whose high byte is 0,
        // so this bytecode only works while every index stays below 256.
        int init = ed.addMethodRef(ed.addClassRef("java/lang/Object"), "<init>", "()V");
        ed.addField("OFFSET", "I", ACC_PUBLIC | ACC_STATIC | ACC_FINAL, ed.addConstant(40));
        int offset = ed.addFieldRef(self, "OFFSET", "I");
        int big = ed.addConstant(1L << 40);
        int name = ed.addConstant("adder");
        ed.addMethod("<init>", "()V", ACC_PUBLIC, new byte[] {aload_0, invokespecial, 0, (byte) init, return_op}, null);
        // The body pushes the argument, reads OFFSET, adds and returns, so applyAsInt(2) gives 2 +
        // 40 = 42. The two trailing 2s match the two ints that iadd needs on the stack and the two
        // locals, this and the argument.
        ed.addMethod("applyAsInt", "(I)I", ACC_PUBLIC,
                new byte[] {iload_1, getstatic, 0, (byte) offset, iadd, ireturn}, null, 2, 2);
        ed.addMethod("big", "()J", ACC_PUBLIC | ACC_STATIC, new byte[] {ldc2_w, 0, (byte) big, lreturn}, null);
        // The String array becomes the throws clause, checked later through getExceptionTypes.
        ed.addMethod("name", "()Ljava/lang/String;", ACC_PUBLIC | ACC_STATIC, new byte[] {ldc, (byte) name, areturn},
                new String[] {"java/io/IOException"});
        return ed;
    }

    /**
     * Each call uses a new loader, so each generated class is defined in a loader of its own.
     */
    private static Class<?> load(String name, byte[] bytes) throws Exception {
        SimpleClassLoader loader = SimpleClassLoader.createLoader("test", null);
        loader.defineClassFromBytes(name, bytes);
        return Class.forName(name, true, loader);
    }

    @Test
    public void buildsWritesLoadsAndCallsAClass() throws Exception {
        byte[] bytes = adder().writeBuffer();
        // Rebuilds the first four bytes as a big-endian int; masking with 0xff stops negative
        // bytes such as 0xCA from sign-extending.
        assertEquals(0xCAFEBABE, (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff));
        // Byte 7 is the low byte of the major version, so the editor writes major version 45.
        assertEquals(45, bytes[7]);

        Class<?> c = load("gen.Adder", bytes);
        IntUnaryOperator op = (IntUnaryOperator) c.getDeclaredConstructor().newInstance();
        assertEquals(42, op.applyAsInt(2));
        assertEquals(40, c.getField("OFFSET").getInt(null));
        assertEquals(1L << 40, c.getMethod("big").invoke(null));
        Method name = c.getMethod("name");
        assertEquals("adder", name.invoke(null));
        assertArrayEquals(new Class<?>[] {IOException.class}, name.getExceptionTypes());
    }

    @Test
    public void readsAClassFileBackClonesItAndListsWhatItReferences() throws Exception {
        File file = new File(tmp.getRoot(), "Adder.class");
        ClassFileEditor built = adder();
        built.writeFile(file.getPath());
        assertEquals("gen.Adder", ListenerClassServer.createClassFromFile(file.getPath()).getName());

        ClassFileEditor read = new ClassFileEditor(file.getPath());
        // The round trip is exact: the editor read back from the file writes the same bytes as the
        // editor that built it.
        assertArrayEquals(built.writeBuffer(), read.writeBuffer());
        assertEquals("gen.Adder", read.getClassName());
        List<String> classes = Arrays.asList(read.getClassesReferenced());
        assertTrue(classes.toString(), classes.containsAll(Arrays.asList(
                "gen.Adder", "java.lang.Object", "java.util.function.IntUnaryOperator", "java.io.IOException")));
        // A constructor is reported under its class's simple name, so Object's <init> appears as
        // Object()V and Adder's as Adder()V.
        assertArrayEquals(new String[] {"java.lang.Object.Object()V"}, read.getMethodsReferenced());
        assertArrayEquals(new String[] {"Adder()V", "applyAsInt(I)I", "big()J", "name()Ljava/lang/String;"},
                read.getPublicMethods());

        // a renamed clone leaves the original as it was, and still loads and runs
        ClassFileEditor copy = (ClassFileEditor) read.clone();
        copy.changeClassName("gen/Renamed");
        assertEquals("gen.Renamed", copy.getClassName());
        assertEquals("gen.Adder", read.getClassName());
        Object renamed = load("gen.Renamed", copy.writeBuffer()).getDeclaredConstructor().newInstance();
        // 3 plus OFFSET 40 gives 43, so the renamed copy still runs the copied code.
        assertEquals(43, ((IntUnaryOperator) renamed).applyAsInt(3));
    }
}
