package com.mathworks.jmi;

import com.mathworks.services.message.MWHandler;
import com.mathworks.services.message.MWMessage;

import java.awt.EventQueue;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <code>MatlabMCR</code> is the MATLAB compiler runtime interface
 * from Java.
 */

public class MatlabMCR
{
    /**
     * controls the strigency of thread safety checks. For details see
     * method setThreadSafetyCheckLevel
     */    
    private int                        fThreadSafetyCheckLevel = 0;
    
    /**
     * default value for the fThreadSafetyCheckLevel. Can be changed for
     * every client by calling the static method setDefaultThreadSafetyCheckLevel
     */    
    private static int                 sThreadSafetyCheckLevel = 1;
    
    // dispatcher for MATLAB messages - queues them for the MATLAB thread
    private MatlabLooper               fDispatcher;

    // table of the client's interests
    private Hashtable<Integer,InterestHandler>    fInterests;

    // next hash value for interests
    private int                        fNextHash = 0;

    // identifier for requests sent to the MATLAB process
    protected String         	       fClientName;

    // optionsMask - the low byte of caller supplied options is cleared
    private final int                  optionsMask  = 0xFFFFFF00;

    /**
     * Set the default thread safety check level, used by clients whose
     * own level is 0.
     * @param level the new default thread safety check level
     */
    public static void setDefaultThreadSafetyCheckLevel( int level ) {
        sThreadSafetyCheckLevel = level;
    }

    /**
     *  Create a <code>Matlab</code> MCR looper under the specified name.
     *  Default name is "Java Client".
     */

    public MatlabMCR(String name)
    {
        fClientName = name;
        fDispatcher = new MatlabLooper();
    }

    public MatlabMCR()
    {
        this("Java Client");
    }

    /**
     * Write text to the Matlab console output.
     * @param s the text to write to the Matlab console output.
     */

    public void evalConsoleOutput(String s)
    {
        assert s != null : "evalConsoleOutput requires non-null string";
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
        Matlab.debugEcho(s);
        postMatlabMessage(w);
    }

    /**
     * Write text to the Matlab console output and the completion handler is
     * run when the evaluation completes
     * @param s the text to write to the Matlab console output.
     * @param cobs the completion handler for the evaluation.
     */

    public void evalConsoleOutput(String s, CompletionObserver cobs)
    {
        assert s != null : "evalConsoleOutput requires non-null string";
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
        Matlab.debugEcho(s);
        postAsync(w, cobs, null);
    }

    //
    // evalConsoleOutput(java.lang.String string, MatlabListener listener )
    //
    
    /**
     * Write text to the Matlab console output and the listener is
     * notified when the evaluation completes
     * @param string the text to write to the Matlab console output.
     * @param listener the listener for the Matlab events
     */
    public void evalConsoleOutput(String string, MatlabListener listener )
    {
        assert string != null : "evalConsoleOutput requires non-null string";
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", string);
        Matlab.debugEcho(string);
        this.postAsync(w, null, listener);
    }

    /**
     * Write text to the Matlab console output and the completion handler is
     * run when the evaluation completes
     * @param s the text to write to the Matlab console output.
     * @param cobs the completion handler for the evaluation.
     * @param options bit mask of options
     */

    public void evalConsoleOutput(String s, CompletionObserver cobs,
				  int options)
    {
        assert s != null : "evalConsoleOutput requires non-null string";
	// The mask clears the low 8 bits of caller options. The low flag bits (1, 2, 4) can therefore
	// only be set by this class. For example, options 0x4FF become 0x400.
	options &= optionsMask;
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
	orWithFlags(w, options);
        Matlab.debugEcho(s);
        postAsync(w, cobs, null);
    }

    /**
     * Evaluate a string.  No output and no return value
     * @param s the string to evaluate
     */

