/*
 * Runs tab-completion requests on one background thread. Each request's task hands a callback to
 * the MCR and blocks on a latch until that callback has stored its result. The callback pulls
 * completions in chunks and wraps them as a success, too-many-matches or error result.
 */
package com.mathworks.jmi.tabcompletion;

import com.mathworks.jmi.MatlabMCR;
import com.mathworks.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class TabCompletionImpl implements TabCompletion {

    /**
     * Integer.MAX_VALUE keeps the list.size() > limit test false, so too-many-matches is only
     * reported after a smaller limit is set.
     */
    private static final int DEFAULT_MAX_RESULTS_BEFORE_WARNING = Integer.MAX_VALUE;

    private final MatlabMCR fMatlab = new MatlabMCR();
    /**
     * A single thread means requests run one at a time, in submission order.
     */
    private final ExecutorService fExecutor = Executors
            .newSingleThreadExecutor();
    private int fMaxResultsBeforeWarning = DEFAULT_MAX_RESULTS_BEFORE_WARNING;

    public TabCompletionImpl() {
    }

    public void setMaxResultsBeforeWarning(int maxResults) {
        fMaxResultsBeforeWarning = maxResults;
    }

    public Future<TabCompletionResults> getCompletions(
            final String partialString) {
        Callable<TabCompletionResults> task = new Callable<TabCompletionResults>() {
            private TabCompletionResults result;

            public TabCompletionResults call() throws Exception {
                // The executor thread waits here until the MATLAB-side callback counts down.
                // Returning before that would hand back a null result.
                final CountDownLatch latch = new CountDownLatch(1);
                fMatlab.whenMatlabReady(new Runnable() {
                    public void run() {
                        result = getCompletionsFromMatlab(partialString);
                        latch.countDown();
                    }
                });
                latch.await();
                return result;
            }
        };
        return fExecutor.submit(task);
    }

    private TabCompletionResults getCompletionsFromMatlab(String partialString) {
        TabCompletionResults results = null;
        List<String> list = new ArrayList<String>(256);
        try {
            String[] completions;
            // fetch completions in chunks until an empty chunk is returned
            do {
                // Each call passes the count already collected as the start offset. For example,
                // after chunks of 256 and 100, the third call passes 356.
                completions = fMatlab.mtFindAllTabCompletions(partialString,
                        list.size());
                list.addAll(Arrays.asList(completions));
                // The test is strictly greater. With a limit of 10, exactly 10 matches still
                // succeed, while 11 give too-many-matches and the collected list is dropped.
                if (list.size() > fMaxResultsBeforeWarning) {
                    results = TabCompletionResults.createTooManyMatchesResult();
                    break;
                }
            } while (completions.length > 0);
        } catch (Exception e) {
            // Any exception discards the partial list and yields an error result.
            Log.logException(e);
            results = TabCompletionResults.createErrorResult();
        }
        // A null here means the loop ended on an empty chunk without hitting the limit.
        return results != null ? results : TabCompletionResults
                .createSuccessfulResult(list);
    }

}
