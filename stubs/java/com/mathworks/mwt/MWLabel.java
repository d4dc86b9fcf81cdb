package com.mathworks.mwt;

import java.awt.Label;

/**
 * Stand-in for the maker's com.mathworks.mwt.MWLabel: an AWT label.
 */
public class MWLabel extends Label {
    public MWLabel(String text) {
        super(text);
    }
}
