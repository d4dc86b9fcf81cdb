package com.mathworks.jmi;

import com.mathworks.services.message.MWMessage;

public class MatlabMCRNoBreakpoints extends MatlabMCR {
    public MatlabMCRNoBreakpoints(String name) {
        super(name);
    }

    protected MWMessage makeNewMessage(int code) {

        MWMessage m = super.makeNewMessage(code);
        // This replaces any flags already on the message. orWithFlags later ORs caller options
        // into NO_BREAKPOINT.
        m.put("flags", Matlab.NO_BREAKPOINT);
        return m;
    }
}
