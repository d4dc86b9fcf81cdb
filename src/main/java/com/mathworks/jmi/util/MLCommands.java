/*
 * Runs MATLAB commands such as pwd, which, exist, isa, ishghandle, ancestor, get, double and gco
 * from Java and returns each outcome in a Result. Every command method creates one Result. It
 * submits a MatlabCallable to MatlabEventQueue, and that callable's call() evaluates the command
 * through MatlabMCR or Matlab and writes the value or an error message into that same Result. The
 * calling thread then waits on the returned Future for a bounded time. One helper turns interrupts
 * and cancellations into error messages, and each method maps execution failures and timeouts
 * itself; the Future's own value is never read. Only gco skips the wait and hands its Result to a
 * Closure. Diagnostics written as assert DebugUtils... run only when assertions are enabled.
 */
package com.mathworks.jmi.util;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.bean.UDDObject;
import com.mathworks.jmi.mdt.MatlabCallable;
import com.mathworks.jmi.mdt.MatlabEventQueue;
import com.mathworks.util.DebugUtils;
import com.mathworks.util.Result;
import com.mathworks.util.TimeInterval;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections.Closure;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Contains commands that directly interact with MATLAB
 */
public final class MLCommands {

    /**
     * An interrupt or a cancel of a wait gives an error result; the interrupt stays set for the
     * caller.
     */
    private static void interruptedOrCancelled(Result<?> result, Exception e) {
        // Catching InterruptedException clears the thread's interrupted status, so it is set again
        // here; a CancellationException leaves the flag as it was.
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        // The stored text is the exception's toString: the class name, followed by ": " and the
        // message when there is one, e.g. "java.lang.InterruptedException" for an interrupt
        // without a message.
        result.setErrorMessage(String.valueOf(e));
    }

    /**
     * When MATLAB is not available, the Result comes back with neither a value nor an error
     * message set by this method.
     */
    public static Result<String> pwd(TimeInterval timeout) {
        final Result<String> result = new Result<>();
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            return result;
        }

        // A null timeout becomes ZERO_SEC; by the Future.get contract a zero wait goes straight to
        // the TimeoutException branch unless the task has already completed.
        if (timeout == null) {
            timeout = TimeInterval.ZERO_SEC;
        }
        // The Future's value is discarded by every caller here; the answer travels only through
        // the shared Result that call() fills, and callOnEdt does nothing.
        Future<String> future = MatlabEventQueue.invoke(new MatlabCallable<String>() {
            @Override
            public void callOnEdt(final String result, final boolean completedNormally) {
            }

            @Override
            public String call() throws Exception {
                // Unlike the other commands, this call() has no try block, so a failure from
                // mtEval reaches the waiting thread as an ExecutionException and is recorded by
                // that catch.
                final Object mvar = MatlabMCR.mtEval("pwd", 1);
                if (mvar != null) {
                    assert mvar instanceof String : mvar.getClass().getName();
                    // A null answer leaves the Result without a value; a non-String answer trips
                    // the assertion or, with assertions off, throws ClassCastException inside
                    // call().
                    result.set((String)mvar);
                }
                return result.get();
            }
        });

