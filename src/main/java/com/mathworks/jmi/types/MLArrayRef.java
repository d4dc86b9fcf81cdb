package com.mathworks.jmi.types;

import com.mathworks.jmi.MatlabLooper;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.MatlabMCRFactory;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.services.message.MWMessage;

import java.util.Vector;

/**
 * <B>MLArrayRef</B> is the Java wrapper for the Matlab Array Reference type.
 * <BR>
 * <BR>
 * Matlab Array Reference objects are created by the Matlab Java API. The API
 * will create objects of type MLArrayRef and pass them to methods and scripts.
 * Methods (especially Editors and Viewers) should use these objects to obtain
 * information about Matlab objects and the arrays they represents. The methods
 * provided by this class are used by the API to query the underlying Matlab
 * objects and the arrays they represents.
 * <BR>
 * <BR>
 * In order to access the information a developer always has to do this on the
 * Matlab thread. Therefore the API mostly turns each call into a asynchronous
 * looper call. Each getter has access methods which are always safe to call,
 * even they are a looper call. Wrong calls will return something which is safe
 * the programmer. On most calls it will return either null, 0 or an empty array
 * if the information could not be obtained. This value should be used by the
 * programmer to see if the call was successful.
 */
public class MLArrayRef implements Runnable {

    /** type indicator. @variable */
    public static final int mxUNKNOWN_CLASS = 0;
    /** type indicator. @variable */
    public static final int mxCELL_CLASS = 1;
    /** type indicator. @variable */
    public static final int mxSTRUCT_CLASS = 2;
    /** type indicator. @variable */
    public static final int mxLOGICAL_CLASS = 3;
    /** type indicator. @variable */
    public static final int mxCHAR_CLASS = 4;
    /** type indicator. @variable */
    private static final int mxSPARSE_CLASS = 5;
    /** type indicator. @variable */
    public static final int mxDOUBLE_CLASS = 6;
    /** type indicator. @variable */
    public static final int mxSINGLE_CLASS = 7;
    /** type indicator. @variable */
    public static final int mxINT8_CLASS = 8;
    /** type indicator. @variable */
    public static final int mxUINT8_CLASS = 9;
    /** type indicator. @variable */
    public static final int mxINT16_CLASS = 10;
    /** type indicator. @variable */
    public static final int mxUINT16_CLASS = 11;
    /** type indicator. @variable */
    public static final int mxINT32_CLASS = 12;
    /** type indicator. @variable */
    public static final int mxUINT32_CLASS = 13;
    /** type indicator. @variable */
    public static final int mxINT64_CLASS = 14;
    /** type indicator. @variable */
    public static final int mxUINT64_CLASS = 15;
    /** type indicator. @variable */
    public static final int mxFUNCTION_CLASS = 16;

    /** type indicator. @variable */
    public static final int mxOPAQUE_CLASS = 17;
    /** type indicator. @variable */
    public static final int mxOBJECT_CLASS = 18;
  
    /** attribute flag. @variable */
    public static final int COMPLEX = 0x0001;
    /** attribute flag. @variable */
    public static final int SPARSE = 0x0002;
    
    /** cmd that takes the array to be worked on. @variable */
    private static final int REF_CMD = -15;

    /** cmd index. @variable */
    private static final int DISPOSE = 0;
    /** cmd index. @variable */
    private static final int GET_DATA = 1;
    /** cmd index. @variable */
    private static final int CONVERT_IMAGEDATA = 2;
    /** cmd index. @variable */
    private static final int CONVERT_CDATA = 3;
    /** cmd index. @variable */
    private static final int CELL_AT = 4;
    /** cmd index. @variable */
    private static final int CELL_INFO_AT = 5;
    /** cmd index. @variable */
    private static final int IS_CELL_STR = 6;
    /** cmd index. @variable */
    private static final int FIELD_AT = 7;
    /** cmd index. @variable */
    private static final int FIELD_INFO_AT = 8;
    /** cmd index. @variable */
    private static final int FIELD_NAMES = 9;

