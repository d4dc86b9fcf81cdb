/*
 * Describes one property by its name, a type code from the constants below, a mode number and an
 * optional array of enum options. The values are set only in the constructors and are read back
 * through the getters.
 */
package com.mathworks.jmi;

import com.mathworks.beans.EnumPair;

public class PropertyInfo
{
    public static final int TYPE_ON_OFF    = 0;
    public static final int TYPE_ENUM      = 1;
    public static final int TYPE_STRING    = 2;
    public static final int TYPE_MATRIX    = 3;
    public static final int TYPE_INTEGER   = 4;
    public static final int TYPE_REAL      = 5;
    public static final int TYPE_NREALS    = 6;
    public static final int TYPE_POINT     = 7;
    public static final int TYPE_POINT3    = 8;
    public static final int TYPE_RECT      = 9;
    public static final int TYPE_COLOR     = 10;
    public static final int TYPE_CTABLE    = 11;
    public static final int TYPE_CALLBACK  = 12;
    public static final int TYPE_FONT_NAME = 13;
    public static final int TYPE_NSTRINGS  = 14;
    public static final int TYPE_TYPE      = 15;
    public static final int TYPE_MESH_COLOR = 16;
    public static final int TYPE_OTHER     = 17;
    /**
     * NUM_TYPES is one past the highest code, so the valid type codes run from 0 through 17.
     */
    public static final int NUM_TYPES      = 18;

    private String fName;
    private int    fType;
    private int    fMode;
    private EnumPair[] fOptions;

    public PropertyInfo( String name )
    {
        fName = name;
        // The name-only constructor sets type and mode to -1, which lies outside the 0 to 17 range
        // of type codes, and leaves the options null.
        fType = -1;
        fMode = -1;
        fOptions = null;
    }
    
    public PropertyInfo( String name, int type, int mode, EnumPair[] options )
    {
        fName = name;
        fType = type;
        fMode = mode;
        fOptions = options;
    }
    
    public String getName() { return fName; }

    public int getType() { return fType; }

    public int getMode() { return fMode; }

    public EnumPair[] getOptions() { return fOptions; }
}
