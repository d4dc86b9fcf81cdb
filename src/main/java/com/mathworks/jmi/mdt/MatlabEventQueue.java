package com.mathworks.jmi.mdt;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.util.DebugUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

//##############################################################################
/**
 * Provides means for serialization of Matlab calls.
 * <tt>
 * MatlabEventQueue.invoke(new MatlabCallable<V>(TestFrame.getInvokerStatus()) {
 * 	public V call(){
 * 			// execution is synchronized with command line activity
 * 			// Some result is returned as view
 *			return view; 
 * 	}
 * 	public void callOnEdt(V result, boolean completedNormally) {
 *			// completes on EDT when call method is finished
 *			// use result here
 *			view2.doSomethingWithView(result);
 * 	}
 * });
 * </tt>
 * Tasks submitted from other threads are run one at a time by a single
 * worker thread.
 */
//------------------------------------------------------------------------------
public final class MatlabEventQueue<V> {

	//****************************** PRIVATE METHODS ***************************

	private MatlabEventQueue() {
	}

	/*********************************** FIELDS *******************************/

	private static final ExecutorServiceWrapper executorWrapper =
		new ExecutorServiceWrapper();

	static {
		// Stops the worker thread at JVM exit; any failure is ignored because nothing can be done
		// at that point.
		Runtime.getRuntime().addShutdownHook(
			new Thread() {
				public void run() {
					try {
						shutdown();
					}
					catch (Exception ex) {
						// nothing to do
					}
				}
			});
	}

	//***************************** NESTED CLASSES *****************************

	// single worker thread shared by all tasks
	private static final class ExecutorServiceWrapper {

		private final ExecutorService exec =
			Executors.newSingleThreadExecutor();

		private void shutdown() {
			if (exec.isShutdown()) {
				return;
			}
			exec.shutdown();
			try {
				// Waits up to 60 s for queued tasks to finish, then forces shutdown and waits up
				// to 60 s more.
				final boolean terminated =
					exec.awaitTermination(
						60,
						TimeUnit.SECONDS);
				if (!terminated) {
					exec.shutdownNow();
					if (!exec.awaitTermination(
						60,
						TimeUnit.SECONDS)) {
						assert DebugUtils.warning(
							"MatlabEventQueue executor service did not terminate");
					}
				}

			}
			catch (InterruptedException ex) {
				// Forces shutdown and restores the interrupt flag so callers can still see it.
				exec.shutdownNow();
				Thread.currentThread().interrupt();
			}

		}
	}

	//----------------------------------------------------------------------------
	/**
	 * shutdown this <tt>MatlabEventQueue</tt>. If this <tt>MatlabEventQueue</tt>
	 * was already shutdown, nothing happens.
	 */
	public static void shutdown() {
		executorWrapper.shutdown();

	}

	//----------------------------------------------------------------------------
	/**
	 * returns a Future representing pending completion of the task. On a MATLAB
	 * thread the task is executed at once; otherwise it is executed by the worker
	 * thread when MATLAB is idle.
	 * 
	 * @param task the task to execute
	 * @return a Future representing pending completion of the task, or null if
	 *         MATLAB is not available or the queue is shut down
	 */
	//----------------------------------------------------------------------------
	public static <V> Future<V> invoke(MatlabCallable<V> task) {
		if (!Matlab.isMatlabAvailable()) {
			assert DebugUtils
				.warning("MATLAB is not running");
			return null;
		}
		assert task != null
			: "Precondition violated: argument \"task\" must not be null.";

		// On a MATLAB thread the task runs synchronously right here. Queuing it would leave this
		// thread waiting on work that only it can do.
		if (isMatlabThread()) {
			return new Present<V>(task);
		} else {
			// Shutdown is checked early, and a race with shutdown is still caught through
			// RejectedExecutionException.
			if (executorWrapper.exec.isShutdown()) {
				return null;
			}
			Future<V> result = null;
			try {
				CallableProxy<V> cbp = new CallableProxy<V>(task);
				FutureTaskProxy<V> ft = new FutureTaskProxy<V>(cbp);
				executorWrapper.exec.submit(ft);
				result = ft;
			}
			catch (RejectedExecutionException e) {
				result = null;
			}

			return result;
		}
	}

	/**
	 * is the current thread a MATLAB thread
	 */
	public static boolean isMatlabThread() {
		return NativeMatlab.nativeIsMatlabThread();
	}

	//--------------------------------------------------------------------------
	// Future for a task executed at once on the calling MATLAB thread;
	// the result is already set when it is returned
	private static final class Present<V> implements Future<V> {