    /** - see {@link #getRef}. @variable */
    private long fRef;
    /**
     * - see {@link #isComplex
     * }, {@link #isSparse }. @variable
     */
    private int fAttributes;

    /** - see {@link #getType
     * }. @variable */
    private int fType;
    /**
     * - see {@link #getDimensions
     * }. @variable */
    private int[] fDims;

    /** For finding the right matlab mcr. @variable */
    private MatlabMCR fMatlabMCR = MatlabMCRFactory
            .getForCurrentMCR();

    // ////////////////////////////////////////////////////////////////////////
    // / MLArrayRef Constructors - begin
    // ////////////////////////////////////////////////////////////////////////

    /**
     * This function is used by the API to create MLArrayRef objects. Use this
     * function to create and MLArrayRef object. It will store the information
     * passed in the params.
     * 
     * @param ref
     *            The associated matlab pointer object.
     * @param dims
     *            The dimensions of the Matlab array.
     * @param type
     *            The type of the object.
     * @param flags
     *            Flags to identify attributes like complex or sparse.
     * @return An Object of class MLArrayRef.
     */
    private static Object createMLArrayRef(long ref, int[] dims, int type,
            int flags) {
        // Fields are set as given, with no range check on type or dims. A ref of 0 leaves the
        // object Java-only, so all native queries return null or false.
        MLArrayRef r = new MLArrayRef();
        r.fRef = ref;
        r.fDims = dims;
        r.fType = type;
        r.fAttributes = flags;

        return r;
    }

    /**
     * Returns the pointer to the matlab object. 
     * 
     * @return The pointer to the matlab object.
     */
    private long getRef() {
        return fRef;
    }

    /**
     * This constructor creates an empty MLArrayRef. Use this constructor to
     * create a "proxy" MLArrayRef from Java code. The use of these proxy
     * objects is not recommended in any other context.
     *  
     */
    public MLArrayRef() {
    }