    public void evalNoOutput(String s)
    {
        assert s != null : "evalNoOutput requires non-null string";
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
	orWithFlags(w, Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);
        Matlab.debugEcho(s);
        postMatlabMessage(w);
    }

    /**
     * Evaluate a string with no output, using the given option bits.
     * @param s the string to evaluate
     * @param options bit mask for the evaluation
     */
    public void evalNoOutput(String s, int options)
    {
	evalNoOutput(s, options, false);
    }

    public void evalNoOutput(String s, int options, boolean returnValue)
    {
        assert s != null : "evalNoOutput requires non-null string";
	options &= optionsMask;
	// returnValue adds bit 2 after masking, so it is not cleared by optionsMask.
	if (returnValue)
	    options |= 2;
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
	// Added after masking, so these bits are always present whatever the caller passed.
	options |= Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT;
	orWithFlags(w, options);
        Matlab.debugEcho(s);
        postMatlabMessage(w);
    }

    /**
     * Evaluate a string, no output and the completion handler is
     * run when the evaluation completes.
     * @param s the string to evaluate.
     * @param cob the completion observer for the evaluation
     */

    public void evalNoOutput(String s, CompletionObserver cob)
    {
        assert s != null : "evalNoOutput requires non-null string";
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
	orWithFlags(w, Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);
        Matlab.debugEcho(s);
        postMatlabMessage(w, new CompletionHandler(cob, null));
    }

    /**
     * Evaluate a string with streamed output.
     * @param s the string to evaluate
     * @param cob the completion observer for the evaluation, may be null
     */

    public void evalStreamOutput(String s, CompletionObserver cob)
    {
        assert s != null : "evalStreamOutput requires non-null string";
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
	orWithFlags(w, Matlab.STREAM_OUTPUT);
        // With no observer, the message is posted without any completion handler.
        if (cob == null)
	    postMatlabMessage(w);
	else
	    postAsync(w, cob, null);
    }

    public void evalStreamOutput(String s, CompletionObserver cob, int options)
    {
        assert s != null : "evalStreamOutput requires non-null string";
	options &= optionsMask;
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
	options |= Matlab.STREAM_OUTPUT;
	orWithFlags(w, options);
        postAsync(w, cob, null);
    }

    public void evalStreamOutput(String s, CompletionObserver cob,
				 MWMessage result)
    {
        assert s != null : "evalStreamOutput requires non-null string";
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
	orWithFlags(w, Matlab.STREAM_OUTPUT);
	if (result != null)
	    w.put("result", result);

        postAsync(w, cob, null);
    }

    public void evalStreamOutput(String s, CompletionObserver cob,
				 MWMessage result, int options)
    {
        assert s != null : "evalStreamOutput requires non-null string";
	options &= optionsMask;
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
	options |= Matlab.STREAM_OUTPUT;
	orWithFlags(w, options);
	if (result != null)
	    w.put("result", result);

        postAsync(w, cob, null);
    }

    /**
     * Places a character in the MATLAB keyboard queue.
     * @param c the character to queue
     */

    public void eval(char c)
    {
        MWMessage w = new MWMessage(Matlab.POST_KEY);
        w.put("arguments", (int) c);
        postMatlabMessage(w);
    }

    /**
     * Evaluate a string and the completion handler is run when the evaluation
     * completes.
     * @param s the string to evaluate.
     * @param cob the completion handler for the evaluation
     */

    public void eval(String s, CompletionObserver cob)
    {
        assert s != null : "eval requires non-null string";
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
	orWithFlags(w, Matlab.CAPTURE_OUTPUT);
        postAsync(w, cob, null);
    }

    /**
     * Evaluate a string and report results
     * @param s the string to evaluate
     * @param listener the listener for the results
     */
    public void eval(String s, MatlabListener listener)
    {
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
	orWithFlags(w, Matlab.CAPTURE_OUTPUT);
        postAsync(w, null, listener);
    }

