package com.mathworks.jmi.tabcompletion;

import java.util.concurrent.Future;

/**
 * An API for performing tab completion in a specific MCR.
 */
public interface TabCompletion {

    /**
     * Sets the maximum number of potential matches for a completion before
     * returning a result of
     * {@link TabCompletionResults.Status#TOO_MANY_MATCHES}
     * 
     * @param maxResults
     *            the maximum number of matches
     */
    void setMaxResultsBeforeWarning(int maxResults);

    /**
     * Performs tab completion asynchronously
     * 
     * @param partialString
     *            the completion to find potential matches for
     * @return a Future representing the pending completion
     */
    Future<TabCompletionResults> getCompletions(String partialString);

}
