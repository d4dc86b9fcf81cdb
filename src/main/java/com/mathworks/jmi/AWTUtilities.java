package com.mathworks.jmi;

import com.mathworks.util.MatlabThreadException;
import com.mathworks.util.PlatformInfo;

import java.awt.EventQueue;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Utility methods for executing code on the AWT Event Dispatch Thread.
 * <p>
 * Methods are provided to execute Java Methods using reflection
 * (invokeAndWait and invokeLater) and to run Runnable objects
 * synchronously.
 */
public class AWTUtilities {

    /**
     * Private constructor to prevent instantiation
     */
    private AWTUtilities() {
    }

    /**
     * This method takes an object, a Method and a list of
     * arguments, then executes the method by calling
     * EventQueue.invokeLater. The method is executed
     * asynchronously on the AWT Event Dispatch Thread.
     *
     * @param object Instance of some class whose invoke method will be called
     * @param method Method descriptor to be invoked.
     * @param args Array containing all args to execute method
     */
    public static void invokeLater(Object object, Method method,
                                   Object[] args) {
        // Create an invoker to invoke the method with its arguments.
        Invoker invoker = new Invoker(false, object, method, args);

        // Invoke the method
        try {
            // With the flag false, invoke only posts to the event queue and returns without
            // waiting. Neither exception can arise here; the catches satisfy the checked
            // signature.
            invoker.invoke(false);
        }
        catch (InterruptedException ex) {
            // do nothing
        }
        catch (TimeoutException ex) {
            // do nothing
        }
    }

    /**
     * This method takes an object, a Method and a list of arguments,
     * then executes the method on the AWT Event Dispatch Thread and waits
     * for it to finish. If the method throws an exception, invokeAndWait
     * throws the cause of that exception, or the exception itself if it
     * has no cause.
     *
     * @param object Instance of some class whose invoke method will be called
     * @param method Method descriptor to be invoked.
     * @param args Varargs containing all args to execute method
     * @return Returns a Java object if the method has a non-void return type
     */
    public static Object invokeAndWait(final Object object,
                                       final Method method,
                                       final Object ... args) throws Throwable {
        // Dispatch starts off. The waiting thread processes pending MATLAB events only if the
        // watchdog turns dispatching on while the call is still running.
        return invokeAndWaitInternal(false, object, method, args).getResult();
    }

    /**
     * This method takes an object, a Method and a list of arguments,
     * then executes the method on the AWT Event Dispatch Thread and waits
     * for it to finish. If the method throws an exception, invokeAndWait
     * throws the cause of that exception, or the exception itself if it
     * has no cause.
     *
     * @param dispatch Boolean indicating whether to dispatch pending MATLAB events while waiting
     * @param object Instance of some class whose invoke method will be called
     * @param method Method descriptor to be invoked.
     * @param args Varargs containing all args to execute method
     * @return Returns a Java object if the method has a non-void return type
     */
    static Object invokeAndWait(final boolean dispatch,
                                final Object object,
                                final Method method,
                                final Object ... args) throws Throwable {
        // The Invoker constructor stores the dispatch flag as the latch's dispatch setting.
        return invokeAndWaitInternal(dispatch, object, method, args).getResult();
    }

    /**
     * Like invokeAndWait, returning the result as a boolean.
     */
    static boolean invokeAndWaitBoolean(final boolean dispatch,
                                        final Object object,
                                        final Method method,
                                        final Object ... args) throws Throwable {
        // The typed variants do no widening. An int method returns an Integer, so calling
        // invokeAndWaitLong on it throws ConversionException, and so does a null or void result.
        return invokeAndWaitInternal(dispatch, object, method, args).getBooleanResult();
    }

    /**
     * Like invokeAndWait, returning the result as a byte.
     */
    static byte invokeAndWaitByte(final boolean dispatch,
                                  final Object object,
                                  final Method method,
                                  final Object ... args) throws Throwable {
        return invokeAndWaitInternal(dispatch, object, method, args).getByteResult();
    }

    /**
     * Like invokeAndWait, returning the result as a char.
     */
    static char invokeAndWaitChar(final boolean dispatch,
                                  final Object object,
                                  final Method method,
                                  final Object ... args) throws Throwable {
        return invokeAndWaitInternal(dispatch, object, method, args).getCharResult();
    }

    /**
     * Like invokeAndWait, returning the result as a short.
     */
    static short invokeAndWaitShort(final boolean dispatch,
                                    final Object object,
                                    final Method method,
                                    final Object ... args) throws Throwable {
        return invokeAndWaitInternal(dispatch, object, method, args).getShortResult();
    }

