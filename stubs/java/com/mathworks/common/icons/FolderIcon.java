/* Stand-in for the maker's folder icons com.mathworks.common.icons.FolderIcon: a blank
 * 16x16 placeholder, the image can't be had. */
package com.mathworks.common.icons;

import java.awt.image.BufferedImage;
import javax.swing.ImageIcon;

public enum FolderIcon {
    CLOSED;

    private final ImageIcon fIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), name());

    public ImageIcon getIcon() {
        return fIcon;
    }
}