    /**
     * Evaluate a string in a specified method.
     * @param s the string to evaluate
     * @param options bit mask for the evaluation
     */
    public void eval(String s, CompletionObserver cob, int options)
    {
	eval(s, cob, options, false);
    }

    /**
     * Evaluate a string in a specified method. If the DEBUG_EVAL option bit is set
     * the message is posted without a completion handler.
     */
    public void eval(String s, CompletionObserver cob, int options,
		     boolean prevent_debug)
    {
        assert s != null : "eval requires non-null string";
	options &= optionsMask;
	// prevent_debug sets bit 2, the same bit the evalStreamOutput variants set.
	if (prevent_debug)
	    options |= 2;
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
 	// With DEBUG_EVAL set, the message is posted without a completion handler, so cob is never
 	// called. CAPTURE_OUTPUT is also not added in that case.
 	if ((options & Matlab.DEBUG_EVAL) == Matlab.DEBUG_EVAL) {
 	    Matlab.debugEcho(w);
	    orWithFlags(w, options);
	    postMatlabMessage(w);
	} else {
	    options |= Matlab.CAPTURE_OUTPUT;
	    orWithFlags(w, options);
	    postAsync(w, cob, null);
	}
    }

    /**
     * Evaluate a string in a specified method and report results
     * @param s the string to evaluate
     * @param listener  the listener for the results
     * @param options bit mask for the evaluation
     */
    public void eval(String s, MatlabListener listener, int options)
    {
        assert s != null : "eval requires non-null string";
	options &= optionsMask;
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
 	// Unlike the CompletionObserver variant, the listener is notified on both paths; only CAPTURE_OUTPUT
 	// differs.
 	if ((options & Matlab.DEBUG_EVAL) == Matlab.DEBUG_EVAL) {
	    orWithFlags(w, options);
	} else {
	    options |= Matlab.CAPTURE_OUTPUT;
	    orWithFlags(w, options);
	}
        postAsync(w, null, listener);
    }

    public void fevalNoOutput(String s, Object[] args)
    {
        assert s != null : "fEvalNoOutput requires non-null string";
        MWMessage w = makeNewMessage(Matlab.FEVAL);
        w.put("string", s);
	orWithFlags(w, Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);
        if (args != null)
	    w.put("arguments", args);
        postAsync(w, null, null);
    }

    /**
     * Call a function and the completion handler is
     * run when the evaluation completes.
     * @param s the function name to evaluate.
     * @param cob the completion handler for the evaluation
     */

    public void feval(String s, Object[] args, CompletionObserver cob)
    {
        assert s != null : "feval requires non-null string";
        MWMessage w = makeNewMessage(Matlab.FEVAL);
        w.put("string", s);
	orWithFlags(w, Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);
        if (args != null)
	    w.put("arguments", args);
        postAsync(w, cob, null);
    }

    /**
     * Call a function and the completion handler is run when the evaluation
     * completes.
     * @param s the string to evaluate.
     * @param nargout the number of outputs for the function.
     * @param cob the completion handler for the evaluation
     */

    public void feval(String s, Object[] args, int nargout, CompletionObserver cob)
    {
        assert s != null : "feval requires non-null string";
        MWMessage w = makeNewMessage(Matlab.FEVAL);
        w.put("string", s);
	w.put("nlhs", nargout);
	orWithFlags(w, Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);
        if (args != null)
	    w.put("arguments", args);
        postAsync(w, cob, null);
    }

    /**
     * Call a function and the listener is notified when the evaluation
     * completes.
     * @param s the string to evaluate.
     * @param nargout the number of outputs for the function.
     * @param listener the listener for the results
     */

    public void feval(String s, Object[] args, int nargout, MatlabListener listener)
    {
        assert s != null : "feval requires non-null string";
        MWMessage w = makeNewMessage(Matlab.FEVAL);
        w.put("string", s);
	w.put("nlhs", nargout);
	orWithFlags(w, Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);
        if (args != null)
	    w.put("arguments", args);
        postAsync(w, null, listener);
    }