    /**
     * Like invokeAndWait, returning the result as an int.
     */
    static int invokeAndWaitInt(final boolean dispatch,
                                final Object object,
                                final Method method,
                                final Object ... args) throws Throwable {
        return invokeAndWaitInternal(dispatch, object, method, args).getIntResult();
    }

    /**
     * Like invokeAndWait, returning the result as a long.
     */
    static long invokeAndWaitLong(final boolean dispatch,
                                  final Object object,
                                  final Method method,
                                  final Object ... args) throws Throwable {
        return invokeAndWaitInternal(dispatch, object, method, args).getLongResult();
    }

    /**
     * Like invokeAndWait, returning the result as a float.
     */
    static float invokeAndWaitFloat(final boolean dispatch,
                                    final Object object,
                                    final Method method,
                                    final Object ... args) throws Throwable {
        return invokeAndWaitInternal(dispatch, object, method, args).getFloatResult();
    }

    /**
     * Like invokeAndWait, returning the result as a double.
     */
    static double invokeAndWaitDouble(final boolean dispatch,
                                      final Object object,
                                      final Method method,
                                      final Object ... args) throws Throwable {
        return invokeAndWaitInternal(dispatch, object, method, args).getDoubleResult();
    }

    /**
     * This method takes an object, a Method and a list of arguments,
     * then executes the method on the AWT Event Dispatch Thread and waits
     * for it to finish. If the method throws an exception, that exception
     * (or its cause) is thrown from here.
     *
     * @param dispatch Boolean indicating whether to dispatch pending MATLAB events while waiting
     * @param object Instance of some class whose invoke method will be called
     * @param method Method descriptor to be invoked.
     * @param args Varargs containing all args to execute method
     * @return Returns a reference to the API Invoker
     * @throws Throwable Throws any unhandled exception thrown by the method
     */
    private static Invoker invokeAndWaitInternal(
            boolean dispatch,
            final Object object,
            final Method method,
            final Object ... args) throws Throwable {

        // Create an invoker to invoke the method with its arguments.
        Invoker invoker = new Invoker(dispatch, object, method, args);

        // Invoke the method.
        invoker.invoke(true);

        // If an exception was thrown, pass it out.
        Throwable exception = invoker.getInvokeException();
        // The exception is rethrown before any result is read, so callers never see a partial or
        // null result in place of a failure.
        if (exception != null)
            throw exception;

        return invoker;
    }

    /**
     * This method takes a constructor and a list of arguments,
     * then executes the constructor on the AWT Event Dispatch Thread and
     * waits for it to finish. If an exception is thrown during the
     * constructor, that exception (or its cause) is thrown from here.
     *
     * @param dispatch Boolean indicating whether to dispatch pending MATLAB events while waiting
     * @param constructor  Constructor to be invoked
     * @param args Varargs containing all args to execute the constructor
     * @return Returns the constructed object
     */
    static Object constructAndWait(boolean dispatch,
                                     final Constructor constructor,
                                     final Object ... args) throws Throwable {

        // Create an invoker to invoke the method with its arguments.
        Invoker invoker = new Invoker(dispatch, constructor, args);

        // Invoke the method
        invoker.invoke(true);

        // If an exception was thrown, pass it out
        Throwable exception = invoker.getInvokeException();
        if (exception != null)
            throw exception;

        // The constructed object is produced on the Event Dispatch Thread but returned to this
        // caller.
        return invoker.getResult();
    }

    /**
     * This method executes the Runnable on the AWT Event Dispatch Thread
     * and waits for it to finish.
     *
     * @param runnable Runnable holding code to execute
     */
    public static void invokeAndWait(final Runnable runnable) throws Throwable {

        // Create an invoker to invoke the method with its arguments.
        Invoker invoker = new Invoker(runnable);

        // Invoke the method
        invoker.invoke(true);

        // If an exception was thrown, pass it out
        Throwable exception = invoker.getInvokeException();
        if (exception != null)
            throw exception;
    }

