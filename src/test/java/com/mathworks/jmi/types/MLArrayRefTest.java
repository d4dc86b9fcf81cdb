/*
 * Tests array references made by EngineArrays. Shape and type queries answer on any thread, while
 * data, cell and field access answer only on the engine thread. The test also covers dispose, run
 * there directly or queued from another thread, and the image and colour conversions. Calls that
 * need the engine are wrapped in Engine.callOnEngineThread. requestsAbout counts the REF_CMD
 * requests logged for a given reference and command number, to check what was sent and how often.
 */
package com.mathworks.jmi.types;

import static org.junit.Assert.*;

import com.mathworks.enginestandin.Engine;
import com.mathworks.enginestandin.EngineArrays;
import com.mathworks.services.message.MWMessage;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Engine arrays seen through the references the engine stand-in makes. */
public class MLArrayRefTest {

    /**
     * Request kind passed to Engine.requests to select reference commands.
     */
    static final int REF_CMD = -15;

    @BeforeClass
    public static void start() {
        Engine.start();
    }

    /** The REF_CMD requests about ref received so far. */
    static int requestsAbout(MLArrayRef ref, int cmd) {
        // The arguments are compared by identity with ref, so only requests carrying that same
        // object are counted.
        int n = 0;
        for (MWMessage m : Engine.requests(REF_CMD))
            if (m.get("arguments") == ref && ((Integer) m.get("cmd")).intValue() == cmd)
                n++;
        return n;
    }

