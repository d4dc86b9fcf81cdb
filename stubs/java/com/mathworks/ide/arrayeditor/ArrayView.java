/*
 * Stand-in for the maker's array editor view com.mathworks.ide.arrayeditor.ArrayView, which
 * types/MLArrayRefEditorPanel looks up by name: shows the engine array that a reference stands
 * for (its size and class), keeps the size that the user types into the panel, and tells its
 * listeners (on the event thread) when the array or the size changes. Only the members the
 * panel calls.
 */
package com.mathworks.ide.arrayeditor;

import com.mathworks.jmi.types.MLArrayRef;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class ArrayView extends Panel {
    private static final int STATUS_OK = 1;
    private static final int STATUS_EMPTY = 7;

    private final Vector<ActionListener> fListeners = new Vector<ActionListener>();
    private final Label fLabel = new Label();
    private MLArrayRef fRef;
    private int fHeight;
    private int fWidth;

    public ArrayView(MLArrayRef ref) {
        super(new BorderLayout());
        add(fLabel, BorderLayout.CENTER);
        setVariableRef(ref);
    }

    public void setPreferredTableSize(int rows, int columns) {
        setPreferredSize(new Dimension(columns * 64, rows * 18));
    }

    public void addArrayViewListener(ActionListener l) {
        fListeners.add(l);
    }

    public MLArrayRef getVariableRef() {
        return fRef;
    }

    public void setVariableRef(MLArrayRef ref) {
        fRef = ref;
        fHeight = ref == null ? 0 : ref.getM();
        fWidth = ref == null ? 0 : ref.getN();
        changed();
    }

    public int getVarHeight() {
        return fHeight;
    }

    public void setVarHeight(int height) {
        fHeight = height;
        changed();
    }

    public int getVarWidth() {
        return fWidth;
    }

    public void setVarWidth(int width) {
        fWidth = width;
        changed();
    }

    public int getStatus() {
        if (fRef == null || fRef.getDimensions() == null)
            return 0;
        return fHeight * fWidth == 0 ? STATUS_EMPTY : STATUS_OK;
    }

    private void changed() {
        fLabel.setText(fRef == null ? "" : fRef.toString());
        // listeners hear of it on the event thread, after the call that made the change
        final ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "changed");
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                for (ActionListener l : new Vector<ActionListener>(fListeners))
                    l.actionPerformed(e);
            }
        });
    }
}
