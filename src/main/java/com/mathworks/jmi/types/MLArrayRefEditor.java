package com.mathworks.jmi.types;

import com.mathworks.beans.editors.MWPropertyEditorSupport;
import com.mathworks.jmi.Matlab;
import com.mathworks.util.ResLoader;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;

/**
 * Property editor for MLArrayRef values.
 */

public class MLArrayRefEditor extends MWPropertyEditorSupport {
    /** - see {@link #getIcon }. @variable */
    private static Image sIcon = null;

    /** The custom editor panel. */
    private MLArrayRefEditorPanel fPanel = null;

    /** Contains this value as a cached scalar object. */
    private Object fobjScalar = null;

    /**
     * <p>
     * Returns the icon for this property
     * </p>
     * 
     * @return Image representing this icon (or null, if no icon).
     *  
     */
    public Image getIcon() {
        // Loaded once and shared by all editors through a static field. If loading yields null,
        // the next call tries again.
        if (sIcon == null) {
            ResLoader res = new ResLoader(this.getClass());
            sIcon = res.loadImage("resources/mlarrayref.gif");
        }

        return sIcon;
    }

    // ////////////////////////////////////////////////////////////////////////
    // / MLArrayRefEditor Property Editor Support - begin
    // ////////////////////////////////////////////////////////////////////////

    /**
     * <p>
     * Returns a text description of what type and size this MLArrayRef is.
     * </p>
     * 
     * @return String containing the text description.
     *  
     */
    public synchronized String getAsText() {
        // Returns "" when there is no value, no cached scalar, or a cached scalar whose array type
        // does not match the MATLAB type.
        String str = "";

        MLArrayRef mlar = (MLArrayRef) getValue();
        String s = null;
        Object obj = null;
        int ival = 0;
        if (mlar != null) {
            // only real 1-by-1 arrays are shown as scalar values
            int[] dims = mlar.getDimensions();
            // Only real 1x1 arrays are shown as a value. For example, a 1x1 complex double prints
            // "[1x1  double array (complex)]", and a 2x2 prints its shape.
            if (mlar.isComplex() || dims == null || dims.length != 2 || dims[0] != 1 || dims[1] != 1) {
                str += mlar.toString();
            } else {
                // The value comes only from the cache filled by setCachedScalar. MATLAB is never
                // queried here.
                obj = getCachedScalar();
                if (obj != null) {
                    int type = mlar.getType();

                    // convert the objects to string types
                    switch (type) {
                    case MLArrayRef.mxDOUBLE_CLASS:
                        // obj is now only a number = double
                        if (obj instanceof double[])
                        {
                            // Doubles print with no type wrapper, for example "3.5".
                            str = Double.toString(((double[]) obj)[0]);
                        }
                        break;
                        
                    case MLArrayRef.mxSINGLE_CLASS:
                        // obj is now only a number = float
                        if (obj instanceof float[])
                        {
                            float f = ((float[]) obj)[0];
                            // For example "single(2.5)".
                            s = "single(" + Float.toString(f) + ")";
                            str = s;
                        }
                        break;

                    case MLArrayRef.mxLOGICAL_CLASS:
                        // obj is now only a number = boolean
                        if (obj instanceof boolean[])
                        {
                            boolean val = ((boolean[]) obj)[0];
                            // For example "boolean(true)".
                            s = "boolean(" + val + ")";
                            str = s;
                        }
                        break;

                    case MLArrayRef.mxINT8_CLASS:
                    case MLArrayRef.mxUINT8_CLASS:
                        // obj is now only a number = byte
                        // need to use short since Java does not support
                        // unsigned types
                        if (obj instanceof byte[])
                        {
                            byte bval = ((byte[]) obj)[0];
                            // Widening to short keeps the sign, so the unsigned case can be
                            // corrected. For example, byte -1 becomes 255 and prints "uint8(255)".
                            short sval = bval;
                            s = "int8";
                            if (type == MLArrayRef.mxUINT8_CLASS) {
                                if (bval < 0) {
                                    // the -128 e.g. has to be a 128
                                    sval += 256;
                                }
                                s = 'u' + s;
                            }
                            s = s + "(" + Short.toString(sval) + ")";
                            str = s;
                        }
                        break;

                    case MLArrayRef.mxINT16_CLASS:
                    case MLArrayRef.mxUINT16_CLASS:
                        // obj is now only a number = short
                        // need to use int since Java does not support
                        // unsigned types
                        if (obj instanceof short[])
                        {
                            short sval = ((short[]) obj)[0];
                            ival = sval;
                            s = "int16";
                            if (type == MLArrayRef.mxUINT16_CLASS) {
                                if (sval < 0) {
                                    // For example, short -1 becomes 65535 and prints
                                    // "uint16(65535)".
                                    ival += 65536;
                                }
                                s = 'u' + s;
                            }
                            s = s + "(" + Integer.toString(ival) + ")";
                            str = s;
                        }
                        break;

                    case MLArrayRef.mxINT32_CLASS:
                    case MLArrayRef.mxUINT32_CLASS:
                        // obj is now only a number = int
                        // need to use long since Java does not support
                        // unsigned types
                        if (obj instanceof int[])
                        {
                            ival = ((int[]) obj)[0];
                            long lval = ival;
                            s = "int32";
                            if (type == MLArrayRef.mxUINT32_CLASS) {
                                if (ival < 0) {
                                    // For example, int -1 becomes 4294967295 and prints
                                    // "uint32(4294967295)".
                                    lval += 4294967296L; // 0x0100000000
                                }
                                s = 'u' + s;
                            }
                            s = s + "(" + Long.toString(lval) + ")";
                            str = s;
                        }
                        break;

                    case MLArrayRef.mxINT64_CLASS:
                    case MLArrayRef.mxUINT64_CLASS:
                        // obj is now only a number = long
                        if (obj instanceof long[])
                        {
                            long lval = ((long[]) obj)[0];
                            String digits = Long.toString(lval);
                            s = "int64";
                            if (type == MLArrayRef.mxUINT64_CLASS) {
                                if (lval < 0L) {
                                    // no Java type holds this value: its bits are
                                    // printed as unsigned, e.g. -1 as 18446744073709551615
                                    digits = Long.toUnsignedString(lval);
                                }
                                s = 'u' + s;
                            }
                            s = s + "(" + digits + ")";
                            str = s;
                        }
                        break;

                    // Other types, such as char, cell or struct, fall back to toString().
                    default:
                        str = mlar.toString();
                    }
                }
            }
        }

        return str;
    }

