package com.mathworks.mwt;

import java.awt.TextField;

/**
 * Stand-in for the maker's com.mathworks.mwt.MWTextField: an AWT text field.
 */
public class MWTextField extends TextField {
    public MWTextField(int columns) {
        super(columns);
    }
}