		/**
		 * The task runs inside the constructor, so the Future is already done when it is returned.
		 */
		private Present(MatlabCallable<V> task) {
			assert task != null : "Precondition violated";
			this.task = task;
			done = false;
			AtomicBoolean completedNormally = new AtomicBoolean(false);
			try {
				result.set(task.call());
				completedNormally.set(true);
			}
			catch (Exception e) {
				exception.set(e);
				assert e instanceof InterruptedException
					|| e instanceof CancellationException
					|| DebugUtils
						.outputException(e);
			}
			catch (Error e) {
				assert DebugUtils.warning(e.getMessage());
				throw e;
			}
			finally {
				done = true;
				// callOnEdt always runs later on the EDT, even when call threw; result is null in
				// that case.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Present.this.task.callOnEdt(
							result.get(),
							completedNormally.get());
					}
				});
			}
		}

		/**
		 * not supported
		 */
		public boolean cancel(boolean mayInterruptIfRunning) {
			throw new UnsupportedOperationException();
		}

		/**
		 * the task has always finished already, so this always returns false
		 */
		public boolean isCancelled() {
			return false;
		}

		public boolean isDone() {
			return done;
		}

		public V get() throws InterruptedException, ExecutionException {

			if (exception.get() != null) {
				// An InterruptedException from the task is wrapped in a new one that keeps it as
				// the cause.
				if (exception.get() instanceof InterruptedException) { // wrap
					// exception
					InterruptedException e = new InterruptedException();
					e.initCause(exception.get());
					throw e;
				}
				else if (exception.get() instanceof ExecutionException) {
					throw (ExecutionException) exception.get();
				}
				throw new ExecutionException(exception.get());
			}
			return result.get();
		}

		/**
		 * does not wait; the result is already available
		 */
		public V get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
			return get();
		}

		private final MatlabCallable<V> task;
		private final AtomicReference<V> result =
			new AtomicReference<V>();
		private final AtomicReference<Exception> exception =
			new AtomicReference<Exception>();
		private volatile boolean done;

	}

	// let's get implemented as a future, then we can cancel it
	private static final class CallableProxy<V> implements Callable<V> {

		private CallableProxy(MatlabCallable<V> task) {
			assert task != null;
			this.task = task;
			canceled = false;
		}

		private final MatlabCallable<V> task;

		private volatile boolean canceled;

		private volatile V result;

		private volatile boolean running;

		private volatile Exception exception;

		public boolean isRunning() {
			return running;
		}

		public void cancel() {
			// Guarded so that callOnEdt(null, false) is scheduled once at most per cancel call
			// path.
			if (canceled) { // cancel only act once; subsequent invocations
				// don't hurt
				return;
			}
			canceled = true;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					task.callOnEdt(null, false);
				}
			});
		}

		// called on worker thread; blocks until the task has run when MATLAB
		// was idle
		public V call() throws Exception {
			// Cancelled before the worker started it, so call is never invoked and callOnEdt still
			// gets a failure notice.
			if (canceled) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						task.callOnEdt(null, false);
					}
				});
				throw new CancellationException();
			}
			final CountDownLatch doneSignal = new CountDownLatch(1);
			final AtomicBoolean completedNormally = new AtomicBoolean(false);
			// The real work runs on MATLAB's thread when it is idle, while this worker thread
			// blocks on the latch.
			Matlab.whenMatlabIdle(new Runnable() {
				public void run() {
					running = true;
					try {
						// Cancel may arrive while the task waits for idle; the task is then
						// skipped and the result stays null.
						if (canceled) { // check again for cancel before
							// executing
							return;
						}
						result = task.call();
						completedNormally.set(true);
					}
					catch (Exception e) {
						exception = e;
						assert e instanceof InterruptedException
							|| e instanceof CancellationException
							|| DebugUtils
								.outputException(e);
					}
					catch (Error e) {
						assert DebugUtils.warning(e
							.getMessage());
						throw e;
					}
					finally {
						// Counted down in finally so the worker never blocks forever, even if call
						// throws.
						doneSignal.countDown();
						running = false;
					}
				}
			});
			doneSignal.await(); // just wait till this task is completed
			// Scheduled after the latch so that result and completedNormally are final. A canceled
			// task may therefore get callOnEdt twice.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					task.callOnEdt(result, completedNormally.get());
				}
			});
			if (exception != null) {
				throw exception;
			}
			return result;
		}

	} // end CallableProxy

	// ##########################################################################
	/**
	 * FutureTask whose cancel also cancels the callable and interrupts MATLAB
	 * if the task is running.
	 */
	private final static class FutureTaskProxy<V> extends FutureTask<V> {

		private FutureTaskProxy(CallableProxy<V> callable) {
			super(callable);
			assert callable != null : "Precondition violated";
			this.callable = callable;
		}

		private final CallableProxy<V> callable;

		public boolean cancel(boolean mayInterruptIfRunning) {

			// Checked first so a repeated cancel neither cancels the callable again nor interrupts
			// MATLAB a second time.
			if (isCancelled()) {
				return false;
			}
			if (mayInterruptIfRunning) {
				callable.cancel();
				// MATLAB is interrupted only while call is running; before that, the canceled flag
				// alone skips the task.
				if (callable.isRunning()) {
					matlab.interrupt();
				}
			} else if (!callable.isRunning()) {
				// not running yet: skipped, and callOnEdt is told so
				callable.cancel();
			}
			return super.cancel(mayInterruptIfRunning);
		}

		/**
		 * Blocking get is refused because callers are expected to be on the EDT. The timed get is
		 * still inherited.
		 */
		public V get() {
			throw new UnsupportedOperationException("This call will block EDT and is not allowed.");
		}

		/**
		 * shared by all instances, used to interrupt a running task
		 */
		private final static MatlabMCR matlab = new MatlabMCR();

	} // end FutureTaskProxy
}
