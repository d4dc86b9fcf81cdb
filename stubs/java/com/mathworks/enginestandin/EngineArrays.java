/*
 * Stand-in for the engine's arrays: the host side of com.mathworks.jmi.types.MLArrayRef. Engine
 * arrays are plain Java objects (dimensions, class, flags, data as a Java primitive array in the
 * engine's column-major order, cell elements, struct fields); Java sees them through MLArrayRef
 * objects made as the engine makes them (the private static createMLArrayRef, by reflection),
 * each carrying a fresh reference into this table. REF_CMD (-15) messages are answered here
 * (refCommand, called by Engine before PostMatlabMessage returns). Named arrays are the
 * workspace that system_dependent(45, <name>) evaluates.
 */
package com.mathworks.enginestandin;

import com.mathworks.jmi.types.MLArrayRef;
import com.mathworks.services.message.MWMessage;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class EngineArrays {

    private static final class Arr {
        final int[] dims;
        final int type;
        final int flags;
        final Object data;
        final Arr[] cells;
        final String[] fieldNames;
        final Arr[] fields;     // element-major: element i, field j at i * fieldNames.length + j

        Arr(int[] dims, int type, int flags, Object data, Arr[] cells, String[] fieldNames, Arr[] fields) {
            this.dims = dims.clone();
            this.type = type;
            this.flags = flags;
            this.data = data;
            this.cells = cells;
            this.fieldNames = fieldNames;
            this.fields = fields;
        }

        int numel() {
            int n = 1;
            for (int d : dims)
                n *= d;
            return n;
        }
    }

    private static final Object LOCK = new Object();
    private static long sNext = 0x5000;
    private static final Map<Long, Arr> REFS = new HashMap<>();
    private static final Map<String, Arr> WORKSPACE = new HashMap<>();
    /** MLArrayRef's private createMLArrayRef(long, int[], int, int) and getRef(), as the engine calls them. */
    private static final Method CREATE = accessibleMethod("createMLArrayRef", long.class, int[].class, int.class, int.class);
    private static final Method GET_REF = accessibleMethod("getRef");

    private EngineArrays() {
    }

    /** A numeric, char or logical array; data is a Java primitive array of numel elements. */
    public static MLArrayRef array(int type, int flags, int[] dims, Object data) {
        Arr a = new Arr(dims, type, flags, data, null, null, null);
        if (Array.getLength(data) != a.numel())
            throw new IllegalArgumentException("data does not match the dimensions");
        return newRef(a);
    }

    /** A cell array of the arrays behind the given references, in column-major order. */
    public static MLArrayRef cell(int[] dims, MLArrayRef... elements) {
        Arr[] cells = new Arr[elements.length];
        for (int i = 0; i < elements.length; i++)
            cells[i] = lookup(elements[i]);
        return newRef(new Arr(dims, MLArrayRef.mxCELL_CLASS, 0, null, cells, null, null));
    }

    /** A struct array; values are element-major (all fields of element 0, then of element 1, ...). */
    public static MLArrayRef struct(int[] dims, String[] fieldNames, MLArrayRef... values) {
        Arr[] fields = new Arr[values.length];
        for (int i = 0; i < values.length; i++)
            fields[i] = lookup(values[i]);
        return newRef(new Arr(dims, MLArrayRef.mxSTRUCT_CLASS, 0, null, null, fieldNames.clone(), fields));
    }

    /** Names an array in the workspace. */
    public static void assign(String name, MLArrayRef ref) {
        synchronized (LOCK) {
            WORKSPACE.put(name, lookup(ref));
        }
    }

    /** system_dependent(45, expr): a reference to the array that expr names, or a number. */
    static MLArrayRef evaluate(String expr) throws EngineException {
        String e = expr.trim();
        Arr a;
        synchronized (LOCK) {
            a = WORKSPACE.get(e);
        }
        if (a != null)
            return newRef(a);
        try {
            // A plain number gives a new 1 x 1 double. Any other text that names no workspace
            // array fails here, where MATLAB would evaluate it as an expression.
            return array(MLArrayRef.mxDOUBLE_CLASS, 0, new int[] { 1, 1 }, new double[] { Double.parseDouble(e) });
        } catch (NumberFormatException notANumber) {
            throw new EngineException("Undefined function or variable '" + e + "'.");
        }
    }

    /** Answers a REF_CMD message: puts its result into it. */
    public static void refCommand(MWMessage msg) {
        int cmd = ((Integer) msg.get("cmd")).intValue();
        long ref = refOf(msg.get("arguments"));
        Arr a;
        synchronized (LOCK) {
            a = REFS.get(ref);
        }
        Object result = null;
        if (a != null) {
            Integer value = (Integer) msg.get("value");
            int index = value == null ? -1 : value.intValue();
            switch (cmd) {
            case 0: // dispose
                synchronized (LOCK) {
                    REFS.remove(ref);
                }
                break;
            case 1: // the data
                result = a.data == null ? null : copy(a.data);
                break;
            case 2: // image data
            case 3: // colour data
                result = pixels(a, cmd == 2);
                break;
            case 4: // cell element
            case 5: // cell element's info
                if (a.cells != null && index >= 0 && index < a.cells.length)
                    result = cmd == 4 ? newRef(a.cells[index]) : info(a.cells[index]);
                break;
            case 6: // is a cell of strings
                result = Boolean.valueOf(isCellStr(a));
                break;
            case 7: // struct field of an element
            case 8: // its info
                Arr f = field(a, (String) msg.get("string"), index);
                if (f != null)
                    result = cmd == 7 ? newRef(f) : info(f);
                break;
            case 9: // field names
                result = a.fieldNames == null ? null : a.fieldNames.clone();
                break;
            default:
                break;
            }
        }
        msg.put("result", result);
    }

    private static Arr field(Arr a, String name, int index) {
        if (a.fieldNames == null || index < 0 || index >= a.numel())
            return null;
        for (int j = 0; j < a.fieldNames.length; j++)
            if (a.fieldNames[j].equals(name))
                return a.fields[index * a.fieldNames.length + j];
        return null;
    }

    private static boolean isCellStr(Arr a) {
        if (a.cells == null)
            return false;
        for (Arr c : a.cells)
            if (c.type != MLArrayRef.mxCHAR_CLASS || c.dims.length != 2 || c.dims[0] > 1)
                return false;
        return true;
    }

    /**
     * An M x N x 3 double (0..1) or uint8 array as packed pixels: image data is 0xAARRGGBB, row
     * by row (the order of a Java image); colour data is 0x00RRGGBB in the engine's column-major
     * element order.
     */
    private static int[] pixels(Arr a, boolean image) {
        if (a.dims.length != 3 || a.dims[2] != 3 || (a.type != MLArrayRef.mxDOUBLE_CLASS && a.type != MLArrayRef.mxUINT8_CLASS))
            return null;
        int m = a.dims[0], n = a.dims[1], plane = m * n;
        int[] out = new int[plane];
        for (int r = 0; r < m; r++) {
            for (int c = 0; c < n; c++) {
                int at = c * m + r;
                int rgb = (channel(a, at) << 16) | (channel(a, at + plane) << 8) | channel(a, at + 2 * plane);
                if (image)
                    out[r * n + c] = 0xFF000000 | rgb;
                else
                    out[at] = rgb;
            }
        }
        return out;
    }

    private static int channel(Arr a, int i) {
        if (a.type == MLArrayRef.mxUINT8_CLASS)
            return ((byte[]) a.data)[i] & 0xFF;
        double v = ((double[]) a.data)[i];
        return (int) Math.round(Math.max(0.0, Math.min(1.0, v)) * 255);
    }

    private static Object copy(Object data) {
        int n = Array.getLength(data);
        Object c = Array.newInstance(data.getClass().getComponentType(), n);
        System.arraycopy(data, 0, c, 0, n);
        return c;
    }

    private static Arr lookup(MLArrayRef ref) {
        synchronized (LOCK) {
            Arr a = REFS.get(refOf(ref));
            if (a == null)
                throw new IllegalArgumentException("not an engine array: " + ref);
            return a;
        }
    }

    /** A new reference to a, made as the engine makes one. */
    private static MLArrayRef newRef(Arr a) {
        long ref;
        synchronized (LOCK) {
            ref = ++sNext;
            REFS.put(ref, a);
        }
        return make(ref, a);
    }

    /** The array's description with no reference (dimensions, class, flags). */
    private static MLArrayRef info(Arr a) {
        return make(0, a);
    }

    private static MLArrayRef make(long ref, Arr a) {
        try {
            return (MLArrayRef) CREATE.invoke(null, ref, a.dims.clone(), a.type, a.flags);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long refOf(Object ref) {
        if (!(ref instanceof MLArrayRef))
            return 0;
        try {
            return ((Long) GET_REF.invoke(ref)).longValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method accessibleMethod(String name, Class<?>... parameterTypes) {
        try {
            Method m = MLArrayRef.class.getDeclaredMethod(name, parameterTypes);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
