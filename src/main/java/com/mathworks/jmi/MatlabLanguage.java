package com.mathworks.jmi;

/**
 * Class that provides information about the MATLAB language
 */
public final class MatlabLanguage {
    /**
     * There are no instances; both methods are static and implemented natively.
     */
    private MatlabLanguage() {}

    /**
     * Finds out whether it is a valid MATLAB variable name(by letter) or not
     * @param var variable name
     * @return true if var is a valid MATLAB name otherwise false
     */
    public static native boolean isValidVariableName(String var);

    /**
     * Finds whether it is a MATLAB language keyword or not
     * @param token token string
     * @return true if token is a MATLAB language keyword, otherwise false
     */
    public static native boolean isKeyword(String token);

}