    /**
     * Returns the cached scalar or null. The cached scalar is only cached on
     * the Java thread in Java types, in case the Property Inspector is open.
     * May be of type boolean[1], byte[1], short[1], int[1], long[1], float[1]
     * or double[1].
     * 
     * @return The cached scalar object or null.
     *  
     */
    public Object getCachedScalar() {
        return fobjScalar;
    }

    /**
     * Sets the cached scalar to the new value. The scalar should be ideally a
     * of type boolean[1], byte[1], short[1], int[1], long[1], float[1] or
     * double[1].
     *  
     */
    public void setCachedScalar(Object obj) {
        fobjScalar = obj;
    }

    /**
     * <p>
     * Sets the value of this object via a text description.
     * </p>
     * 
     * @param text
     *            the text description of the new value.
     *  
     */
    public void setAsText(final String text) {
        // Returns at once. The value changes later, on the MATLAB thread.
        Matlab.whenMatlabReady(new Runnable() {
            public void run() {
                // now we really want to set the text - on the Matlab thread
                setAsText_MatlabThread(text);
            }
        });
    }

    /**
     * <p>
     * Sets the value of this object via a text description. Beeps if the
     * text could not be evaluated.
     * </p>
     * 
     * @param text
     *            the text description of the new value.
     *  
     */
    private void setAsText_MatlabThread(String text) {
        MLArrayRef mlar = null;
        Object args[] = new Object[1];
        Matlab matlab = new Matlab();

        // Null or empty text is ignored without a beep.
        if (text != null && text.length() > 0 && text != "") {
            String expr = text;

            try {
                // invoke Matlab to evaluate
                args[0] = "system_dependent(45," + expr + ")";
                mlar = (MLArrayRef) Matlab.mtFeval("eval", args, 1);
            } catch (Exception ex) // catch all
            {
            }

            // we either have a result or an error
            if (mlar != null) {
                setValue(mlar); // take the mlar and change onscreen
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // / MLArrayRefEditor Property Editor Support - end
    // ////////////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////////////
    // / MLArrayRefEditor Custom Editor Support - begin
    // ////////////////////////////////////////////////////////////////////////

    /**
     * <p>
     * Does this object provide an editor that will be shown in-place?
     * </p>
     * 
     * @return boolean true if the editor is provided in-place.
     *  
     */
    public boolean supportsInPlaceEditing() {
        return true;
    }

    /**
     * <p>
     * Does this object provide a custom editor?
     * </p>
     * 
     * @return boolean true if the editor is custom.
     *  
     */
    public boolean supportsCustomEditor() {
        return true;
    }

    /**
     * <p>
     * Get the custom editor for this object.
     * </p>
     * 
     * @return the custom editor.
     *  
     */
    public Component getCustomEditor() {
        MLArrayRef ref = (MLArrayRef) getValue();

        if (fPanel == null) {
            // The panel is created once and reused. Later calls only point it at the current
            // value.
            fPanel = new MLArrayRefEditorPanel(ref);
        } else {
            fPanel.setRef(ref);
        }

        return fPanel;
    }

    /**
     * Returns true. The canApply property indicates whether the custom editor
     * provided by this property editor can can apply its value to the object or
     * not.
     * 
     * @return the actual apply status
     */
    public boolean canApply() {
        return true;
    }

    /**
     * Applies the value held by the custom editor panel.
     */
    public void apply() {
        // With no panel yet, applying sets the value to null.
        setValue(fPanel != null ? fPanel.getRef() : null);
    }

    // ////////////////////////////////////////////////////////////////////////
    // / MLArrayRefEditor Custom Editor Support - end
    // ////////////////////////////////////////////////////////////////////////
}
