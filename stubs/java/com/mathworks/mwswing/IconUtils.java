/* Stand-in for the maker's com.mathworks.mwswing.IconUtils: an icon of the same size drawn
 * moved by (dx, dy). */
package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public final class IconUtils {
    private IconUtils() {
    }

    public static Icon move(final Icon icon, final int dx, final int dy) {
        return new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                icon.paintIcon(c, g, x + dx, y + dy);
            }

            public int getIconWidth() {
                return icon.getIconWidth();
            }

            public int getIconHeight() {
                return icon.getIconHeight();
            }
        };
    }
}
