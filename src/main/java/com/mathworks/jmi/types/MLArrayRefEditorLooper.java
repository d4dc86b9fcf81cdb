/*
 * Evaluates an expression in MATLAB asynchronously and passes the resulting array, or null on
 * failure, to an editor panel. One shared Matlab instance is created lazily, only once MATLAB
 * reports itself available. Until then, calls do nothing and the panel gets no callback.
 */
package com.mathworks.jmi.types;

import com.mathworks.jmi.CompletionObserver;
import com.mathworks.jmi.Matlab;

class MLArrayRefEditorLooper {
	/** - see {@link #evaluateExpression }. @variable */
	private static Matlab sobjMatlab = null;

	/** Evaluates an expression in Matlab. */
	static void evaluateExpression(String expr, MLArrayRefEditorPanel panel) {
		if (sobjMatlab == null && Matlab.isMatlabAvailable()) {
			sobjMatlab = new Matlab();
		}

		// actually prepare the expression and invoke Matlab
		if (sobjMatlab != null) {
			String evalString = "system_dependent(45," + expr + ")";
			Object args[] = new Object[1];
			args[0] = evalString;
			sobjMatlab.feval("eval", args, 1, new EvalExprHandler(panel));
		}
	}

	/** Evaluate expression callback */
	private static class EvalExprHandler implements CompletionObserver {
		private MLArrayRefEditorPanel fPanel;

		EvalExprHandler(MLArrayRefEditorPanel panel) {
			fPanel = panel;
		}

		public void completed(int result, Object ref) {
			// The panel receives null when the status is nonzero or the result is not an
			// MLArrayRef.
			if (successful(result) && ref instanceof MLArrayRef) {
				fPanel.expressionEvaluated((MLArrayRef) ref);
			} else {
				fPanel.expressionEvaluated(null);
			}
		}
	}

	/**
	 * Only an execution status of zero counts as success.
	 */
	private static final boolean successful(int result) {
		return Matlab.getExecutionStatus(result) == 0;
	}
}
