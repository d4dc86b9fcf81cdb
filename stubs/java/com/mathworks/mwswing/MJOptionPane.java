/* Stand-in for the maker's Swing option pane com.mathworks.mwswing.MJOptionPane: a plain JOptionPane. */
package com.mathworks.mwswing;

import javax.swing.JOptionPane;

public class MJOptionPane extends JOptionPane {
}
