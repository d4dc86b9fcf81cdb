package com.mathworks.jmi.tabcompletion;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * This class represents the data returned as a result of performing tab
 * completion.
 */
public final class TabCompletionResults implements Serializable {

    /**
     * The status of a tab completion.
     */
    public static enum Status {
        /**
         * There were no matching tab completions.
         */
        NO_MATCHES,
        /**
         * There was at least one matching tab completion.
         */
        SOME_MATCHES,
        /**
         * There were more matching tab completions than the maximum result
         * count.
         */
        TOO_MANY_MATCHES,
        /**
         * An error occurred while trying to generate completions.
         */
        ERROR
    }

    /**
     * The status follows from the list: empty gives NO_MATCHES, anything else gives SOME_MATCHES.
     * The list is stored by reference, so later changes by the caller show through getStrings().
     */
    public static TabCompletionResults createSuccessfulResult(List<String> matches) {
        Validate.notNull(matches, "'matches' cannot be null");
        return new TabCompletionResults(matches.isEmpty() ? Status.NO_MATCHES : Status.SOME_MATCHES, matches);
    }

    public static TabCompletionResults createTooManyMatchesResult() {
        // TOO_MANY_MATCHES and ERROR carry an empty list, so getStrings() never returns null.
        return new TabCompletionResults(Status.TOO_MANY_MATCHES, Collections.<String>emptyList());
    }

    public static TabCompletionResults createErrorResult() {
        return new TabCompletionResults(Status.ERROR, Collections.<String>emptyList());
    }

    /**
     * This method returns the tab completion status.
     * 
     * @return the tab completion status.
     */
    public Status getStatus() {
        return fStatus;
    }

    /**
     * This method returns the tab completion strings.
     * 
     * @return the tab completion strings. Note the returned list cannot be
     *         modified.
     */
    public List<String> getStrings() {
        // Returns a read-only view over the stored list on every call. The stored list itself can
        // still change underneath it.
        return Collections.unmodifiableList(fMatches);
    }

    private final List<String> fMatches;
    private final Status fStatus;

    /* Private constructor. */
    private TabCompletionResults(Status status, List<String> matches) {
        // Validate.notNull throws IllegalArgumentException. Both fields are therefore non-null for
        // every instance.
        Validate.notNull(matches, "'matches' cannot be null");
        Validate.notNull(status, "'status' cannot be null");
        fMatches = matches;
        fStatus = status;
    }

}