    @Test
    public void referencesGiveShapeDataCellsAndFieldsAndAreDisposed() throws Exception {
        final MLArrayRef d = EngineArrays.array(MLArrayRef.mxDOUBLE_CLASS, MLArrayRef.COMPLEX,
                new int[] { 2, 3 }, new double[] { 1, 2, 3, 4, 5, 6 });
        final MLArrayRef s = EngineArrays.array(MLArrayRef.mxCHAR_CLASS, 0, new int[] { 1, 2 }, "hi".toCharArray());
        final MLArrayRef e = EngineArrays.array(MLArrayRef.mxDOUBLE_CLASS, 0, new int[] { 0, 0 }, new double[0]);
        assertEquals("[2x3  double array (complex)]", d.toString());
        assertTrue(d.isDouble() && d.isComplex() && !d.isSparse() && !d.isEmpty());
        // getN gives 3 for this 2x3 array.
        assertEquals(3, d.getN());
        assertTrue(e.isEmpty());
        // Any zero dimension makes an array empty, so 0x3 counts as well as 0x0.
        assertTrue(EngineArrays.array(MLArrayRef.mxDOUBLE_CLASS, 0, new int[] { 0, 3 }, new double[0]).isEmpty());
        assertNull(d.getData());   // off the engine thread nothing is asked
        // No command-1 request was logged for d, so the null came without asking the engine.
        assertEquals(0, requestsAbout(d, 1));

        final MLArrayRef cell = EngineArrays.cell(new int[] { 1, 3 }, d, s, e);
        final MLArrayRef strs = EngineArrays.cell(new int[] { 2, 1 }, s, s);
        // Values are given element by element, each element's fields in order: a(1)=d, b(1)=s,
        // a(2)=s, b(2)=e, which the checks below confirm.
        final MLArrayRef st = EngineArrays.struct(new int[] { 1, 2 }, new String[] { "a", "b" }, d, s, s, e);
        assertEquals("[1x3  cell array]", cell.toString());
        Engine.callOnEngineThread(new Callable<Object>() {
            public Object call() {
                assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6 }, (double[]) d.getData(), 0);
                assertFalse(cell.isCellStr());
                assertTrue(strs.isCellStr());
                // cellInfoAt gives shape and class without data, so its getData is null, while
                // cellAt returns a reference with data. Index 3 is past the end of a 1x3 cell, and
                // a cell has no field names.
                MLArrayRef info = cell.cellInfoAt(1);
                assertEquals("[1x2  char array]", info.toString());
                assertNull(info.getData());
                assertArrayEquals("hi".toCharArray(), (char[]) cell.cellAt(1).getData());
                assertNull(cell.cellAt(3));
                assertNull(cell.fieldNames());

                assertArrayEquals(new String[] { "a", "b" }, st.fieldNames());
                assertEquals("[1x2  char array]", st.fieldInfoAt("b", 0).toString());
                assertArrayEquals("hi".toCharArray(), (char[]) st.fieldAt("a", 1).getData());
                assertTrue(st.fieldAt("b", 1).isEmpty());
                // An unknown field name, or element 2 of a 1x2 struct, gives null.
                assertNull(st.fieldAt("c", 0));
                assertNull(st.fieldAt("a", 2));
                return null;
            }
        });
        assertNull(cell.cellAt(0));   // only on the engine thread

        // Disposing on the engine thread sends command 0 at once and invalidates the reference: it
        // then prints as [invalid] and reads as unknown and empty.
        final MLArrayRef first = Engine.callOnEngineThread(new Callable<MLArrayRef>() {
            public MLArrayRef call() {
                MLArrayRef r = cell.cellAt(0);
                r.dispose();
                return r;
            }
        });
        assertEquals(1, requestsAbout(first, 0));
        assertEquals("[invalid]", first.toString());
        assertTrue(first.isUnknown() && first.isEmpty());

        // off the engine thread the dispose is queued until the engine is ready
        MLArrayRef second = Engine.callOnEngineThread(new Callable<MLArrayRef>() {
            public MLArrayRef call() {
                return cell.cellAt(0);
            }
        });
        second.dispose();
        // Polls up to about ten seconds for the queued command-0 request to reach the engine.
        for (int i = 0; i < 200 && requestsAbout(second, 0) == 0; i++)
            Thread.sleep(50);
        assertEquals(1, requestsAbout(second, 0));
    }

    @Test
    public void imageAndColourDataOfRgbArrays() throws Exception {
        // 2 x 2 x 3 uint8, column-major: red plane, green plane, blue plane
        final MLArrayRef rgb = EngineArrays.array(MLArrayRef.mxUINT8_CLASS, 0, new int[] { 2, 2, 3 }, new byte[] {
                (byte) 0x10, (byte) 0x20, (byte) 0x30, (byte) 0x40,
                (byte) 0x11, (byte) 0x21, (byte) 0x31, (byte) 0x41,
                (byte) 0x12, (byte) 0x22, (byte) 0x32, (byte) 0xF2 });
        final MLArrayRef unit = EngineArrays.array(MLArrayRef.mxDOUBLE_CLASS, 0, new int[] { 1, 1, 3 },
                new double[] { 1, 0.5, 0 });
        final MLArrayRef flat = EngineArrays.array(MLArrayRef.mxDOUBLE_CLASS, 0, new int[] { 2, 2 }, new double[4]);
        final MLArrayRef four = EngineArrays.array(MLArrayRef.mxUINT8_CLASS, 0, new int[] { 1, 1, 4 }, new byte[4]);
        final MLArrayRef ints = EngineArrays.array(MLArrayRef.mxINT16_CLASS, 0, new int[] { 1, 1, 3 }, new short[3]);
        Engine.callOnEngineThread(new Callable<Object>() {
            // Pixels are 0xAARRGGBB, with one byte taken from each plane. The first output pixel,
            // 0xFF101112, is element (1,1) of red, green and blue. Row by row, the second pixel is
            // element (1,2), which is the third value in column-major order: 0x30, 0x31, 0x32.
            public Object call() {
                // image data: row by row with alpha; colour data: the array's own order
                assertArrayEquals(new int[] { 0xFF101112, 0xFF303132, 0xFF202122, 0xFF4041F2 },
                        MLArrayRef.convertImageData(rgb));
                // Colour data keeps column-major order and has no alpha byte, so element (2,1),
                // 0x202122, comes second.
                assertArrayEquals(new int[] { 0x101112, 0x202122, 0x303132, 0x4041F2 },
                        MLArrayRef.convertCData(rgb));
                // Double values 1, 0.5 and 0 become red FF, green 80 and blue 00.
                assertArrayEquals(new int[] { 0xFFFF8000 }, MLArrayRef.convertImageData(unit));
                // The last three arrays have no third dimension, four planes, and an int16 class.
                // Each gives null, and the check after the call shows no request was sent for
                // them.
                assertNull(MLArrayRef.convertImageData(flat));
                assertNull(MLArrayRef.convertCData(four));
                assertNull(MLArrayRef.convertImageData(ints));
                return null;
            }
        });
        assertEquals(1, requestsAbout(rgb, 2));   // CONVERT_IMAGEDATA, once, from convertImageData
        assertEquals(1, requestsAbout(rgb, 3));   // CONVERT_CDATA
        assertEquals(0, requestsAbout(flat, 2) + requestsAbout(four, 3) + requestsAbout(ints, 2));
    }
}
