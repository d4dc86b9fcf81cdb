/*
 * Builds an editor panel that shows an array view, loaded by reflection from a class name, under a
 * toolbar with an expression field and height and width fields. newArrayView loads the view class,
 * stores it in fArrayViewClass and registers an EventHandler on the view; every later getter and
 * setter looks up its method on that class and invokes it on fArrayView. Text typed in the
 * expression field goes to MLArrayRefEditorLooper, which reports back through expressionEvaluated,
 * and that result reaches the view through setRef. Size fields push edits to the view, and events
 * from the view refresh the fields. If the view cannot be built, fArrayViewClass is null and every
 * accessor returns 0 or null, or does nothing.
 */
package com.mathworks.jmi.types;

import com.mathworks.mwt.MWLabel;
import com.mathworks.mwt.MWPanel;
import com.mathworks.mwt.MWTextField;
import com.mathworks.mwt.MWToolbar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

/* package */
class MLArrayRefEditorPanel extends MWPanel {

    /**
     * Resource strings for the three toolbar labels and the placeholder label.
     */
    private static ResourceBundle fRes = ResourceBundle.getBundle("com.mathworks.jmi.types.resources.RES_Types");
    /**
     * getStatus results that leave the size fields enabled; any other value, including the 0 that
     * getStatus returns on failure, disables them.
     */
    private static final int STATUS_OK = 1;
    private static final int STATUS_TOO_LARGE = 4;
    private static final int STATUS_EMPTY = 7;

    /**
     * Fully qualified name of the view class and the names of the methods invoked on it by
     * reflection; none of these are compiled against, so a rename in that class only shows up as a
     * silent failure here.
     */
    private static final String ARRAYVIEW = "com.mathworks.ide.arrayeditor.ArrayView";
    private static final String SETREF = "setVariableRef";
    private static final String GETREF = "getVariableRef";
    private static final String SETWIDTH = "setVarWidth";
    private static final String GETWIDTH = "getVarWidth";
    private static final String SETHEIGHT = "setVarHeight";
    private static final String GETHEIGHT = "getVarHeight";
    private static final String ADDLISTENER = "addArrayViewListener";
    private static final String SETTABLESIZE = "setPreferredTableSize";
    private static final String GETSTATUS = "getStatus";
    /**
     * Parameter type arrays passed to getMethod and getConstructor to pick the matching signature.
     */
    private static final Class[] LISTENARG = { ActionListener.class };
    private static final Class[] NOARGS = new Class[0];
    private static final Class[] REFARG = { MLArrayRef.class };
    private static final Class[] INT1ARG = { Integer.TYPE };
    private static final Class[] INT2ARGS = { Integer.TYPE, Integer.TYPE };
    /**
     * Either the reflected view or the placeholder panel; which one is told apart only by whether
     * fArrayViewClass is null.
     */
    private Component fArrayView;
    private Class fArrayViewClass;
    private MWTextField fHeightField;
    private MWTextField fWidthField;
    private MWTextField fExpressionField;

    MLArrayRefEditorPanel(MLArrayRef ref) {

        super();
        setLayout(new BorderLayout());

        // Must run before any accessor is used, because it sets fArrayViewClass as a side effect.
        fArrayView = newArrayView(ref);

        MWToolbar tb = new MWToolbar();

        // One handler serves both Enter and focus loss, so the expression is evaluated whichever
        // way the user leaves the field.
        ExpressionHandler eh = new ExpressionHandler();
        MWPanel ep = new MWPanel(new FlowLayout());
        fExpressionField = new MWTextField(12);
        fExpressionField.addActionListener(eh);
        fExpressionField.addFocusListener(eh);
        ep.add(new MWLabel(fRes.getString("label.enter_expression")));
        ep.add(fExpressionField);

        MWPanel sp = new MWPanel(new FlowLayout());
        MWLabel size = new MWLabel(fRes.getString("label.size"));
        sp.add(size);
        fHeightField = new MWTextField(6);
        // Each size field gets its own EventHandler, so each has its own re-entry guard.
        EventHandler eventHandler = new EventHandler();
        fHeightField.addActionListener(eventHandler);
        fHeightField.addFocusListener(eventHandler);
        sp.add(fHeightField);
        MWLabel byLabel = new MWLabel(fRes.getString("label.by"));
        sp.add(byLabel);
        fWidthField = new MWTextField(6);
        eventHandler = new EventHandler();
        fWidthField.addActionListener(eventHandler);
        fWidthField.addFocusListener(eventHandler);
        sp.add(fWidthField);

        tb.addComponent(ep);
        tb.addSpacer();
        tb.addComponent(sp);

        // View fills the centre and the toolbar sits above it.
        add(fArrayView, BorderLayout.CENTER);
        add(tb, BorderLayout.NORTH);
    }