    public void fevalConsoleOutput(String s, Object[] args, int nargout,
		CompletionObserver cob)
    {
        assert s != null : "fevalConsoleOutput requires non-null string";
        MWMessage w = makeNewMessage(Matlab.FEVAL);
        w.put("string", s);
	w.put("nlhs", nargout);
        if (args != null)
	    w.put("arguments", args);
        postAsync(w, cob, null);
    }

    public void fevalConsoleOutput(String s, Object[] args, int nargout,
		MatlabListener listener)
    {
        assert s != null : "fevalConsoleOutput requires non-null string";
        MWMessage w = makeNewMessage(Matlab.FEVAL);
        w.put("string", s);
	w.put("nlhs", nargout);
        if (args != null)
	    w.put("arguments", args);
        postAsync(w, null, listener);
    }

    public void fevalConsoleOutput(String s, Object[] args)
    {
        assert s != null : "fevalConsoleOutput requires non-null string";
        MWMessage w = makeNewMessage(Matlab.FEVAL);
        w.put("string", s);
        if (args != null)
	    w.put("arguments", args);
        postAsync(w, null, null);
    }

    /**
     * Evaluate a string and return the string of the result.
     * @param s the string to evaluate.
     * @return the string result of evaluating the string.
     * @exception java.lang.InterruptedException Thread was interrupted while waiting.
     * @exception MatlabException There was a MATLAB exception during the eval.
     */

    @Deprecated
    public String eval(String s) throws InterruptedException, MatlabException
    {
	assert s != null : "eval requires non-null string";
        MWMessage w = makeNewMessage(Matlab.EVAL);
        w.put("string", s);
	orWithFlags(w, Matlab.CAPTURE_OUTPUT);
	Object result = postSync(w);
	// A null result is treated as an empty string before trimming. A non-string result would raise
	// ClassCastException.
	if (result == null)
	    result = "";
	return ((String)result).trim();
    }

    /**
     * Call a function and return the object result from
     * the function being evaluated.
     * @param s the function name to evaluate
     * @param args array of arguments to the function
     * @return the Object result from evaluating the string/function. Note the
     * caller might have to cast the return value.
     * @exception java.lang.InterruptedException Thread was interrupted while waiting.
     * @exception MatlabException Error during call in MATLAB
     */

    @Deprecated
    Object feval(String s, Object[] args) throws InterruptedException, MatlabException
    {
	assert s != null : "feval requires non-null string";
        MWMessage w = makeNewMessage(Matlab.FEVAL);
        w.put("string", s);
	orWithFlags(w, Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);
        if (args != null)
	    w.put("arguments", args);
	return postSync(w);
    }

    /**
     * Call a function and return the object result from
     * the function being evaluated.
     * @param s the function name to evaluate
     * @param args array of arguments to the function
     * @param nargout the number of outputs from the function
     * @return the Object result from evaluating the string/function. Note the
     * caller might have to cast the return value.
     * @exception java.lang.InterruptedException Thread was interrupted while waiting.
     * @exception MatlabException Error during call in MATLAB
     */

    @Deprecated
    Object feval(String s, Object[] args, int nargout) throws InterruptedException, MatlabException
    {
	assert s != null : "feval requires non-null string";
        MWMessage w = makeNewMessage(Matlab.FEVAL);
        w.put("string", s);
	w.put("nlhs", nargout);
	orWithFlags(w, Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);
        if (args != null)
	    w.put("arguments", args);
	return postSync(w);
    }

    void stderrString(String s)
    {
	assert s != null : "stderrString requires non-null string";
	MWMessage w = new MWMessage(Matlab.STD_ERR);
	w.put("string", s);
	postAsync(w, null, null);
    }

    void stdoutString(String s)
    {
	assert s != null : "stdoutString requires non-null string";
	MWMessage w = new MWMessage(Matlab.STD_OUT);
	w.put("string", s);
	postAsync(w, null, null);
    }