        // An interrupt or a cancel gives an error message; the interrupt stays set for the caller.
        try {
            // let MATLAB execute this
           future.get(timeout.getInterval(), timeout.getTimeUnit());
        } catch (InterruptedException | CancellationException e) {
            interruptedOrCancelled(result, e);
        }
        catch (ExecutionException e) {
            // The new wrapping ExecutionException only feeds the debug output; the message stored
            // in the Result comes from the caught exception itself.
            assert DebugUtils.outputException(new ExecutionException(e));
            result.setErrorMessage(e.getMessage());
        } catch (TimeoutException e) {
            // The timeout is appended through TimeInterval's toString, so the wording of this
            // message depends on that class.
            String msg = "Timeout calling pwd: " + String.valueOf(timeout);
            assert DebugUtils.warning(msg);
            result.setErrorMessage(msg);
        }
        return result;
    }


    /**
     * Return the filename for the given input argument.
     *
     * @param inputArgs the argument. Usually a filename
     * @param timeout
     * @return the function name with full path.
     */
    public static Result<String> which(final String inputArgs, TimeInterval timeout) {
        // Resolves a name through MATLAB's which and stores the answer as the value; MATLAB being
        // unavailable leaves the Result empty.
        final Result<String> result = new Result<>();
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            return result;
        }

        // A blank or whitespace-only argument yields an empty-string value without a MATLAB call,
        // unlike the unavailable case where no value is set at all.
        if (StringUtils.isBlank(inputArgs)) {
            result.set("");
            return result;
        }

        if (timeout == null) {
            timeout = TimeInterval.ZERO_SEC;
        }

        Future<String> future = MatlabEventQueue.invoke(new MatlabCallable<String>() {
            @Override
            public void callOnEdt(final String result, final boolean completedNormally) {
            }

            @Override
            public String call() {
                try {
                    // inputArgs goes in as a single feval argument, not concatenated into a
                    // command string as toJavaAdapter does with its handle.
                    final Object mvar = MatlabMCR.mtFeval("which", new Object[] { inputArgs }, 1);
                    if (mvar != null) {
                        assert mvar instanceof String : mvar.getClass().getName();
                        result.set((String) mvar);
                    }
                } catch (Exception e) {
                    // Failures inside call() are caught here and recorded directly, so they do not
                    // become an ExecutionException; returning null only affects the unused Future
                    // value.
                    assert DebugUtils.outputException(e);
                    result.setErrorMessage(e.getMessage());
                    return null;
                }
                return result.get();
            }
        });

        try {
            // let MATLAB execute this
            future.get(timeout.getInterval(), timeout.getTimeUnit());
        } catch (InterruptedException | CancellationException e) {
            interruptedOrCancelled(result, e);
        }
        catch (ExecutionException e) {
            // Only failures outside call()'s try block can arrive here, since that block catches
            // every Exception.
            result.setErrorMessage(e.getMessage());
            assert DebugUtils.outputException(new ExecutionException(e));
        } catch (TimeoutException e) {
            String msg = "Timeout calling which: " + String.valueOf(timeout);
            result.setErrorMessage(msg);
            assert DebugUtils.warning(msg);
        }
        return result;
    }

    
    /**
     * Convert handle to java Object
     *
     * @param handle the handle to convert
     * @return the proxy to the handle or null if non-Java handle
     */
    public static Result<UDDObject> toJavaAdapter(final double handle, TimeInterval timeout) {
        final Result<UDDObject> result = new Result<>();
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            return result;
        }
        
        // Negative handles are rejected with an error message before any MATLAB call; zero and
        // positive values, fractional ones included, pass on.
        if (handle < 0) {
            String msg = "Argument handle must not be < 0";
            assert DebugUtils.warning(msg);
            result.setErrorMessage(msg);
            return result;
        }

        if (timeout == null) {
            timeout = TimeInterval.ZERO_SEC;
        }

        Future<UDDObject> future = MatlabEventQueue.invoke(new MatlabCallable<UDDObject>() {
            @Override
            public void callOnEdt(final UDDObject result, final boolean completedNormally) {
            }

            @Override
            public UDDObject call() {
                try {
                    final String handleAsString = Double.toString(handle);
                    // The handle is formatted with Double.toString and spliced into evaluated
                    // text: 3 becomes "java(handle(3.0))", while 1e10 becomes
                    // "java(handle(1.0E10))" in exponent form.
                    final Object mvar = MatlabMCR.mtEval("java(handle(" + handleAsString + "))", 1);
                    if (mvar != null) {
                        // With assertions off, an answer that is not a UDDObject throws
                        // ClassCastException at the cast, which the catch below records as an
                        // error message.
                        assert mvar instanceof UDDObject : mvar.getClass().getName();
                        result.set((UDDObject) mvar);
                    }
                } catch (Exception e) {
                    assert DebugUtils.outputException(e);
                    result.setErrorMessage(e.getMessage());
                    return null;
                }
                return result.get();
            }
        });

        try {
            // let MATLAB execute this
            future.get(timeout.getInterval(), timeout.getTimeUnit());
        } catch (InterruptedException | CancellationException e) {
            interruptedOrCancelled(result, e);
        }
        catch (ExecutionException e) {
            assert DebugUtils.outputException(new ExecutionException(e));
            result.setErrorMessage(e.getMessage());
        } catch (TimeoutException e) {
            String msg = "Timeout calling toJavaAdapter: " + String.valueOf(timeout);
            assert DebugUtils.warning(msg);
            result.setErrorMessage(msg);
        }
        return result;
    }
    
    
    /**
     * ishghandle() determines whether argument is a valid graphics object handle.
     * @param uddObj the object to check
     * @param timeout
     * @return true if the argument is a valid handle, else false
     */
    public static Result<Boolean> ishghandle(final UDDObject uddObj, TimeInterval timeout) {
        final Result<Boolean> result = new Result<>();
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            return result;
        }
        
        // A null object is answered FALSE locally, without asking MATLAB.
        if (uddObj == null) {
            result.set(Boolean.FALSE);
            return result;
        }

        if (timeout == null) {
            timeout = TimeInterval.ZERO_SEC;
        }

        Future<Boolean> future = MatlabEventQueue.invoke(new MatlabCallable<Boolean>() {
            @Override
            public void callOnEdt(final Boolean result, final boolean completedNormally) {
            }

            @Override
            public Boolean call() {
                try {
                    final Object mvar = MatlabMCR.mtFeval("ishghandle", new Object[] { uddObj }, 1);
                    // MATLAB's answer is read as a boolean[]: null or empty counts as FALSE, and
                    // otherwise only the first element is used, so an answer of [true, false]
                    // gives TRUE.
                    if (mvar == null) {
                        result.set(Boolean.FALSE);
                        return result.get();
                    }
                    // An answer of another type throws ClassCastException here, which is caught
                    // below as an error message while the value stays unset.
                    final boolean[] resultArr = (boolean[]) mvar;
                    if (resultArr.length == 0) {
                        result.set(Boolean.FALSE);
                        return result.get();
                    }
                    result.set(resultArr[0]);
                } catch (Exception e) {
                    assert DebugUtils.outputException(e);
                    result.setErrorMessage(e.getMessage());
                }
                return result.get();
            }
        });

        try {
            future.get(timeout.getInterval(), timeout.getTimeUnit());
        } catch (InterruptedException | CancellationException e) {
            interruptedOrCancelled(result, e);
        }
        catch (ExecutionException e) {
            assert DebugUtils.outputException(new ExecutionException(e));
            result.setErrorMessage(e.getMessage());
        } catch (TimeoutException e) {
            String msg = "Timeout calling ishghandle: " + String.valueOf(timeout);
            assert DebugUtils.warning(msg);
            result.setErrorMessage(msg);
        }
        return result;
    }

    
    /**
     * ishghandle() determines whether argument is a valid graphics object handle.
     * @param handle the handle to check
     * @param timeout
     * @return true if the argument is a valid handle, else false
     */
    public static Result<Boolean> ishghandle(final double handle, TimeInterval timeout) {
        final Result<Boolean> result = new Result<>();
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            return result;
        }
        
        // A negative handle is treated as not being a graphics handle and answers FALSE without a
        // MATLAB call.
        if (handle < 0) {
            result.set(Boolean.FALSE);
            return result;
        }

        if (timeout == null) {
            timeout = TimeInterval.ZERO_SEC;
        }

        Future<Boolean> future = MatlabEventQueue.invoke(new MatlabCallable<Boolean>() {
            @Override
            public void callOnEdt(final Boolean result, final boolean completedNormally) {
            }

            @Override
            public Boolean call() {
                try {
                    // The double is autoboxed to a Double inside the argument array; null or empty
                    // answers and first-element use follow the UDDObject overload.
                    final Object mvar = MatlabMCR.mtFeval("ishghandle", new Object[] { handle }, 1);
                    if (mvar == null) {
                        result.set(Boolean.FALSE);
                        return result.get();
                    }
                    final boolean[] resultArr = (boolean[]) mvar;
                    if (resultArr.length == 0) {
                        result.set(Boolean.FALSE);
                        return result.get();
                    }
                    result.set(resultArr[0]);
                } catch (Exception e) {
                    assert DebugUtils.outputException(e);
                    result.setErrorMessage(e.getMessage());
                }
                return result.get();
            }
        });

        try {
            // let MATLAB execute this
            future.get(timeout.getInterval(), timeout.getTimeUnit());
        } catch (InterruptedException | CancellationException e) {
            interruptedOrCancelled(result, e);
        }
        catch (ExecutionException e) {
            assert DebugUtils.outputException(new ExecutionException(e));
            result.setErrorMessage(e.getMessage());
        } catch (TimeoutException e) {
            String msg = "Timeout calling ishghandle: " + String.valueOf(timeout);
            assert DebugUtils.warning(msg);
            result.setErrorMessage(msg);
        }
        return result;
    }

    
    /**
     * convert the HG object to the double value.
     * @param uddObj the UDDObject for conversion. Usually this is the double handle
     * @param timeout
     * @return the double value
     */
    public static Result<Double> getDoubleHandle(final UDDObject uddObj, TimeInterval timeout) {
        // The null check comes before the availability check, so a null argument throws even when
        // MATLAB is not running.
        if (uddObj == null) {
            throw new IllegalArgumentException("Argument uddObj must not be null.");
        }
        
        final Result<Double> result = new Result<>();
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            return result;
        }

        if (timeout == null) {
            timeout = TimeInterval.ZERO_SEC;
        }

        Future<Double> future = MatlabEventQueue.invoke(new MatlabCallable<Double>() {
            @Override
            public void callOnEdt(final Double result, final boolean completedNormally) {
            }

            @Override
            public Double call() {
                try {
                    // With assertions enabled, the object is first checked through the ishghandle
                    // overload, with a zero timeout, from inside this call().
                    if (DebugUtils.areAssertionsEnabled()) {
                        final Result<Boolean> isHGHandle = MLCommands.ishghandle(uddObj, TimeInterval.ZERO_SEC);
                        // Anything but TRUE, whether FALSE, no value or an error, stops here with
                        // a warning that is logged outside any assert; the Result then keeps no
                        // value and no error message.
                        if (isHGHandle.get() != Boolean.TRUE) {
                            DebugUtils.warning("Conversion to double is not possible for object " + uddObj);
                            return null;
                        }
                    }
                    final Object mvar = MatlabMCR.mtFeval("double", new Object[] { uddObj }, 1);
                    assert mvar != null;
                    assert mvar instanceof double[];
                    final double[] resultArr = (double[]) mvar;
                    // An empty double array is reported as an error message instead of a value;
                    // otherwise the first element becomes the value, e.g. 5.0 from [5.0].
                    if (resultArr.length == 0) {
                        result.setErrorMessage("Conversion to double is not possible for object " + uddObj);
                        return null;
                    } else {
                        result.set(resultArr[0]);
                    }
                } catch (Exception e) {
                    // With assertions off, a null or non-double[] answer from MATLAB fails at the
                    // cast or the length check and lands here as an error message.
                    assert DebugUtils.outputException(e);
                    result.setErrorMessage(e.getMessage());
                }
                return result.get();
            }
        });


        try {
            // let MATLAB execute this
            future.get(timeout.getInterval(), timeout.getTimeUnit());
        } catch (InterruptedException | CancellationException e) {
            interruptedOrCancelled(result, e);
        }
        catch (ExecutionException e) {
            assert DebugUtils.outputException(new ExecutionException(e));
            result.setErrorMessage(e.getMessage());
        } catch (TimeoutException e) {
            String msg = "Timeout calling getDoubleHandle: " + String.valueOf(timeout);
            assert DebugUtils.warning(msg);
            result.setErrorMessage(msg);
        }
        return result;
    }
    

    /**
     * Queues MATLAB's gco without waiting and returns at once; the outcome reaches the caller only
     * through asynchronousAction, and when MATLAB is not available that closure is never run.
     */
    public static void gco(final Closure asynchronousAction) {
        
        // The null check runs before the availability check, so a null closure throws even when
        // MATLAB is not running.
        if (asynchronousAction == null) {
            throw new IllegalArgumentException("Argument asynchronousAction must not be null.");
        }
        // The Result is created before the availability check and is shared only with the
        // callable; this method never returns it to its caller.
        final Result<UDDObject> result = new Result<>();
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            return;
        }

        MatlabEventQueue.invoke(new MatlabCallable<UDDObject>() {
            @Override
            public void callOnEdt(final UDDObject object, final boolean completedNormally) {
                // the action receives the Result, not the plain object
                asynchronousAction.execute(result);
            }

            @Override
            public UDDObject call() {
                try {
                    // The current object is requested wrapped in java(handle(...)), the same
                    // wrapping toJavaAdapter applies to a numeric handle.
                    final Object mvar = MatlabMCR.mtEval("java(handle(gco))", 1);
                    // Any answer that is null or not a UDDObject is stored as a null value; a
                    // failure instead leaves an error message for the closure to inspect.
                    if (mvar != null && mvar instanceof UDDObject) {
                        result.set((UDDObject) mvar);
                    } else {
                        result.set(null);
                    }
                } catch (Exception e) {
                    assert DebugUtils.outputException(e);
                    result.setErrorMessage(e.getMessage());
                }
                return result.get();
            }
        });
    }
    
    
    /**
     * read the 'FixedWidthFontName'-property of the 'root graphics object'.
     * 
     * @return the font name or fallback: if MATLAB is not available, fallback to Monospaced font.
     */
    public static Result<String> getFixedWidthFontName(TimeInterval timeout) {
        final Result<String> result = new Result<>();
        // When MATLAB is not available, the value falls back to Java's logical font name
        // "Monospaced" rather than leaving the Result empty.
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            result.set("Monospaced");
            return result;
        }

        if (timeout == null) {
            timeout = TimeInterval.ZERO_SEC;
        }

        Future<String> future = MatlabEventQueue.invoke(new MatlabCallable<String>() {
            @Override
            public void callOnEdt(final String result, final boolean completedNormally) {
            }
            
            @Override
            public String call() {
                try {
                    // The Integer 0 selects the root graphics object; this call goes through
                    // Matlab.mtFeval rather than MatlabMCR, as do ancestor and getType.
                    final Object mvar = Matlab.mtFeval("get", new Object[] { 0,  "FixedWidthFontName"}, 1);
                    if (mvar != null) {
                        assert mvar instanceof String;
                        result.set((String) mvar);
                    }
                } catch (Exception e) {
                    assert DebugUtils.outputException(e);
                    result.setErrorMessage(e.getMessage());
                    return null;
                }
                return result.get();
            }
        });

        try {
           // let MATLAB execute this
           future.get(timeout.getInterval(), timeout.getTimeUnit());
        } catch (InterruptedException | CancellationException e) {
            interruptedOrCancelled(result, e);
        }
        catch (ExecutionException e) {
            assert DebugUtils.outputException(new ExecutionException(e));
            result.setErrorMessage(e.getMessage());
        } catch (TimeoutException e) {
            String msg = "Timeout calling getFixedWidthFontName: " + String.valueOf(timeout);
            assert DebugUtils.warning(msg);
            result.setErrorMessage(msg);
        }
        return result;
    }

    /**
     * Returns the first handle that MATLAB's ancestor(uddObj, type) reports, as a double; a null
     * object or blank type gives a null value without a MATLAB call, and an empty answer also
     * gives a null value.
     */
    public static Result<Double> ancestor(final UDDObject uddObj, final String type, TimeInterval timeout) {
        final Result<Double> result = new Result<>();
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            return result;
        }

        if (uddObj == null || StringUtils.isBlank(type)) {
            result.set(null);
            return result;
        }

        if (timeout == null) {
            timeout = TimeInterval.ZERO_SEC;
        }

        Future<Double> future = MatlabEventQueue.invoke(new MatlabCallable<Double>() {

            @Override
            public void callOnEdt(final Double result, final boolean completedNormally) {
            }

            @Override
            public Double call() {
                try {
                    final Object mvar = Matlab.mtFeval("ancestor", new Object[] { uddObj, type }, 1);
                    assert mvar != null;
                    assert mvar instanceof double[];
                    // With assertions off, a null answer throws NullPointerException at the length
                    // check and a non-double[] answer throws ClassCastException here; the catch
                    // records either as an error message.
                    final double[] d = (double[]) mvar;
                    if (d.length == 0) {
                        result.set(null);
                    } else {
                        result.set(d[0]);
                    }
                } catch (Exception e) {
                    assert DebugUtils.outputException(e);
                    result.setErrorMessage(e.getMessage());
                }
                return result.get();
            }
        });

        try {
            // let MATLAB execute this
            future.get(timeout.getInterval(), timeout.getTimeUnit());
        } catch (InterruptedException | CancellationException e) {
            interruptedOrCancelled(result, e);
        }
        catch (ExecutionException e) {
            assert DebugUtils.outputException(new ExecutionException(e));
            result.setErrorMessage(e.getMessage());
        } catch (TimeoutException e) {
            String msg = "Timeout calling ancestor: " + String.valueOf(timeout);
            assert DebugUtils.warning(msg);
            result.setErrorMessage(msg);
        }
        return result;
    }

    /**
     * Get the property 'type' from the high-level handle object.
     *
     * @param uddObj the java adapter of the Handle
     * @return the type string or null if the object is not a handle
     */
    public static Result<String> getType(final UDDObject uddObj, TimeInterval timeout) {
        
        // A null object throws an IllegalArgumentException without a message, before the
        // availability check is reached.
        if (uddObj == null) {
            throw new IllegalArgumentException();
        }
        final Result<String> result = new Result<>();
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            return result;
        }

        if (timeout == null) {
            timeout = TimeInterval.ZERO_SEC;
        }
        Future<String> future = MatlabEventQueue.invoke(new MatlabCallable<String>() {

            @Override
            public void callOnEdt(final String result, final boolean completedNormally) {
            }

            @Override
            public String call() {
                try {
                    final Object mvar = Matlab.mtFeval("get", new Object[] { uddObj, "type" }, 1);
                    assert mvar != null;
                    assert mvar instanceof String;
                    String type = (String) mvar;
                    // A blank type string is not stored, so the Result keeps no value and no
                    // error, the same state as when MATLAB is unavailable.
                    if (StringUtils.isNotBlank(type)) {
                        result.set(type);
                    }
                } catch (Exception e) {
                    assert DebugUtils.outputException(e);
                    result.setErrorMessage(e.getMessage());
                }
                return result.get();
            }
        });

        try {
            // let MATLAB execute this
            future.get(timeout.getInterval(), timeout.getTimeUnit());
        } catch (InterruptedException | CancellationException e) {
            interruptedOrCancelled(result, e);
        }
        catch (ExecutionException e) {
            assert DebugUtils.outputException(new ExecutionException(e));
            result.setErrorMessage(e.getMessage());
        } catch (TimeoutException e) {
            String msg = "Timeout calling getType: " + String.valueOf(timeout);
            assert DebugUtils.warning(msg);
            result.setErrorMessage(msg);
        }
        return result;
    }
    
    /** The legal values for kind in exist(name, kind). */
    private static final Object[] legalKind = new Object[] { "builtin", "class", "dir", "file", "var" };

    /**
     * Calls MATLAB's exist(name) or, if kind is given, exist(name, kind).
     *
     * @param name the name to check
     * @param kind restricts the search; one of {@code builtin}, {@code class}, {@code dir},
     * {@code file}, {@code var}, or null
     * @param timeout the timeout to use
     * @return the value returned by exist, or 0 if name is blank
     */
    public static Result<Integer> exist(final String name, final String kind, TimeInterval timeout) {
        final Result<Integer> result = new Result<>();
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            return result;
        }
        // A blank name short-circuits to 0 without a MATLAB call; result.set hands back the
        // Result, so it is returned directly.
        if (StringUtils.isBlank(name)) {
            return result.set(0);
        }
        // A null kind is allowed and means exist(name); any other kind must equal one entry of
        // legalKind exactly by equals, so "File" or "" is rejected with an error message.
        if (!ArrayUtils.contains(legalKind, kind) && kind != null) {
            String msg = "Not a legal kind: " + kind;
            assert DebugUtils.warning(msg);
            result.setErrorMessage(msg);
            return result;
        }
        if (timeout == null) {
            timeout = TimeInterval.ZERO_SEC;
        }

        Future<Integer> future = MatlabEventQueue.invoke(new MatlabCallable<Integer>() {

            @Override
            public void callOnEdt(final Integer result, final boolean completedNormally) {
            }

            @Override
            public Integer call() {
                try {
                    final Object[] args;
                    // A blank non-null kind was already rejected above, so this branch in effect
                    // only drops a null kind.
                    if (StringUtils.isNotBlank(kind)) {
                        args = new Object[] { name, kind };
                    } else {
                        args = new Object[] { name };
                    }
                    final Object mvar = MatlabMCR.mtFeval("exist", args, 1);
                    if (mvar != null) {
                        assert mvar instanceof double[];
                        double[] d = (double[]) mvar;
                        assert d.length > 0;
                        // MATLAB returns the code as a double that is truncated to int, e.g. [2.0]
                        // gives 2; a null answer leaves the value unset.
                        result.set((int) d[0]);
                    }
                } catch (Exception e) {
                    assert DebugUtils.outputException(e);
                    result.setErrorMessage(e.getMessage());
                    return null;
                }
                return result.get();
            }
        });

        try {
            // let MATLAB execute this
            future.get(timeout.getInterval(), timeout.getTimeUnit());
        } catch (InterruptedException | CancellationException e) {
            interruptedOrCancelled(result, e);
        }
        catch (ExecutionException e) {
            assert DebugUtils.outputException(new ExecutionException(e));
            result.setErrorMessage(e.getMessage());
        } catch (TimeoutException e) {
            String msg = "Timeout calling exist: " + String.valueOf(timeout);
            assert DebugUtils.warning(msg);
            result.setErrorMessage(msg);
        }
        return result;
    }
    
    
    /**
     * check if the object is an instance of the given MATLAB class.
     * @return true if the object is an instance of className.
     */
    public static Result<Boolean> isa(final Object obj, final String className) {
        final Result<Boolean> result = new Result<>();
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            return result;
        }
        
        // A blank className answers FALSE without a MATLAB call; obj itself is not checked and
        // goes to MATLAB as given, null included.
        if (StringUtils.isBlank(className)) {
            result.set(Boolean.FALSE);
            return result;
        }
        

        Future<Boolean> future = MatlabEventQueue.invoke(new MatlabCallable<Boolean>() {
            @Override
            public void callOnEdt(final Boolean result, final boolean completedNormally) {
            }

            @Override
            public Boolean call() {
                try {
                    Object mvar = MatlabMCR.mtFeval("isa", new Object[] { obj, className }, 1);
                    if (mvar != null) {
                        assert mvar instanceof boolean[];
                        boolean[] b = (boolean[]) mvar;
                        assert b.length > 0;
                        // Only the first element of the boolean[] answer is used.
                        result.set(b[0]);
                    }
                } catch (Exception e) {
                    assert DebugUtils.outputException(e);
                    result.setErrorMessage(e.getMessage());
                }
                return result.get();
            }
        });
        // This method takes no timeout parameter and always waits three seconds; on timeout it
        // only records the message, without a debug warning.
        TimeInterval timeout = TimeInterval.THREE_SEC;
        try {
            // let MATLAB execute this
            future.get(timeout.getInterval(), timeout.getTimeUnit());
        } catch (InterruptedException | CancellationException e) {
            interruptedOrCancelled(result, e);
        }
        catch (ExecutionException e) {
            assert DebugUtils.outputException(new ExecutionException(e));
            result.setErrorMessage(e.getMessage());
        } catch (TimeoutException e) {
            String msg = "Timeout calling isa: " + String.valueOf(timeout);
            result.setErrorMessage(msg);
        }
        return result;
    }
    
    
    /**
     * Asks MATLAB's isobject about obj, passed unchecked, and keeps the first element of the
     * boolean[] answer; like isa, it waits a fixed three seconds.
     */
    public static Result<Boolean> isobject(final Object obj) {
        final Result<Boolean> result = new Result<>();
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            return result;
        }
        Future<Boolean> future = MatlabEventQueue.invoke(new MatlabCallable<Boolean>() {
            @Override
            public void callOnEdt(final Boolean result, final boolean completedNormally) {
            }

            @Override
            public Boolean call() {
                try {
                    
                    Object mvar = MatlabMCR.mtFeval("isobject", new Object[] { obj }, 1);
                    if (mvar != null) {
                        assert mvar instanceof boolean[];
                        boolean[] b = (boolean[]) mvar;
                        assert b.length > 0;
                        result.set(b[0]);
                    }
                } catch (Exception e) {
                    assert DebugUtils.outputException(e);
                    result.setErrorMessage(e.getMessage());
                }
                return result.get();
            }
        });
        TimeInterval timeout = TimeInterval.THREE_SEC;
        try {
            // let MATLAB execute this
            future.get(timeout.getInterval(), timeout.getTimeUnit());
        } catch (InterruptedException | CancellationException e) {
            interruptedOrCancelled(result, e);
        }
        catch (ExecutionException e) {
            assert DebugUtils.outputException(new ExecutionException(e));
            result.setErrorMessage(e.getMessage());
        } catch (TimeoutException e) {
            String msg = "Timeout calling isa: " + String.valueOf(timeout);
            result.setErrorMessage(msg);
        }
        return result;
    }
    
    
    /**
     * The private constructor prevents instances, since the class holds only static methods.
     */
    private MLCommands() {
    }
    
    

    /**
     * Runs sample checks of MLHelpers.hasFunctionDeclaration as asserts, so it verifies nothing
     * unless started with assertions enabled.
     */
    public static void main(String[] args) {
        // Blank lines and lines starting with % are skipped after stripping, so the third line's
        // first token "function" matches.
        assert MLHelpers.hasFunctionDeclaration("%comment1 \n %comment2 \n   function foo(a1,a2)");
        assert MLHelpers.hasFunctionDeclaration("function foo(a1,a2)");
        // The first whitespace-separated token must equal "function" exactly, so "functions"
        // fails.
        assert !MLHelpers.hasFunctionDeclaration("functions foo(a1,a2)");
        // This text has no space, so its single token is "function=foo(a1,a2)" and the check
        // fails.
        assert !MLHelpers.hasFunctionDeclaration("function=foo(a1,a2)");
    }

}