    private class ExpressionHandler extends FocusAdapter implements ActionListener {

        /**
         * Set while an evaluation is in progress, so that a nested action or focus event arriving
         * before it returns is ignored rather than evaluated twice.
         */
        private boolean fDealingWithIt = false;

        public void actionPerformed(ActionEvent event) {
            evaluate(fExpressionField.getText());
        }

        public void focusLost(FocusEvent event) {
            evaluate(fExpressionField.getText());
        }

        private void evaluate(String str) {
            if (!fDealingWithIt) {
                fDealingWithIt = true;
                // Empty or null text is ignored, so leaving a blank field does nothing.
                if (str != null && str.length() > 0)
                    MLArrayRefEditorLooper.evaluateExpression(str, MLArrayRefEditorPanel.this);
                fDealingWithIt = false;
            }
        }
    }

    private class EventHandler extends FocusAdapter implements ActionListener {
        private boolean fDealingWithIt = false;

        public void actionPerformed(ActionEvent event) {
            // Text field events carry a user edit; any other source takes the refresh branch,
            // which copies the view's current size and status into the fields.
            if (event.getSource() instanceof MWTextField) {
                updateViaTextField((MWTextField)event.getSource());
            }
            else {
                fHeightField.setText(Integer.toString(getVarHeight()));
                fWidthField.setText(Integer.toString(getVarWidth()));
                int status = getStatus();
                if (status == STATUS_OK || status == STATUS_TOO_LARGE || status == STATUS_EMPTY) {
                    fHeightField.setEnabled(true);
                    fWidthField.setEnabled(true);
                }
                else {
                    fHeightField.setEnabled(false);
                    fWidthField.setEnabled(false);
                }
                // Repaint after the fields are updated so the view reflects its new state.
                fArrayView.repaint();
            }
        }

        public void focusLost(FocusEvent evt) {
            // The cast assumes this handler is attached only to text fields for focus events,
            // which holds for the two size fields.
            updateViaTextField((MWTextField)evt.getSource());
        }

        private void updateViaTextField(MWTextField field) {
            if (!fDealingWithIt) {
                fDealingWithIt = true;
                String s = field.getText();
                // -1 marks unparsable input: a failed parseInt leaves it, so "abc" or an empty
                // field is treated like a negative number.
                int num = -1;
                try {
                    num = Integer.parseInt(s);
                } catch (Exception e) {
                }
                int oVal;
                if (field == fWidthField)
                    oVal = getVarWidth();
                else
                    oVal = getVarHeight();
                // Only non-negative values that differ from the current size are sent; for example
                // with width 5, typing 5 sends nothing, typing 8 calls setVarWidth(8), and typing
                // -3 restores the text to 5.
                if (num >= 0) {
                    if (num != oVal) {
                        if (field == fWidthField)
                            setVarWidth(num);
                        else
                            setVarHeight(num);
                    }
                }
                else {
                    field.setText(Integer.toString(oVal));
                }
                fDealingWithIt = false;
            }
        }
    }

    /**
     * Returns null when there is no view or when the reflective call fails.
     */
    MLArrayRef getRef() {
        MLArrayRef ref = null;
        if (fArrayViewClass != null) {
            try {
                // The method is looked up again on each call rather than cached.
                Method meth = fArrayViewClass.getMethod(GETREF, NOARGS);
                Object[] args = new Object[0];
                ref = (MLArrayRef)meth.invoke(fArrayView, args);
            }
            catch (Exception e) {
                ref = null;
            }
        }
        return ref;
    }