    /**
     * Register interest in Matlab events for Java External Interface clients.
     * @param familyid family id of the Matlab event(s) being registered.
     * @param eventid id of the Matlab event being registered
     * @param cob completion observer for the events to be registered
     * @return object value used to identify the interest
     */

    public Object registerInterest(int familyid, int eventid, CompletionObserver cob)
    {
	// The table is created lazily. unregisterInterest and unregisterAll treat a null table as
	// having no interests.
	if (fInterests == null)
	    fInterests = new Hashtable<Integer,InterestHandler>(17);
	MWMessage w = new MWMessage(Matlab.REGISTER_INTEREST);
	w.put("familyid", familyid);
	w.put("eventid", eventid);
	// IDs come from a per-instance counter starting at 0. This counter is separate from the ID
	// MATLAB assigns later, which is stored in the InterestHandler.
	Integer id = fNextHash++;
	InterestHandler ih = new InterestHandler(cob, null);
	fInterests.put(id, ih);
	fDispatcher.postMatlabMessage(w, ih);
	return id;
    }

    //
    // setEchoEval( boolean echo_status )
    //
    
    /**
     * Turns the Matlab echoing the evalute string to the command line on or off,  This
     * returns the previous echo status.
     * @param echo_status the status to set the echo flag.
     * @return the previous display state
     */

    public static boolean setEchoEval( boolean echo_status )
    {
        return Matlab.setEchoEval(echo_status);
    }

    /**
     * Unregister interest in Matlab events for Java External Interface clients.
     * @param iid object value used to identify the interest being cancelled.
     */

    public void unregisterInterest(Object iid)
    {
	if (fInterests == null)
	    return;
	InterestHandler ih = fInterests.get(iid);
	if (ih == null)
	    return;
	// An interest ID of 0 means MATLAB has not yet sent the registration reply, so no ID exists to
	// send in an UNREGISTER_INTEREST message. Marking the handler as cancelled lets it send that
	// message itself once the ID arrives. The handler is locked so that the reply cannot store its
	// ID in between.
	synchronized (ih) {
	    if (ih.getInterestID() == 0) {	// registration not yet acknowledged
		ih.cancelInterest();
	    } else {
		MWMessage w = new MWMessage(Matlab.UNREGISTER_INTEREST);
		w.put("interest", ih.getInterestID());
		postMatlabMessage(w);
	    }
	}
	// The entry is removed on both paths. Any later reply for this interest is still handled by
	// the InterestHandler the dispatcher holds.
	fInterests.remove(iid);
    }

    /**
     * Unregister all interests in Matlab events for Java External Interface clients.
     */

    public void unregisterAll()
    {
	if (fInterests == null)
	    return;
	Enumeration<InterestHandler> elements = fInterests.elements();
	while (elements.hasMoreElements()) {
	    InterestHandler ih = elements.nextElement();
	    synchronized (ih) {
		if (ih.getInterestID() == 0) {	// registration not yet acknowledged
		    ih.cancelInterest();
		} else {
		    MWMessage w = new MWMessage(Matlab.UNREGISTER_INTEREST);
		    w.put("interest", ih.getInterestID());
		    postMatlabMessage(w);
		}
	    }
	}
	// The whole table is dropped rather than cleared. The next registerInterest call creates a new
	// one.
	fInterests = null;
    }

    /**
     * Post a message to the Matlab process with an optional completion handler
     */

    private void postMatlabMessage(MWMessage w)
    {
        postMatlabMessage(w, null);
    }

    private void postMatlabMessage(MWMessage w, MWHandler mwh)
    {
        fDispatcher.postMatlabMessage(w, mwh);
    }

    /**
     * Interrupt the Matlab process
     */

