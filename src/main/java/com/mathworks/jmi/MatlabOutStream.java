package com.mathworks.jmi;

import com.mathworks.util.PlatformInfo;

import java.io.ByteArrayOutputStream;

/**
 * A buffered output stream that writes its text as a string to
 * Matlab's standard output when flushed.
 */
public class MatlabOutStream extends ByteArrayOutputStream {

    private boolean	fOpen;
    protected MatlabMCR	fMatlab;

    public MatlabOutStream() {
	super(256);
	fOpen = true;	// stream is open
	fMatlab = new MatlabMCR();
    }

    public void close() {
	flush();
	fOpen = false;
    }

    public void flush() {
	synchronized (this) {
	    // An empty buffer sends nothing. reset still runs, so the next write starts at offset 0.
	    if (size() != 0)
		fMatlab.stdoutString(toString());
	    reset();
	}
    }

    /**
     * Translates a Windows line ending (CR LF) into a single newline
     */
    public synchronized void write(byte b[], int offset, int len) {

        // if windows newline, translate into new line
	if ( ( PlatformInfo.isWindows() ) &&
	     ( len == 2 && b[offset] == 13 && b[offset + 1] == 10 ) ) {
	    // This modifies the caller's array in place.
	    b[offset] = 10;
	    len = 1;
	}

	super.write(b, offset, len);
    }
}
