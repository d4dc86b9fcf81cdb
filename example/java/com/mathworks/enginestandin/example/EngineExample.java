package com.mathworks.enginestandin.example;

import com.mathworks.enginestandin.Engine;
import com.mathworks.jmi.CompletionObserver;
import com.mathworks.jmi.Matlab;
import com.mathworks.services.message.MWMessage;

import java.util.concurrent.Callable;

/**
 * Starts the engine stand-in and calls the library as code running in the engine would:
 * synchronous calls on the engine thread, an asynchronous eval from another thread, an interest
 * in current-folder changes, then the engine's quit.
 */
public class EngineExample {
    public static void main(String[] args) throws Exception {
        Engine.start();
        System.out.println("engine available: " + Matlab.isMatlabAvailable());

        // Code on the engine thread calls the engine synchronously.
        Object folder = Engine.callOnEngineThread(new Callable<Object>() {
            public Object call() throws Exception {
                return Matlab.mtFeval("pwd", null, 1);
            }
        });
        System.out.println("pwd: " + folder);

        // Any thread may post requests; the reply comes back through the observer.
        final Matlab matlab = new Matlab();
        matlab.registerInterest(Matlab.PATH_FAMILY, Matlab.PATH_CWD_CHANGE, new CompletionObserver() {
            public void completed(int status, Object event) {
                MWMessage m = (MWMessage) event;
                // The observer also receives the acknowledgement of the registration itself, with
                // eventid REGISTER_INTEREST; only the other messages report a new current folder.
                if (!Integer.valueOf(Matlab.REGISTER_INTEREST).equals(m.get("eventid")))
                    System.out.println("current folder now: " + m.get("string"));
            }
        });
        // Changes folder to the first argument, or to the parent folder when none is given; this
        // fires the interest registered above.
        matlab.fevalConsoleOutput("cd", new Object[] { args.length > 0 ? args[0] : ".." });
        System.out.println("eval says: " + matlab.eval("x = 1 + 1"));

        System.out.println("quit: " + Engine.quit());
        // exit ends the JVM even while engine or event threads are still running.
        System.exit(0);
    }
}
