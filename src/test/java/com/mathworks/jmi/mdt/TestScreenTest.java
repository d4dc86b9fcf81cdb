/*
 * Drives the task-queue test window from start to finish. Standard output goes into a buffer, the
 * window is started, and the test waits until the window is showing and its invoker thread is
 * alive. It then finds the window's fields and buttons by walking the component tree. Each button
 * is clicked on the event dispatch thread, and the outcome is checked by polling the captured
 * output for expected phrases, by reading the current task's Future, and by counting engine
 * requests of kind -7. The steps depend on their order: field values set in one step stay set for
 * later clicks, and closing the window comes last because it must end the invoker.
 */
package com.mathworks.jmi.mdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mathworks.enginestandin.Engine;
import com.mathworks.jmi.Matlab;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The task queue's test screen (MatlabEventQueueTest): window, buttons, fields (needs a display). */
public class TestScreenTest {

    @BeforeClass
    public static void startEngine() {
        // The test builds a real window, so without a display the class is skipped rather than
        // failed.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        Engine.start();
    }

    /**
     * Depth-first search of the component tree. With text null it returns the index[0]-th
     * component of the type, counting down a shared one-element array so the count carries across
     * nested containers; for example, {1} skips the first match and returns the second. With text
     * given it matches on button text, so the type must be an AbstractButton kind or the cast
     * fails. It returns null when nothing matches.
     */
    private static Component find(Container c, Class<?> type, String text, int[] index) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null ? index[0]-- == 0
                    : text.equals(((AbstractButton) child).getText())))
                return child;
            if (child instanceof Container) {
                Component found = find((Container) child, type, text, index);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * invokeAndWait blocks until the runnable has run on the event dispatch thread, so the
     * immediate effects of a click are visible once this returns.
     */
    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, then fails with the whole captured
     * output in the message.
     */
    private static void waitFor(ByteArrayOutputStream out, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !out.toString().contains(text); i++)
            Thread.sleep(100);
        assertTrue("no \"" + text + "\" in: " + out, out.toString().contains(text));
    }

    /**
     * Finds a thread whose stack is inside call of AsyncTask's first anonymous class, which shows
     * the async task's body is actually running.
     */
    private static boolean asyncTaskRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals(AsyncTask.class.getName() + "$1") && e.getMethodName().equals("call"))
                    return true;
        return false;
    }

    @Test
    public void theWindowOpensAndItsButtonsRunTheirTasksThroughTheQueue() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on so that each println lands in the buffer at once, where waitFor can see
        // it.
        System.setOut(new PrintStream(out, true));
        try {
            new MatlabEventQueueTest().start();
            Frame frame = null;
            // Keeps looking, for up to about ten seconds, until a showing frame with this title is
            // found and the invoker thread is alive.
            for (int i = 0; i < 100 && (frame == null || !TestFrame.getInvokerStatus().isAlive()); i++) {
                Thread.sleep(100);
                for (Frame f : Frame.getFrames())
                    if ("Test Matlab Event Queue".equals(f.getTitle()) && f.isShowing())
                        frame = f;
            }
            assertNotNull("the window did not open", frame);
            assertTrue(TestFrame.getInvokerStatus().isAlive());
            // With text null, indexes 0 and 1 pick the first and second formatted text fields in
            // tree order.
            final JFormattedTextField timeout = (JFormattedTextField) find(frame, JFormattedTextField.class, null, new int[] { 0 });
            final JFormattedTextField sleep = (JFormattedTextField) find(frame, JFormattedTextField.class, null, new int[] { 1 });
            final AbstractButton async = (AbstractButton) find(frame, AbstractButton.class, "Async Task", null);
            final AbstractButton sync = (AbstractButton) find(frame, AbstractButton.class, "Sync Task", null);
            final AbstractButton cancel = (AbstractButton) find(frame, AbstractButton.class, "Cancel Async Task", null);
            // The window starts with a timeout of 3 and a sleep of 0.
            assertEquals(3, ((Number) timeout.getValue()).intValue());
            assertEquals(0, ((Number) sleep.getValue()).intValue());

            onEdt(async::doClick);
            // The click ran to completion on the event dispatch thread, so the current task is
            // already the one it started.
            Future<?> first = TestFrame.getCurrentTask();
            waitFor(out, "completedNormally=true");
            assertTrue(first.isDone());

            // A timeout of 1 with a sleep of 2 makes the synchronous call outlast its timeout. The
            // output therefore reports the time-out first and the completion on the event dispatch
            // thread later.
            onEdt(() -> { timeout.setValue(1); sleep.setValue(2); sync.doClick(); });
            waitFor(out, "call timed out");
            waitFor(out, "EDT completedNormally=true");

            // Clears the private static availability flag by reflection so the next sync click
            // sees no engine. The finally block restores the flag even if the click throws, so
            // later steps still find it set.
            Field available = Matlab.class.getDeclaredField("sMatlabAvailable");
            available.setAccessible(true);
            available.set(null, false);   // as with no engine running
            try {
                onEdt(sync::doClick);
            } finally {
                available.set(null, true);
            }
            waitFor(out, "sync task not submitted");

            // Baseline count, so that after the cancel exactly one more request of kind -7 is
            // expected.
            int interrupts = Engine.requests(-7).size();
            onEdt(async::doClick);
            // Waits up to ten seconds for the task to be inside its call before cancelling it.
            for (int i = 0; i < 200 && !asyncTaskRunning(); i++)
                Thread.sleep(50);
            onEdt(cancel::doClick);
            assertTrue(TestFrame.getCurrentTask().isCancelled());
            assertEquals(interrupts + 1, Engine.requests(-7).size());
            waitFor(out, "completedNormally=false");

            final Frame shown = frame;
            // Starts an async task first so the window is closed while a task is outstanding.
            onEdt(async::doClick);
            onEdt(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
            // An empty runnable flushes the event queue, so events posted while closing have run
            // before the checks.
            onEdt(() -> { });
            assertTrue(!shown.isDisplayable() && !TestFrame.getInvokerStatus().isAlive());
            waitFor(out, "invoker is dead");
        } finally {
            // Restores standard output and then prints the captured text, so it still shows up in
            // the test log.
            System.setOut(stdout);
            stdout.print(out);
        }
    }
}