    /**
     * Special method to be used ONLY during desktop initialization.
     * Executes the Runnable on the AWT Event Dispatch Thread and waits for
     * it to finish; on Windows it also dispatches pending MATLAB events
     * while waiting.
     * <p>
     * This method will only accept Runnable objects whose class name
     * starts with <code>com.mathworks.mde.desk.MLDesktop$</code>
     *
     * @param runnable Runnable holding code to execute
     * @throws IllegalStateException Throws an exception
     * if the supplied Runnable's class is not a part of the MLDesktop
     */
    public static void invokeAndWaitWithDispatch(final Runnable runnable) throws Throwable {

        // Only desktop runnables are accepted
        if (  ! runnable.getClass().getName().startsWith("com.mathworks.mde.desk.MLDesktop$") )
            throw new IllegalStateException("This method is only for desktop initialization");

        // Create an invoker to invoke the method with its arguments.
        Invoker invoker = new Invoker(runnable);

        // Set the forcing behavior for dispatch
        if (PlatformInfo.isWindows())
            invoker.setDispatch(true);

        // Invoke the method
        invoker.invoke(true);

        // If an exception was thrown, pass it out
        Throwable exception = invoker.getInvokeException();
        // Off Windows the dispatch flag stays false here, and only the watchdog can turn it on.
        if (exception != null)
            throw exception;
    }

    /**
     * This method executes the InvocationRunnable on the AWT Event
     * Dispatch Thread and waits for it to finish.
     *
     * @param runnable Runnable holding code to execute
     * @return Returns the result of the runnable
     */
    public static Object invokeAndWait(InvocationRunnable runnable) throws Throwable {

        // Create an invoker to invoke the method with its arguments.
        Invoker invoker = new Invoker(runnable);

        // Invoke the method.
        invoker.invoke(true);

        // If an exception was thrown, pass it out.
        Throwable exception = invoker.getInvokeException();
        if (exception != null)
            throw exception;

        return invoker.getResult();
    }

    // Exception thrown when setting the timeout to an invalid value
    private static class TimeoutRangeException extends Exception {
        /**
         * The range is in minutes. setTimeout turns it into milliseconds, so 1 becomes 60000.
         */
        private static final String MSG = "\nTimeout must be in range [0:1].\n" +
            "0 means wait forever (default). \n" +
            "1 means wait for 60 seconds.";

        TimeoutRangeException() {
            super(MSG);
        }
    }

    // The current timeout in 1000ths of a second
    private static int sTimeout = 0;

    /**
     * This method sets the timeout as a fraction of a minute.
     *
     * A timeout of 0 indicates to wait forever and is the default.
     *
     * @param minutes Timeout in range [0:1], where 1 means 60 seconds.
     */
    public static void setTimeout(double minutes) throws TimeoutRangeException {

        // The test is written as a negated range so that NaN, which fails every comparison, is
        // rejected along with negative values and values above 1.
        if (!((minutes >= 0.0) && (minutes <= 1.0)))
            throw new TimeoutRangeException();

        // This truncates to whole milliseconds, for example 0.5 becomes 30000 and 1.0 becomes
        // 60000. Values below one sixty-thousandth of a minute truncate to 0, which means wait
        // forever.
        sTimeout = (int)(minutes * 60000);

        return;
    }

    // The number of invocations that started running
    private static int sInvokeCount = 0;

    /**
     * Method to return the number of times an invoked runnable started
     * running.
     *
     * @return Returns the number of invocations that were run.
     */
    public static int getInvokeCount() {
        // The counter is bumped on the Event Dispatch Thread and read here without locking.
        return sInvokeCount;
    }

    // The number of times the watchdog was triggered
    private static int sWatchDogCount = 0;

    /**
     * Method to return the number of times the watchdog was triggered.
     *
     * @return Returns the number of times the call back blocked and the
     *         watch dog was invoked.
     */
    public static int getWatchDogCount() {
        return sWatchDogCount;
    }

    // Exception to be thrown when there is a problem converting values
    private static class ConversionException extends Exception {
        private static final String MSG = "Improper return value conversion " +
                "while dispatching java method.";

        ConversionException() {
            super(MSG);
        }
    }

    // Exception thrown when waiting for the Event Dispatch Thread times out
    private static class TimeoutException extends Exception {

        private static final String MSG = "Timeout waiting for Event Dispatch Thread" +
                                    " to finish.";

        TimeoutException(long timeout) {
            super(MSG + "(" + timeout + ")");
        }
    }

    // A base class for watch dog runnables
    abstract private static class WatchDog implements Runnable {
        /**
         * This stays true until the watched runnable finishes. A watchdog that runs after that
         * does nothing.
         */
        protected boolean watching = true;
        abstract public void run();

        public void finished() {
            // finished is called exactly once per watchdog, from WatchedRunnable.run.
            assert(watching);
            watching = false;
        }
    }

    // A base class for wrapping the actual runnables with a watchdog
    abstract private static class WatchedRunnable implements Runnable {

        private WatchDog fWatchdog = null;