    public void interrupt()
    {
        Matlab.fireEvent(new MatlabEvent(MatlabEvent.MATLAB_CTRLC));
        MWMessage w = new MWMessage(Matlab.INTERRUPT);
        postMatlabMessage(w);
    }

    public void setWindowSize(int lines, int columns)
    {
        if (!Matlab.isMatlabAvailable())
            return;
        MWMessage w = new MWMessage(Matlab.SET_WINDOW_SIZE);
        w.put("lineno", lines);
        if (columns > 0)
            w.put("arguments", columns);
        postMatlabMessage(w);
    }

    /**
     * Schedule a <code>Runnable</code> to run when MATLAB is idle.
     */
    public void whenMatlabIdle(Runnable r)
    {
        fDispatcher.postMatlabRunnable(r, true);
    }

    /**
     * Schedule a <code>Runnable</code> to run when MATLAB is ready.
     */
    public void whenMatlabReady(Runnable r)
    {
        fDispatcher.postMatlabRunnable(r, false);
    }

    public static void mtEval(String s)
        throws Exception
    {
        Matlab.mtEval(s);
    }

    public static Object mtEval(String s, int nlhs)
        throws Exception
    {
        return Matlab.mtEval(s, nlhs);
    }

    public static Object mtFeval(String s, Object[] args, int nargout)
        throws Exception
    {
        return Matlab.mtFeval(s, args, nargout);
    }

    public static Object mtFevalConsoleOutput(String s, Object[] args, int nargout)
        throws Exception
    {
        return Matlab.mtFevalConsoleOutput(s, args, nargout);
    }

    public static Object mtGet(double handle, String name)
        throws Exception
    {
        return Matlab.mtGet(handle, name);
    }

    public static Object mtGet(double handle, String[] nameList)
        throws Exception
    {
        return Matlab.mtGet(handle, nameList);
    }

    public static void mtSet(double handle, String name, Object value)
        throws Exception
    {
	Matlab.mtSet(handle, name, value);
    }

    public static void mtSet(double handle, String[] nameList, Object[] valueList)
        throws Exception
    {
	Matlab.mtSet(handle, nameList, valueList);
    }

    /**
     * Get tab completion
     *
     * @return maximum number of tab completions allowed
     */

    public int maxTabCompletions()
    {
	MWMessage m = new MWMessage(Matlab.MAX_TAB_COMPLETIONS);
	postMatlabMessage(m);
	// The result is read right after posting, so this relies on the message being filled in before
	// postMatlabMessage returns. A missing result throws NullPointerException.
	return ((Integer)m.get("result")).intValue();
    }

    /**
     * Find all the tab completions (another variant)
     *
     * @param scanstring string with input at current point to be tab completed
     * @return null if fails, otherwise array of strings (may be of length zero)
     * @except Throws exception (MatlabException or InterruptedException)
     */

    public String [] mtFindAllTabCompletions1(String scanstring)
	throws Exception
    {
	assert scanstring != null
	    : "mtFindAllTabCompletions1 requires non-null string";
	MWMessage m = new MWMessage(Matlab.SEND);
	m.put("cmd", Matlab.MT_FIND_ALL_TAB_COMPLETIONS);
	m.put("string", scanstring);

	return	(String [])MatlabLooper.sendMatlabMessage(m);
    }

    public String [] mtFindAllTabCompletions(String scanstring)
	throws Exception
    {
	return mtFindAllTabCompletions(scanstring, 0);
    }

    public String [] mtFindAllTabCompletions(String scanstring, int value)
	throws Exception
    {
	assert scanstring != null
	    : "mtFindAllTabCompletions requires non-null string";
	MWMessage m = new MWMessage(Matlab.SEND);
	m.put("cmd", Matlab.MT_FIND_ALL_TAB_COMPLETIONS);
	m.put("string", scanstring);
	m.put("value", value);

	return	(String [])MatlabLooper.sendMatlabMessage(m);
    }