    /**
     * This constructor creates a MLArrayRef. Use this constructor to create a
     * "proxy" MLArrayRef from Java code. The use of these proxy objects is not
     * recommended in any other context.
     * 
     * @param type
     *            Type of the MLArrayRef.
     */
    public MLArrayRef(int type) {
        // Only types 1 to 18 are accepted and get a 0x0 shape, so isEmpty() is true. Any other
        // value, including mxUNKNOWN_CLASS, leaves fType 0 and fDims null, and toString() gives
        // "[invalid]".
        if (type >= mxCELL_CLASS && type <= mxOBJECT_CLASS) {
            fType = type;
            fDims = new int[2];
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // / MLArrayRef Constructors - end
    // ////////////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////////////
    // / MLArrayRef Image Data Conversion - begin
    // ////////////////////////////////////////////////////////////////////////

    /** Helper method. */
    private static int[] convert2ImageData(MLArrayRef r, boolean doCData) {
        // Only a native M x N x 3 double or uint8 array is posted. For example, dims {480,640,3}
        // pass, while {480,640} or {480,640,4} return null with no message sent.
        int imgData[] = null;

        // Make sure we have a valid ref and dimensions and type
        if (r != null && r.fRef != 0 && r.getNDimensions() == 3 && r.fDims[2] == 3 && (r.isDouble() || r.isUint8())) {
            // call the looper
            MWMessage msg = new MWMessage(REF_CMD);
            if (!doCData) {
                msg.addInteger("cmd", CONVERT_IMAGEDATA);
            } else {
                msg.addInteger("cmd", CONVERT_CDATA);
            }
            msg.addObject("arguments", r);
            // The result is read from the same message right after posting. A null result is
            // passed through to the caller.
            MatlabLooper.postMatlabMessage(msg);

            imgData = (int[]) msg.findData("result");
        }

        return imgData;
    }

    /**
     * Creates a image from a MLArrayRef (if possible). If the image can not be
     * created, null will be returned. In order to create an image the matlab
     * object has to be a matrix of the size M x N x 3, where there is no
     * restriction on M and N. The valid Matlab primitive types are double and
     * uint8.
     * 
     * @return an image as an integer array
     */
    public static int[] convertImageData(MLArrayRef r) {
        return convert2ImageData(r, false);
    }

    /**
     * Returns a array of ints out of a MLArrayRef. If the array can not be
     * created, a null will be returned. In order to create a array of ints the
     * Matlab object (the MLArrayRef) has to be a double or uint8 matrix of the
     * size M x N x 3.
     * 
     * @return An array of ints. Null is returned when the vector can not be
     *         created.
     */
    public static int[] convertCData(MLArrayRef r) {
        return convert2ImageData(r, true);
    }

    // ////////////////////////////////////////////////////////////////////////
    // / MLArrayRef Image Data Conversion - end
    // ////////////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////////////
    // / MLArrayRef dispose - begin
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Helper method.
     * 
     * 
     */
    private static void doDispose(MLArrayRef r) {

        // call the looper
        if (r.fRef != 0) {
            // The native release is posted only while a ref is held. Zeroing fRef afterwards means
            // a second dispose, such as from finalize after an explicit call, posts nothing.
            MWMessage msg = new MWMessage(REF_CMD);
            msg.addInteger("cmd", DISPOSE);
            msg.addObject("arguments", r);
            MatlabLooper.postMatlabMessage(msg);

            // set the pointer to null
            r.fRef = 0;
        }

        // release the other variables
        r.fDims = null;
        // Dims and type are cleared on every path. After dispose the object therefore reports
        // mxUNKNOWN_CLASS, zero dimensions and "[invalid]".
        r.fType = 0;
    }

    /**
     * Helper method.
     * 
     * 
     */
    private static Object doGetData(MLArrayRef r) {
        Object o = null;

        // Without a native ref nothing is posted and null is returned.
        if (r.fRef != 0) {
            MWMessage msg = new MWMessage(REF_CMD);
            msg.addInteger("cmd", GET_DATA);
            msg.addObject("arguments", r);
            MatlabLooper.postMatlabMessage(msg);

            o = msg.findData("result");
        }

        return o;
    }

    // ////////////////////////////////////////////////////////////////////////
    // / Lower layer access - begin
    // ////////////////////////////////////////////////////////////////////////

    /** Is true when a dispose is pending. */
    private static boolean sDisposePending = false;

    /** Contains the MLArrayRef object to be disposed. */
    private static Vector sDispose;

    /**
     * a helper method for the looper call
     * 
     * 
     */
    private static void doRun() {
        // The flag reset and the drain run under the same lock that dispose() takes. Any object
        // queued after this pass therefore sees the flag false and schedules a new run.
        synchronized (sDispose) {
            sDisposePending = false;

            while (sDispose.size() > 0) {
                // Objects are disposed in the order they were queued.
                MLArrayRef obj = (MLArrayRef) sDispose.elementAt(0);
                sDispose.removeElementAt(0);

                doDispose(obj);
            }
        }
    }

    /**
     * Disposes all MLArrayRef objects queued for disposal. Runs on the Matlab
     * thread.
     *  
     */
    public void run() {
        // Drains the whole shared static queue, not just this instance.
        doRun();
    }

    /**
     * Will be called to dispose the Java MLArrayRef object and therefore also
     * the native part of this object. It always should be called when this
     * object is not used anymore. The called that owns this object has to do
     * this - it means he had to clear the method and create a new object. If
     * this array is an array only consisting of Java objects the dispose method
     * will do nothing. In other cases a looper call will be done.
     *  
     */
    public void dispose() {
        // No native object exists, so clearing the Java fields is enough and may happen on any
        // thread.
        if (fRef == 0) {
            // do it immediately - this means that the MLArrayObject was not
            // yet mapped to any native object.
            doDispose(this);

            return;
        }

        // test if we have the matlab thread and if so
        if (NativeMatlab.nativeIsMatlabThread()) {
            // do it immediately
            doDispose(this);
        } else {
            // created once, under a lock, so two first disposes share one queue
            synchronized (MLArrayRef.class) {
                if (sDispose == null) {
                    sDispose = new Vector();
                }
            }

            // The enqueue and the flag test must be atomic with doRun's reset. Otherwise an object
            // could be queued after the drain while the flag still reads true, and it would never
            // be released.
            synchronized (sDispose) {
                // this has to be synced because of the test against
                // sDisposePending

                // add this to the disposed list
                sDispose.addElement(this);

                if (!sDisposePending) {
                    // we need to inform the matlab thread to dispose this object

                    // we are now pending since this object has been added
                    sDisposePending = true;

                    // Only the first object queued since the last drain schedules a run. For
                    // example, three disposes before MATLAB is ready post one runnable that
                    // releases all three. This instance serves only as the Runnable.
                    fMatlabMCR.whenMatlabReady(this);
                }
            }
        }
    }

    /**
     * This method is called by GC. It will call {@link #dispose} in order to
     * clean the event queue of the matlab thread.
     *  
     */
    public void finalize() {
        // we need to get the matlab thread to dispose this object
        dispose();
    }

    /**
     * Will convert the Matlab array to an Java array primitive objects. If this
     * object is not a primitive this method has to return null. Also null will
     * returned if the data is invalid for some reason. The call is also invalid
     * if this call is not performed from the Matlab Thread.
     * 
     * @return null if there is invalid data in the array. Otherwise if the data
     *         is valid the primitive output will be returned.
     */
    public Object getData() {
        Object obj = null;

        // Off the MATLAB thread this returns null without posting anything.
        if (fRef != 0) {
            if (NativeMatlab.nativeIsMatlabThread()) {
                obj = doGetData(this);
            }
        }

        return obj;
    }

    /**
     * 
     * @return The dimensions of the Matlab array. This has to be always a array
     *         of length two or more.
     * 
     * <dl>
     * <dt><b>See Also: </b></dt>
     * <dd>{@link #getNDimensions }, {@link #getM }, {@link #getN }</dd>
     * </dl>
     */
    public int[] getDimensions() {
        // Returns a copy, so callers cannot change the stored shape. It is null after dispose or
        // for an invalid type.
        int[] d = null;

        if (fDims != null) {
            d = new int[fDims.length];
            System.arraycopy(fDims, 0, d, 0, fDims.length);
        }

        return d;
    }

    /**
     * Returns first entry in the dimension array. In most cases it will be
     * correct to call {@link #getDimensions getDimensions()[0]}.
     * 
     * @return The number of rows (M) returned by getDimensions()[0].
     *  
     */
    public int getM() {
        int m = 0;

        if (fDims != null) {
            // 0 when there are no dims.
            m = fDims[0];
        }

        return m;
    }

    /**
     * Returns the second entry of the dimension array. In other words this
     * method returns the number of columns (N) either for a array m-by-n or for
     * a array m-by-n-by...-a or m-by-n-by...-a-by-z. In case there are only
     * n-dims > 2, this method will be treat the whole array as vector and return
     * the correct number of entries.
     * 
     * @return number of columns - e.g. for a array l-by-m-by-n it will return
     *         (m * n)
     *  
     */
    public int getN() {
        int n = 0;

        if (fDims != null) {
            // With more than two dims, the result is the product of every entry after the first.
            // For example, {2,3,4} gives 12.
            if (fDims.length > 2) {
                n = 1;
                for (int i = 1; i < fDims.length; ++i) {
                    n *= fDims[i];
                }
            } else {
                // Relies on fDims having at least two entries.
                n = fDims[1];
            }
        }

        return n;
    }

    /**
     * Returns the number of dimensions of this array.
     * 
     * @return number of dimensions
     *  
     */
    public int getNDimensions() {
        int nd = 0;

        if (fDims != null) {
            nd = fDims.length;
        }

        return nd;
    }

    /**
     * Use this method to determine the type of the Java object.
     * 
     * @return The type of the MLArrayRef type. See public fields mxx_CLASS of
     *         MLArrayRef.
     *  
     */
    public int getType() {
        return fType;
    }

    /**
     * Use this method to determine the if the ML array is empty.
     * 
     * @return True, if this is a Matlab empty array, otherwise false.
     */
    public boolean isEmpty() {
        // With no dims (disposed or invalid type), getN() is 0, so this is true.
        return (getM() == 0 || getN() == 0);
    }

    /**
     * @return True, if the type is a Matlab cell, otherwise false.
     *  
     */
    public boolean isCell() {
        return (fType == mxCELL_CLASS);
    }

    /**
     * 
     * @return True, if the type is a Matlab char, otherwise false.
     *  
     */
    public boolean isChar() {
        return (fType == mxCHAR_CLASS);
    }

    /**
     * 
     * @return True, if this Matlab object is a primitive and is complex,
     *         otherwise false.
     */
    public boolean isComplex() {
        // COMPLEX and SPARSE are independent bits; both may be set.
        return (fAttributes & COMPLEX) != 0;
    }

    /**
     * 
     * @return True, if this Matlab object is a primitive and is sparse,
     *         otherwise false.
     */
    public boolean isSparse() {
        return (fAttributes & SPARSE) != 0;
    }

    /**
     * @return True, if the type is a Matlab struct, otherwise false.
     *  
     */
    public boolean isStruct() {
        return (fType == mxSTRUCT_CLASS);
    }

    // //////////////////////////////////////////////////////////////////////////
    // MLArrayRef getter Java data type - end
    // //////////////////////////////////////////////////////////////////////////

    // //////////////////////////////////////////////////////////////////////////
    // MLArrayRef type checker - begin
    // //////////////////////////////////////////////////////////////////////////

    /**
     * 
     * @return True, if this Matlab object is a primitive and has the type
     *         double, otherwise false.
     *  
     */
    public boolean isDouble() {
        return (fType == mxDOUBLE_CLASS);
    }

    /**
     * 
     * @return True, if this Matlab object is a primitive and has the type
     *         single, otherwise false.
     *  
     */
    public boolean isSingle() {
        return (fType == mxSINGLE_CLASS);
    }

    /**
     * 
     * @return True, if this Matlab object is a primitive and has the type
     *         int8, otherwise false.
     *  
     */
    public boolean isInt8() {
        return (fType == mxINT8_CLASS);
    }

    /**
     * 
     * @return True, if this Matlab object is a primitive and has the type
     *         unsigned int8, otherwise false.
     *  
     */
    public boolean isUint8() {
        return (fType == mxUINT8_CLASS);
    }

    /**
     * 
     * @return True, if this Matlab object is a primitive and has the type
     *         int16, otherwise false.
     *  
     */
    public boolean isInt16() {
        return (fType == mxINT16_CLASS);
    }

    /**
     * 
     * @return True, if this Matlab object is a primitive and has the type
     *         uint16, otherwise false.
     *  
     */
    public boolean isUint16() {
        return (fType == mxUINT16_CLASS);
    }

    /**
     * 
     * @return True, if this Matlab object is a primitive and has the type
     *         int32, otherwise false.
     *  
     */
    public boolean isInt32() {
        return (fType == mxINT32_CLASS);
    }

    /**
     * 
     * @return True, if this Matlab object is a primitive and has the type
     *         uint32, otherwise false.
     *  
     */
    public boolean isUint32() {
        return (fType == mxUINT32_CLASS);
    }

    /**
     * 
     * @return True, if this Matlab object is a primitive and has the type
     *         int64, otherwise false.
     *  
     */
    public boolean isInt64() {
        return (fType == mxINT64_CLASS);
    }

    /**
     * 
     * @return True, if this Matlab object is a primitive and has the type
     *         UINT64, otherwise false.
     *  
     */
    public boolean isUint64() {
        return (fType == mxUINT64_CLASS);
    }

    /**
     * @return True, if this Matlab object is an object, otherwise false.
     */
    public boolean isObject() {
        return (fType == mxOBJECT_CLASS);
    }
    
    /**
     * @return True, if this Matlab object is opaque, otherwise false.
     */
    public boolean isOpaque() {
        return (fType == mxOPAQUE_CLASS);
    }

    /**
     * 
     * @return True, if this Matlab object is a primitive and has the type
     *         logical, otherwise false.
     *  
     */
    public boolean isLogical() {
        return (fType == mxLOGICAL_CLASS);
    }

    /**
     * 
     * @return True, if this Matlab object is a function object, otherwise
     *         false.
     *  
     */
    public boolean isFunctionObject() {
        return (fType == mxFUNCTION_CLASS);
    }

    /**
     * 
     * @return True, if this Matlab object has the type unknown, otherwise
     *         false.
     *  
     */
    public boolean isUnknown() {
        return (fType == mxUNKNOWN_CLASS);
    }

    /** Helper method. */
    private final String typeToString(int type) {
        String name = null;

        // Any value outside the declared constants maps to "unknown".
        switch (type) {
        case mxUNKNOWN_CLASS:
            name = "unknown";
            break;
        case mxCELL_CLASS:
            name = "cell";
            break;
        case mxSTRUCT_CLASS:
            name = "struct";
            break;
        case mxLOGICAL_CLASS:
            name = "logical";
            break;
        case mxCHAR_CLASS:
            name = "char";
            break;
        case mxSPARSE_CLASS:
            name = "sparse";
            break;
        case mxDOUBLE_CLASS:
            name = "double";
            break;
        case mxSINGLE_CLASS:
            name = "single";
            break;
        case mxINT8_CLASS:
            name = "int8";
            break;
        case mxUINT8_CLASS:
            name = "uint8";
            break;
        case mxINT16_CLASS:
            name = "int16";
            break;
        case mxUINT16_CLASS:
            name = "uint16";
            break;
        case mxINT32_CLASS:
            name = "int32";
            break;
        case mxUINT32_CLASS:
            name = "uint32";
            break;
        case mxINT64_CLASS:
            name = "int64";
            break;
        case mxUINT64_CLASS:
            name = "uint64";
            break;
        case mxFUNCTION_CLASS:
            name = "function_handle";
            break;
        case mxOPAQUE_CLASS:
            name = "opaque";
            break;
        case mxOBJECT_CLASS:
            name = "object";
            break;
        default:
            name = "unknown";
            break;
        }

        return name;
    }

    // ////////////////////////////////////////////////////////////////////////
    // / MLArrayRef type checker - end
    // ////////////////////////////////////////////////////////////////////////

    /**
     * @return A string which best describes this object and the Type and
     *         Dimensions of the Matlab object.
     *  
     */
    public String toString() {
        StringBuffer str = new StringBuffer();

        if (fDims != null) {
            str.append('[');

            // More than three dims print only the count, for example {2,3,4,5} gives "[4D  double
            // array]". Two or three dims print sizes, for example "[480x640x3  uint8 array]".
            if (fDims.length > 3) {
                str.append(fDims.length);
                str.append('D');
            } else {
                str.append(fDims[0]);
                str.append('x');
                str.append(fDims[1]);

                if (fDims.length == 3) {
                    str.append('x');
                    str.append(fDims[2]);
                }
            }

            str.append("  ");
            str.append(typeToString(fType));
            str.append(" array");

            // Both bits together print " (sparse complex)".
            if (isSparse()) {
                str.append(" (sparse");
                if (isComplex()) {
                    str.append(" complex");
                }
                str.append(")");
            } else if (isComplex()) {
                str.append(" (complex)");
            }

            str.append(']');
        } else {
            str.append("[invalid]");
        }

        return str.toString();
    }

    /**
     * Returns false if this Matlab object is not a Matlab Cell object.
     * 
     * @return True, if the type is a Matlab cell only containing strings,
     *         otherwise false.
     *  
     */
    public boolean isCellStr() {
        // Returns false without posting when this is not a cell or has no native ref. A null
        // result also reads as false.
        Boolean b = null;

        // do the job on the Matlab thread
        if (isCell() && (fRef != 0)) {
            MWMessage msg = new MWMessage(REF_CMD);
            msg.addInteger("cmd", IS_CELL_STR);
            msg.addObject("arguments", this);
            MatlabLooper.postMatlabMessage(msg);

            b = (Boolean) msg.findData("result");
        }

        return (b != null) ? b.booleanValue() : false;
    }

    /**
     * Returns a info or null if not a Matlab Cell. If possible this information
     * will be from the Java cache (if data already converted) otherwise from
     * Matlab.
     * 
     * @param index
     *            The Cell element to get information/query.
     * @return An MLArrayRef or null.
     *  
     */
    public MLArrayRef cellInfoAt(int index) {
        return doCellAt(CELL_INFO_AT, index);
    }

    /**
     * Returns an MLArrayRef or null. This call will always be queried from
     * Matlab from the Matlab Thread!
     * 
     * @param index
     *            The Cell element to get information from.
     * @return An MLArrayRef or null.
     *  
     */
    public MLArrayRef cellAt(int index) {
        return doCellAt(CELL_AT, index);
    }

    /**
     * Helper method
     *  
     */
    private MLArrayRef doCellAt(int cmd, int index) {
        MLArrayRef obj = null;

        // CELL_AT is only posted from the MATLAB thread, while CELL_INFO_AT may be posted from any
        // thread. Any other case returns null.
        if (isCell() && (fRef != 0) && (cmd != CELL_AT || NativeMatlab.nativeIsMatlabThread())) {
            // call the looper
            MWMessage msg = new MWMessage(REF_CMD);
            msg.addInteger("cmd", cmd);
            msg.addInteger("value", index);
            msg.addObject("arguments", this);
            MatlabLooper.postMatlabMessage(msg);

            obj = (MLArrayRef) msg.findData("result");
        }

        return obj;
    }

    /**
     * Returns null if not a Matlab struct.
     * 
     * @return All the struct object field names as an array of strings or null.
     *  
     */
    public String[] fieldNames() {
        String[] names = null;

        // do the job on the Matlab thread
        if (isStruct() && (fRef != 0)) {
            MWMessage msg = new MWMessage(REF_CMD);
            msg.addInteger("cmd", FIELD_NAMES);
            msg.addObject("arguments", this);
            MatlabLooper.postMatlabMessage(msg);

            // null when this is not a struct, has no native ref, or the result is empty.
            names = (String[]) msg.findData("result");
        }

        return names;
    }

    /**
     * Will try to get information of the struct element at a given field name.
     * 
     * @param field
     *            The name of the struct object field name.
     * @param index
     *            The struct element to get information/query.
     * @return An MLArrayRef or null.
     *  
     */
    public MLArrayRef fieldInfoAt(String field, int index) {
        return doFieldAt(FIELD_INFO_AT, field, index);
    }

    /**
     * Will try to return a MLArrayRef at a given field name.
     * 
     * @param field
     *            The name of the struct object field name.
     * @param index
     *            The struct element to get information/query.
     * @return An MLArrayRef or null.
     *  
     */
    public MLArrayRef fieldAt(String field, int index) {
        return doFieldAt(FIELD_AT, field, index);
    }

    /**
     * Helper method.
     *  
     */
    private MLArrayRef doFieldAt(int cmd, String field, int index) {
        MLArrayRef obj = null;

        // do the job on the Matlab thread
        if (isStruct() && (fRef != 0) && (cmd != FIELD_AT || NativeMatlab.nativeIsMatlabThread())) {
            MWMessage msg = new MWMessage(REF_CMD);
            msg.addInteger("cmd", cmd);
            msg.addInteger("value", index); // struct element - NOT the field
            msg.addObject("string", field); // struct field name
            msg.addObject("arguments", this); // this object - NOT the field
            MatlabLooper.postMatlabMessage(msg);

            obj = (MLArrayRef) msg.findData("result");
        }

        return obj;
    }
}
