/* Part of the engine stand-in (stands in for the native engine): an error that the engine
 * reports, from error(...) or an unknown function. Thrown out of a SEND request (mtFeval,
 * mtGet, ...) to the caller; for a posted request its message is the result of an error reply. */
package com.mathworks.enginestandin;

import com.mathworks.jmi.MatlabErrorException;
import com.mathworks.jmi.MatlabException;

public class EngineException extends MatlabException implements MatlabErrorException {
    public EngineException(String message) {
        super(message);
    }
}