    /**
     * Tab complete the tab completion string
     *
     * @param direction integer issuing the next calls
     * @return the completed string
     * @except Throws exception (MatlabException or InterruptedException)
     */
    public String mtFormTabCompletion(int direction)
	throws Exception
    {
	MWMessage m = new MWMessage(Matlab.SEND);
	m.put("cmd", Matlab.MT_FORM_TAB_COMPLETIONS);
	m.put("status", direction);
	return (String)MatlabLooper.sendMatlabMessage(m);
    }

    /**
     * Create a new message for this client
     */
    protected MWMessage makeNewMessage(int code)
    {
	MWMessage m = new MWMessage(code);
	m.put("client", fClientName);
	return m;
    }

    /**
     * orWithFlags - or together the flags into a single int which
     *  	      is the "flags" key in the message.
     */
    private void orWithFlags(MWMessage w, int options)
    {
	// Existing flags are kept and combined, not replaced. This preserves flags a subclass sets in
	// makeNewMessage, such as NO_BREAKPOINT.
	Object existingFlags = w.get("flags");
	if (existingFlags != null)
	    options = options | ((Integer)existingFlags).intValue();
	w.put("flags", options);
    }

    //
    // gives a synchronous command protocol with the interpreter.
    //
    private Object postSync(MWMessage m)
        throws MatlabException, InterruptedException
    {
	// Blocks the calling thread until the reply arrives. If this ran on the MATLAB thread, that
	// thread could never process the message it is waiting on, so the call would wait forever.
	assert (!NativeMatlab.nativeIsMatlabThread()) :
	    "Must not call this synchronous method from" +
		" the MATLAB main thread. Consider using mtFeval.";

	// check if thread safety should be checked and up to what level
	int localTSCheckLevel = ( fThreadSafetyCheckLevel != 0 )
	    ? fThreadSafetyCheckLevel : sThreadSafetyCheckLevel;
	    
	
	// Only a positive level checks for the AWT event dispatch thread. Blocking there would freeze
	// the user interface until MATLAB replies.
	if (  ( localTSCheckLevel > 0 )
	      && ( EventQueue.isDispatchThread() )
	    )
        {
	    // The check is an assertion, so it has effect only when assertions are enabled. Without
	    // them the call goes on and blocks the dispatch thread.
	    assert (false) :
		"Must not call this synchronous method from" +
		" the AWT event dispatch thread. Consider using a" +
		" MatlabWorker.";
	}

        BlockingObserver bo = new BlockingObserver();
	postAsync(m, bo, null);
	bo.waitForReply();
	// A negative status from the reply is turned into an exception. The result is then discarded.
	if (bo.getStatus() < 0)
	    throw new MatlabException();
	return bo.getResult();
    }

    //
    // posts an asynchronous command
    //
    private void postAsync(MWMessage m, CompletionObserver cobs, MatlabListener listener)
    {
	Matlab.debugEcho(m);
	CompletionHandler ch = null;
	if (cobs != null || listener != null)
	    ch = new CompletionHandler(cobs, listener);
	fDispatcher.postMatlabMessage(m, ch);
    }

    //
    // handles a reply by calling the completion observer.
    //
    private class CompletionHandler
	    extends com.mathworks.services.message.MWHandler
    {
	private CompletionObserver fObserver;
	private MatlabListener fListener;

	CompletionHandler(CompletionObserver cobs, MatlabListener l)
	{
	    fObserver = cobs;
	    fListener = l;
	}

	public void messageReceived(MWMessage m)
	{
	    // Only RESULT messages complete a request. Any other message type is ignored.
	    if (m.getType() != Matlab.RESULT) {
		return;
	    }

	    if (fObserver == null && fListener == null) {
		return;
	    }

	    Object result = m.get("result");
	    // A missing status is reported as 0.
	    Integer stat = (Integer)m.get("status");
	    int status = 0;
	    if (stat != null)
		status = stat.intValue();
	    // An observer takes precedence over a listener. The observer is called on the delivering
	    // thread, while the listener is called later on the AWT event dispatch thread.
	    if (fObserver != null) {
		fObserver.completed(status, result);
	    } else if (fListener != null) {
		AWTReplyEvent ae = new AWTReplyEvent(fListener, status, result);
		EventQueue.invokeLater(ae);
	    }
	}
    }

