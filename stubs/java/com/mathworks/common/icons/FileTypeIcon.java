/* Stand-in for the maker's file-type icons com.mathworks.common.icons.FileTypeIcon: the
 * images can't be had, so each is a blank 16x16 placeholder of its own. */
package com.mathworks.common.icons;

import java.awt.image.BufferedImage;
import javax.swing.ImageIcon;

public enum FileTypeIcon {
    M, MAT, P, MDL, HTML, GENERIC, PDF, DATA, DOCUMENT, FIG, MATLAB_PROJECT;

    private final ImageIcon fIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), name());

    public ImageIcon getIcon() {
        return fIcon;
    }
}
