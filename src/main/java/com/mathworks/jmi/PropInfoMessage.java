/*
 * Builds a list of property descriptions for a numeric handle and holds it until it is read.
 * Construct with the handle, call sendRequest to fill the list, then read it with getProperties.
 * localRequest produces the list as fixed entries that do not depend on the handle's value.
 */
package com.mathworks.jmi;

import com.mathworks.beans.EnumPair;

/** 
 * Class for synchronous update of PropertyInformation.
 */
public class PropInfoMessage
{
    private double fHandle;
    private PropertyInfo[] fProperties;
    
    public PropInfoMessage( double handle )
    {
        fHandle = handle;
        // Stays null until sendRequest runs, so getProperties returns null before then.
        fProperties = null;
    }

    public void sendRequest()
    {
        fProperties = localRequest( fHandle );
    }

    public PropertyInfo[] getProperties() { return fProperties; }

    private native PropertyInfo[] nativeRequest( double handle );
    
    private PropertyInfo[] localRequest( double handle )
    {
        int numObjs = 7;
        // Each group takes five slots, so seven groups give 35 entries. Group ii starts at 5*ii;
        // for example, group 2 fills indices 10 to 14.
        PropertyInfo[] props = new PropertyInfo[5*numObjs];

        for( int ii = 0; ii < numObjs; ii++ )
        {
            int base = 5 * ii;
            props[base] = new PropertyInfo( "MatrixProperty",
                                            PropertyInfo.TYPE_MATRIX,
                                            0, null );
            EnumPair[] enumOptions = new EnumPair[3];
            enumOptions[0] = new EnumPair("alpha", 0);
            enumOptions[1] = new EnumPair("beta",  1);
            enumOptions[2] = new EnumPair("gamma", 2);
            props[base+1] = new PropertyInfo( "EnumProperty",
                                              PropertyInfo.TYPE_ENUM,
                                              0, enumOptions );
        
            EnumPair[] meshColorOptions = new EnumPair[3];
            meshColorOptions[0] = new EnumPair("none",   0);
            meshColorOptions[1] = new EnumPair("flat",   1);
            meshColorOptions[2] = new EnumPair("interp", 2);
            props[base+2] = new PropertyInfo( "MeshColorProperty",
                                              PropertyInfo.TYPE_MESH_COLOR,
                                              0, meshColorOptions );
        
            // The callback, on/off and matrix entries carry no option list. Only the enum and mesh
            // color entries get three options each, numbered 0 to 2.
            props[base+3] = new PropertyInfo( "Callback",
                                              PropertyInfo.TYPE_CALLBACK,
                                              0, null );
        
            props[base+4] = new PropertyInfo( "OnOffProperty",
                                              PropertyInfo.TYPE_ON_OFF,
                                              0, null );
        }
        return props;
    }
}