    //
    // handles a reply from an interest by calling the completion observer.
    //
    private class InterestHandler
	    extends com.mathworks.services.message.MWHandler
    {
	private CompletionObserver fObserver;
	private MatlabListener fListener;
	private int fInterestID;
	private boolean fHaveID = false;

	InterestHandler(CompletionObserver cobs, MatlabListener l)
	{
	    fObserver = cobs;
	    fListener = l;
	}
	public void messageReceived(MWMessage m)
	{
	    if (m.getType() != Matlab.INTEREST_REPLY)
		return;
	    // Only the first INTEREST_REPLY carries the registration ID. Later replies are events, and they
	    // are passed straight to the observer or listener.
	    if (!fHaveID) {
		fHaveID = true;
		Integer interestID = (Integer)m.get("interest");
		if (interestID != null) {
		    // If cancelInterest ran before this reply arrived, the interest is unregistered now
		    // that its ID is known. fInterestID stays at -1. Locked against a concurrent
		    // unregister, which checks and cancels under the same lock.
		    synchronized (this) {
			if (fInterestID == -1) {	// cancelled before being acknowledged
			    MWMessage w =
				new MWMessage(Matlab.UNREGISTER_INTEREST);
			    w.put("interest", interestID);
			    postMatlabMessage(w);
			} else {
			    fInterestID = interestID.intValue();
			}
		    }
		}
	    }
	    // Event delivery still happens for the acknowledgement message itself, even when the
	    // interest was cancelled.
	    if (fObserver != null) {
		fObserver.completed(0, m);
	    } else if (fListener != null) {
		AWTReplyEvent ae = new AWTReplyEvent(fListener, 0, m);
		EventQueue.invokeLater(ae);
	    }
	}

	int getInterestID()
	{
	    return fInterestID;
	}
	void cancelInterest()
	{
	    fInterestID = -1;
	}
    }

    private class AWTReplyEvent implements Runnable
    {
	private MatlabListener fListener;
	private Object fResult;
	private int fStatus;

	public AWTReplyEvent(MatlabListener l, int status, Object result)
	{
	    fListener = l;
	    fResult = result;
	    fStatus = status;
	}
	public void run()
	{
	    if (fListener != null)
		fListener.matlabEvent(new MatlabEvent(MatlabEvent.MATLAB_REPLY, fStatus, fResult));
	}
    }
    //
    // The completion observer for a synchronous reply and a handler for the
    // reply, blocks until reply arrives.

    private final class BlockingObserver
        implements CompletionObserver
    {
        private int     fStatus;
        private Object fResult;
        private boolean fCompleted = false;

        BlockingObserver() { }

	public synchronized void completed(int status, Object result)
        {
            fStatus = status;
            fResult = result;
            fCompleted = true;
            notifyAll();
        }

        synchronized void waitForReply()
            throws InterruptedException
        {
            // The loop guards against spurious wakeups; only completed() sets the flag.
            while (!fCompleted)
		wait();
        }

	int getStatus()
        {
            return fStatus;
        }

        Object getResult()
        {
            return fResult;
        }
    }

    /**
     * Controls handling of errors during thread safety checks.
     * Possible values:
     *    0	use the default level
     *    < 0	don't check
     *    > 0	throw an assertion.
     * @param level value giving the strictnes of the check
     * @return value of this strictnes value previously set
     */
    public int setThreadSafetyCheckLevel( int level )
    {
        int oldValue = fThreadSafetyCheckLevel;
        fThreadSafetyCheckLevel = level;
        
        return oldValue;
    }
}