    void setRef(MLArrayRef ref) {
        if (fArrayViewClass != null) {
            try {
                Method meth = fArrayViewClass.getMethod(SETREF, REFARG);
                Object[] args = { ref };
                meth.invoke(fArrayView, args);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * expressionEvaluated
     *
     * Called by MLArrayRefEditorLooper when an expression has been evaluated.
     * @param ref the result of the expression
     */
    void expressionEvaluated(MLArrayRef ref) {
        // A null result means the evaluation failed; the text is kept so the user can correct it.
        if (ref != null) {
            // If successful, clear the text
            fExpressionField.setText("");
            setRef(ref);
        }
        else // Don't have a way to report that there was an error
            Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Returns 0 when there is no view or the call fails, which the event handler treats as a
     * status that disables the size fields.
     */
    private int getStatus() {
        int status = 0;
        if (fArrayViewClass != null) {
            try {
                Method meth = fArrayViewClass.getMethod(GETSTATUS, NOARGS);
                Object[] args = new Object[0];
                status = ((Integer)meth.invoke(fArrayView, args)).intValue();
            }
            catch (Exception e) {
                status = 0;
            }
        }
        return status;
    }

    /**
     * Returns 0 on failure, so a size field can be reset to "0" when the view is missing.
     */
    private int getVarWidth() {
        int width = 0;
        if (fArrayViewClass != null) {
            try {
                Method meth = fArrayViewClass.getMethod(GETWIDTH, NOARGS);
                Object[] args = new Object[0];
                width = ((Integer)meth.invoke(fArrayView, args)).intValue();
            }
            catch (Exception e) {
                width = 0;
            }
        }
        return width;
    }

    private void setVarWidth(int width) {
        if (fArrayViewClass != null) {
            try {
                Method meth = fArrayViewClass.getMethod(SETWIDTH, INT1ARG);
                Object[] args = { new Integer(width) };
                meth.invoke(fArrayView, args);
            }
            catch (Exception e) {
            }
        }
    }

    private int getVarHeight() {
        int height = 0;
        if (fArrayViewClass != null) {
            try {
                Method meth = fArrayViewClass.getMethod(GETHEIGHT, NOARGS);
                Object[] args = new Object[0];
                height = ((Integer)meth.invoke(fArrayView, args)).intValue();
            }
            catch (Exception e) {
                height = 0;
            }
        }
        return height;
    }

    private void setVarHeight(int height) {
        if (fArrayViewClass != null) {
            try {
                Method meth = fArrayViewClass.getMethod(SETHEIGHT, INT1ARG);
                Object[] args = { new Integer(height) };
                meth.invoke(fArrayView, args);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Any exception from loading the class, constructing the view, or either setup call discards
     * the view, even one that was already constructed.
     */
    private Component newArrayView(MLArrayRef ref) {
        Constructor cons;
        Object[] args;
        Component c = null;
        try {
            fArrayViewClass = Class.forName(ARRAYVIEW);
            cons = fArrayViewClass.getConstructor(REFARG);
            args = new Object[] { ref };
            c = (Component)cons.newInstance(args);

            Method meth;

            meth = fArrayViewClass.getMethod(SETTABLESIZE, INT2ARGS);
            // Preferred table size passed to the view as two int arguments.
            args = new Object[] { new Integer(10), new Integer(6) };
            meth.invoke(c, args);

            meth = fArrayViewClass.getMethod(ADDLISTENER, LISTENARG);
            // A separate EventHandler from the two size-field handlers; its events come from the
            // view, not from a text field.
            args = new Object[] { new EventHandler() };
            meth.invoke(c, args);
        }
        catch (Exception e) {
            c = null;
        }

        // Fall back to a placeholder when the array view cannot be created
        if (c == null) {
            MWPanel panel = new MWPanel();
            panel.add(new MWLabel(fRes.getString("label.array_view_not_available")));
            // Cleared so all accessors skip reflection and return their defaults.
            fArrayViewClass = null;
            c = panel;
        }

        return c;
    }
}
