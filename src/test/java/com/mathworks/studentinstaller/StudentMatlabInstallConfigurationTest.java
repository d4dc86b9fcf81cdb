package com.mathworks.studentinstaller;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The usage types the student configuration supports and activates, in any case.
 */
public class StudentMatlabInstallConfigurationTest {

    private final StudentMatlabInstallConfiguration configuration = new StudentMatlabInstallConfiguration();

    @Test
    public void supportsCoreAndAddOnButActivatesOnlyCore() {
        assertTrue(configuration.isSupported("STUDENT_CORE") && configuration.canActivate("Student_Core"));
        assertTrue(configuration.isSupported("Student_AddOn"));
        assertFalse(configuration.canActivate("student_addon"));
        assertFalse(configuration.isSupported("student") || configuration.canActivate(null));
    }
}