        public WatchedRunnable(WatchDog watchdog) {
            fWatchdog = watchdog;
        }

        public abstract void watchedRun();

        public void run() {
            try {
                watchedRun();
            } finally {
                // This runs in finally so the watchdog is disarmed even when watchedRun throws.
                fWatchdog.finished();
            }
        }
    }

    /**
     * @return Returns if any registered observable is busy invoking code.
     */
    static boolean isInvoking() {
        // Vector locks each call on itself but not iteration. Holding its monitor here keeps add
        // and remove from changing the list during the loop.
        synchronized (fObservables) {
            for (InvokerObservable invokerObservable : fObservables) {
                if (invokerObservable.isInvoking()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An interface wrapping an instance method that can be invoked.
     */
    public interface InvocationRunnable {
        public Object runWithOutput();
    }

    /**
     * An interface implemented by all observers of the current Invoker
     * instance.
     */
    public interface InvokerObservable {
        public boolean isInvoking();
    }

    /**
     * Synchronize how many observables there are so that as swing components register
     * or unregister themselves, this check is thread-safe.
     */
    private static final Collection<InvokerObservable> fObservables = new Vector<InvokerObservable>();

    /**
     * Allows you to register as an observable
     */
    public static void addInvokerObservable(InvokerObservable invokerObservable) {
        fObservables.add(invokerObservable);
    }

    /**
     * Allows you to unregister as an observable
     */
    public static void removeInvokerObservable(InvokerObservable invokerObservable) {
        fObservables.remove(invokerObservable);
    }

    /**
     * The latching mechanism for the AWTUtilities invoker class.
     */
    private static class Invoker extends MatlabLatch {

        // The result of the invocation
        private Object fResult;

        // The runnable holding the code to execute
        private InvocationRunnable fInvocationRunnable = null;

        // The exception thrown by the invocation, if any
        private Throwable fInvokeException;

        /**
         * Always use a WatchDog to deal with possible interference between
         * MATLAB engine calls and the AWT Event Dispatch thread.
         *
         * The invoker will release itself upon completion. If the WatchDog
         * runnable runs before the actual runnable has finished, it turns on
         * dispatching of pending MATLAB events while waiting.
         *
         * @param isSync - Indicates synchronous callback or not
         * @throws InterruptedException - Thrown if the latch throws it.
         * @throws TimeoutException  - Thrown if the wait times out
         */
        public void invoke(final boolean isSync) throws InterruptedException, TimeoutException {

            // Watchdog that turns on event dispatching while waiting if
            // the actual runnable has not finished yet
            WatchDog watchDog = new WatchDog() {
                // The event queue runs events in order on one thread, and this runnable is posted
                // after the actual one. It can therefore find watching still true only when the
                // actual runnable pumps events during its own run, for example by showing a modal
                // dialog.
                public void run() {
                    if (watching) {
                        // Turning on dispatch lets a waiting MATLAB thread process pending MATLAB
                        // events, so it does not stall while the invoked code is itself waiting.
                        sWatchDogCount++;

                        // Let the waiting thread dispatch pending events
                        setDispatch(true);
                    }
                }
            };

            // Create a runnable to run the code on the event dispatch thread.
            WatchedRunnable actualRunnable = new WatchedRunnable(watchDog) {
                public void watchedRun() {
                    // Count the number of invocations that were run
                    sInvokeCount++;

                    // release is in finally so a waiting caller is always woken, even on failure.
                    // Otherwise an acquire with no timeout would block forever.
                    try {
                        fResult = fInvocationRunnable.runWithOutput();
                    }
                    catch (Throwable ex) {
                        // Keep the cause of the exception if there is one
                        fInvokeException = ex.getCause();
                        // Reflection wraps the target's exception, so the cause is kept. An
                        // exception without a cause is kept as it is. Errors that the wrappers
                        // below do not catch end up here.
                        if (fInvokeException == null)
                            fInvokeException = ex;
                    }
                    finally {
                        // Release the blocking thread or discard if async
                        release();
                    }
                }
            };

            // Invoke the code on the event dispatch thread. For a
            // synchronous call both the actual runnable and a watchdog
            // runnable are posted to the event queue, and this thread waits
            // for the actual runnable to release the latch.
            if (!isSync) {
                // The asynchronous path never acquires the latch, so fResult and fInvokeException
                // are never read by anyone.
                EventQueue.invokeLater(actualRunnable);
            }
            // For invoke and wait it is possible to run on the caller's
            // thread if you're on the EDT already
            else {
                if (EventQueue.isDispatchThread()) {
                    // Already on the Event Dispatch Thread, so the code runs inline. Posting it
                    // and waiting would block the thread that must run it. No watchdog is posted
                    // in this case.
                    actualRunnable.run();
                }
                else {
                    // The actual runnable must be posted before the watchdog. The watchdog relies
                    // on queue order to see it either finished or still running.
                    EventQueue.invokeLater(actualRunnable);

                    // Post the watchdog runnable right after the actual one.
                    // The watchdog does nothing if the actual runnable has
                    // already finished.
                    EventQueue.invokeLater(watchDog);

                    // Check which kind of timeout to use
                    if (sTimeout == 0) {
                        // A timeout of 0 means wait until released. MatlabLatch turns this into a
                        // 10 ms polling loop.
                        acquire();
                    }
                    else {
                        boolean hasReleased = attempt(sTimeout);
                        if (!hasReleased) {
                            // The code may still run later on the Event Dispatch Thread. Its
                            // result and exception are dropped because no one reads this Invoker
                            // afterwards.
                            throw new TimeoutException(sTimeout);
                        }
                    }
                }
            }
        }

        /**
         * Constructor takes an object with a reference to its method and an
         * array of arguments and creates an invocation runnable wrapping all
         * of them.
         *
         * @param dispatch Whether to dispatch pending MATLAB events while waiting
         * @param object Instance of some class whose invoke method will be called
         * @param method Method descriptor to be invoked.
         * @param args   Array containing all args to execute method
         */
        Invoker(final boolean dispatch,
                final Object object,
                final Method method,
                final Object ... args) {

            // Create the runnable to use with this reflected method.
            fInvocationRunnable = new InvocationRunnable() {
                public Object runWithOutput() {
                    Object result = null;
                    try {
                        // Both the exception from the method and reflection failures are recorded
                        // on the Invoker. null is returned, and the waiting caller rethrows the
                        // recorded exception.
                        result = method.invoke(object, args);
                    }
                    catch (Exception ex) {
                        fInvokeException = ex.getCause();
                        if (fInvokeException == null)
                            fInvokeException = ex;
                    }
                    return result;
                }
            };

            // Set the dispatch flag
            setDispatch(dispatch);
        }

        /**
         * Constructor takes a constructor and an array of arguments and creates
         * an invocation runnable wrapping both of them.
         *
         * @param dispatch Whether to dispatch pending MATLAB events while waiting
         * @param constructor  Constructor to be invoked
         * @param args   Array containing all args to execute constructor
         */
        Invoker(final boolean dispatch,
                final Constructor constructor,
                final Object ... args) {

            // Create a runnable to use with this constructor.
            fInvocationRunnable = new InvocationRunnable() {
                public Object runWithOutput() {
                    Object result = null;
                    try {
                        // Exceptions are recorded the same way as for methods. The cause is
                        // preferred, so the constructor's own exception is rethrown rather than
                        // its reflective wrapper.
                        result = constructor.newInstance(args);
                    }
                    catch (Exception ex) {
                        fInvokeException = ex.getCause();
                        if (fInvokeException == null)
                            fInvokeException = ex;
                    }
                    return result;
                }
            };

            // Set the dispatch flag
            setDispatch(dispatch);
        }

        /**
         * Constructor takes a runnable to use during the invoke operation.
         *
         * @param runnable The Runnable to invoke.
         */
        Invoker(final Runnable runnable) {

            // Create an invocation runnable which calls the wrapped runnable.
            fInvocationRunnable = new InvocationRunnable() {
                public Object runWithOutput() {
                    try {
                        // Only Exception is caught here. An Error from the runnable passes to
                        // watchedRun, which records it the same way.
                        runnable.run();
                    }
                    catch (Exception ex) {
                        fInvokeException = ex.getCause();
                        if (fInvokeException == null)
                            fInvokeException = ex;
                    }
                    // A plain Runnable has no output, so getResult is always null for this
                    // Invoker.
                    return null;
                }
            };
        }

        /**
         * Constructor takes an invocation runnable to use during the invoke
         * operation.
         *
         * @param runnable The Runnable to invoke.
         */
        Invoker(final InvocationRunnable runnable) {

            // Reference the runnable passed to the constructor
            fInvocationRunnable = runnable;
        }

        /**
         * This method gets the exception that was thrown when calling
         * the constructor or method.
         *
         * @return Returns the exception thrown while invoking the method.
         */
        public Throwable getInvokeException() {
            return fInvokeException;
        }

        /**
         * Method to return the result of invoking the API method. This
         * value will be null if the API was invoked in async mode.
         *
         * @return Returns the object resulting from the API method call.
         */
        public Object getResult() {
            // Also null when the call failed, timed out, or the method is void.
            return fResult;
        }

        /**
         * This method gets the result from a (likely) primitive return
         * type value. It is expected that the appropriate mapping to
         * objects occurred during the reflection process.
         *
         * @return Return the equivalent result value expected.
         * @throws ConversionException  Thrown if the result is not of the
         *         expected type.
         */
        public boolean getBooleanResult() throws ConversionException {
            // A null result is not an instance of any wrapper class, so it always throws
            // ConversionException rather than unboxing.
            if(fResult instanceof Boolean){
                return (Boolean) fResult;
            }
            else {
                throw new ConversionException();
            }
        }

        /**
         * This method gets the result from a (likely) primitive return
         * type value. It is expected that the appropriate mapping to
         * objects occurred during the reflection process.
         *
         * @return Return the equivalent result value expected.
         * @throws ConversionException  Thrown if the result is not of the
         *         expected type.
         */
        public byte getByteResult() throws ConversionException {
            if (fResult instanceof Byte) {
                return (Byte) fResult;
            }
            else {
                throw new ConversionException();
            }
        }

        /**
         * This method gets the result from a (likely) primitive return
         * type value. It is expected that the appropriate mapping to
         * objects occurred during the reflection process.
         *
         * @return Return the equivalent result value expected.
         * @throws ConversionException  Thrown if the result is not of the
         *         expected type.
         */
        public char getCharResult() throws ConversionException {
            if(fResult instanceof Character){
                return (Character) fResult;
            }
            else {
                throw new ConversionException();
            }
        }

        /**
         * This method gets the result from a (likely) primitive return
         * type value. It is expected that the appropriate mapping to
         * objects occurred during the reflection process.
         *
         * @return Return the equivalent result value expected.
         * @throws ConversionException  Thrown if the result is not of the
         *         expected type.
         */
        public short getShortResult() throws ConversionException {
            if(fResult instanceof Short){
                return (Short) fResult;
            }
            else {
                throw new ConversionException();
            }
        }

        /**
         * This method gets the result from a (likely) primitive return
         * type value. It is expected that the appropriate mapping to
         * objects occurred during the reflection process.
         *
         * @return Return the equivalent result value expected.
         * @throws ConversionException  Thrown if the result is not of the
         *         expected type.
         */
        public int getIntResult() throws ConversionException {
            if(fResult instanceof Integer){
                return (Integer) fResult;
            }
            else {
                throw new ConversionException();
            }
        }

        /**
         * This method gets the result from a (likely) primitive return
         * type value. It is expected that the appropriate mapping to
         * objects occurred during the reflection process.
         *
         * @return Return the equivalent result value expected.
         * @throws ConversionException  Thrown if the result is not of the
         *         expected type.
         */
        public long getLongResult() throws ConversionException {
            if(fResult instanceof Long){
                return (Long) fResult;
            }
            else {
                throw new ConversionException();
            }
        }

        /**
         * This method gets the result from a (likely) primitive return
         * type value. It is expected that the appropriate mapping to
         * objects occurred during the reflection process.
         *
         * @return Return the equivalent result value expected.
         * @throws ConversionException  Thrown if the result is not of the
         *         expected type.
         */
        public float getFloatResult() throws ConversionException {
            if(fResult instanceof Float){
                return (Float) fResult;
            }
            else {
                throw new ConversionException();
            }
        }

        /**
         * This method gets the result from a (likely) primitive return
         * type value. It is expected that the appropriate mapping to
         * objects occurred during the reflection process.
         *
         * @return Return the equivalent result value expected.
         * @throws ConversionException  Thrown if the result is not of the
         *         expected type.
         */
        public double getDoubleResult() throws ConversionException {
            if(fResult instanceof Double){
                return (Double) fResult;
            }
            else {
                throw new ConversionException();
            }
        }
    }

    /**
     * Latch class for synchronizing Java and Matlab threads.
     * This is used to synchronize between the Matlab thread and other
     * threads, such as the Swing thread.
     */
    public static class Latch implements Synchronizer {
        /** True when the latch has been released */
        private boolean fReleased = false;

        /** Monitor object for the synchronization */
        private static final Object latchLock = new Object();

        /** Timeout value meaning wait forever */
        private static final long INFINITE = -1;

        /**
         * Wait for the latch to be released.
         * Uses the waitFcn which can be overridden to provide different waiting
         * behavior.  Handles interruption.
         * @exception InterruptedException thrown if the current thread was
         * interrupted, an action that possibly should be taken by cancelling
         * ongoing actions through other paths besides the latch
         */
        public void acquire() throws InterruptedException {
            // Don't allow acquire from MATLAB thread
            String error = threadCheckFcn();
            // The check message becomes the exception text. The base Latch refuses the MATLAB
            // thread, while MatlabLatch allows it.
            if (error != null) {
                throw new InterruptedException(error);
            }

            // Thread.interrupted clears the flag, so a caller that catches this must restore the
            // interrupt itself if it needs it.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // Loop until isLatched says the latch has been released
            boolean latched = false;
            int count = 0;
            // Looping covers spurious wakeups and the shared lock. A wakeup only ends the wait
            // once this latch's own flag is set.
            do {
                // Wait
                waitFcn(INFINITE);

                // Check latched state
                latched = isLatched();

                // Handle interrupt
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            } while (!latched);
        }

        /**
         * Wait for the latch to be released or a time to be reached.
         * Uses the waitFcn which can be overridden to provide different waiting
         * behavior.  Handles interruption or a time limit.
         * @exception InterruptedException thrown if the current thread was
         * interrupted, an action that possibly should be taken by cancelling
         * ongoing actions through other paths besides the latch
         */
        public boolean attempt(long timeoutMS) throws InterruptedException {
            // Don't allow acquire from MATLAB thread
            String error = threadCheckFcn();
            if (error != null) {
                throw new InterruptedException(error);
            }

            // Handle pre-interrupt condition
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // Quick out on a non-positive timeout
            if (timeoutMS <= 0) {
                // A non-positive timeout returns false without looking at the latch, even if it
                // has already been released.
                return false;
            }

            // Loop until the latch has been released and check for timeout
            long remaining = timeoutMS;
            // Time is measured from here, so time spent in waitFcn beyond the requested wait still
            // counts against the limit.
            long startMS = System.currentTimeMillis();
            do {
                // Wait
                waitFcn(remaining);

                // Check latched state
                if (isLatched()) {
                    return true;
                }

                // Calculate the remaining time
                long elapsed = System.currentTimeMillis() - startMS;
                // For example, with a 1000 ms timeout and 1004 ms elapsed, remaining is -4 and the
                // call returns false.
                remaining = timeoutMS - elapsed;

                // Check for timeout
                if (remaining <= 0) {
                    return false;
                }

                // Check for interruption
            } while (!Thread.interrupted());

            // Reached only when the thread was interrupted while the time had not run out.
            // Thread.interrupted has already cleared the flag.
            throw new InterruptedException();
        }

        /**
         * Waits for the latch for at most the given time.
         * May be overridden to provide customized waiting methods.
         */
        protected void waitFcn(long timeoutMS) throws InterruptedException {
            // Subclasses may wait for a different time than requested. attempt and acquire recheck
            // the latch and the clock after every return.
            defaultWaitFcn(timeoutMS);
        }

        protected void defaultWaitFcn(long timeoutMS) throws InterruptedException {
            // Wait on the lock object which also acquires the monitor
            // return right away if the latch is already released
            synchronized (latchLock) {
                // The flag is tested under the same monitor that release notifies on. A release
                // that happened before this point is therefore not missed by waiting.
                if (fReleased) {
                    return;
                }

                // Wait forever
                if (timeoutMS == INFINITE) {
                    // INFINITE is -1 because Object.wait rejects negative timeouts. attempt only
                    // ever passes a positive remainder.
                    latchLock.wait();
                }
                // Wait for the given time
                else {
                    // The wait may return early on notify or spuriously. The callers loop.
                    latchLock.wait(timeoutMS);
                }
            }
        }

        /**
         * Checks if the latch has been released.
         */
        protected boolean isLatched() {
            // Reading under the lock keeps the flag visible across threads without making it
            // volatile.
            synchronized (latchLock) {
                return fReleased;
            }
        }

        /**
         * Marks the latch as released.
         */
        private void setReleased() {
            synchronized (latchLock) {
                // The flag is never reset, so a Latch is single-use. MatlabWait swaps in a new one
                // instead.
                fReleased = true;

                // Notify ALL threads
                latchLock.notifyAll();
            }
        }

        /**
         * Allow releasing the latch.
         */
        public void release() {
            setReleased();
        }

        /**
         * Puts some protection so that Java threads do not sync up on the
         * MATLAB thread.
         */
        protected String threadCheckFcn() {
            // The base latch blocks on a monitor. On the MATLAB thread that would stop MATLAB from
            // servicing events.
            if (NativeMatlab.nativeIsMatlabThread()) {
                return "Use MatlabLatch to synchronize with the MATLAB thread";
            }

            return null;
        }
    }

    /**
     * An extension of Latch which allows for synchronizing with the MATLAB
     * thread.
     */
    public static class MatlabLatch extends Latch {

        // The polling period in milliseconds
        private static final int WAIT_TIME = 10;

        // Whether to dispatch pending MATLAB events while waiting
        private boolean fDispatch = false;

        private void safeWait() {
            // Events are processed only on the MATLAB thread and only while not yet released.
            // Other threads just poll.
            if (NativeMatlab.nativeIsMatlabThread() && (!isLatched())) {
                try {
                    // Process synchronous system events
                    NativeMatlab.processSynchronousSystemEvents();

                    // Process pending MATLAB events if dispatching is on
                    if (fDispatch && !isLatched()) {
                        // The latch is checked again because processing synchronous system events
                        // may already have released it.
                        NativeMatlab.processPendingEvents();
                    }
                }
                catch (MatlabThreadException ex) {
                    // do nothing
                }
            }
        }

        /**
         * Waits for a short period regardless of the given timeout, then,
         * if called from the MATLAB thread and the latch is not released,
         * processes MATLAB thread events.
         */
        protected void waitFcn(long timeoutMS) throws InterruptedException {
            // The requested timeout is ignored. Each call waits at most 10 ms, so an INFINITE
            // acquire becomes a polling loop that services MATLAB events every 10 ms.
            defaultWaitFcn(WAIT_TIME);
            safeWait();
        }

        /**
         * Allow calls from MATLAB and processing the MATLAB thread events.
         */
        protected String threadCheckFcn() {
            // Waiting from the MATLAB thread is allowed because safeWait keeps that thread
            // processing events.
            return null;
        }

        /**
         * Turns on or off processing of pending MATLAB thread events while
         * waiting on the latch.
         */
        protected void setDispatch(boolean dispatch) {
            // Read by safeWait on the waiting thread and set by the watchdog on the Event Dispatch
            // Thread.
            fDispatch = dispatch;
        }
    }

    /**
     * Wrapper for the MatlabLatch to allow multiple access. Replaces the
     * latch with a new one once it has been released instead of reusing it.
     */
    public static class MatlabWait implements Synchronizer {

        // Instance variable for this wait
        private Latch latch = new MatlabLatch();
        private final Object fLock = new Object();

        /*
         * Method to return the latch being used by the object and optionally
         * ensure that it is not used again after being released.
         */
        private Latch getLatch(boolean acquiring) {
            // The latch is read, checked and replaced under fLock, so concurrent acquirers share
            // one new latch.
            Latch current = null;
            synchronized (fLock) {
                current = latch;

                // Rebuild to allow multiple synchronization calls
                if (acquiring && current.isLatched()) {
                    // A released latch is replaced only when acquiring. A release that happened
                    // before the acquire is therefore not seen, and the caller waits for the next
                    // release.
                    current = new MatlabLatch();
                    latch = current;
                }
            }

            return current;
        }

        /* (non-Javadoc)
         * @see Synchronizer#acquire()
         */
        public void acquire() throws InterruptedException {
            getLatch(true).acquire();
        }

        /* (non-Javadoc)
         * @see Synchronizer#attempt(long)
         */
        public boolean attempt(long timeoutMS) throws InterruptedException {
            return getLatch(true).attempt(timeoutMS);
        }

        /* (non-Javadoc)
         * @see Synchronizer#release()
         */
        public void release() {
            // Release does not replace the latch, so repeated releases before the next acquire
            // count as one.
            getLatch(false).release();
        }
    }

    /**
     * Synchronization interface to allow multiple implementations.
     */
    public interface Synchronizer {

        /**
         * Wait for the latch to be released.
         *
         * @exception InterruptedException thrown if the current thread was
         * interrupted, an action that possibly should be taken by cancelling
         * ongoing actions through other paths besides the latch
         */
        public void acquire() throws InterruptedException;

        /**
         * Wait for the latch to be released or a time to be reached.
         *
         * @exception InterruptedException thrown if the current thread was
         * interrupted, an action that possibly should be taken by cancelling
         * ongoing actions through other paths besides the latch
         */
        public boolean attempt(long timeoutMS) throws InterruptedException;

        /**
         * Allow releasing the latch.
         */
        public void release();
    }
}
