package com.mathworks.jmi;

import com.mathworks.services.Prefs;
import com.mathworks.services.message.MWMessage;
import com.mathworks.util.ClassLoaderBridge;
import com.mathworks.util.ClassLoaderSupplier;
import com.mathworks.util.FactoryUtilAdapter;
import com.mathworks.util.FactoryUtils;
import com.mathworks.util.Log;
import com.mathworks.util.MatlabThreadException;
import com.mathworks.util.NativeJava;
import com.mathworks.util.NativeJavaSwitch;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;

/**
 * The Matlab class provides utility methods to send requests to MATLAB 
 * and to register listeners for events processed by MATLAB.
 */
public class Matlab
{   
    /**
     * The message type of an eval request (reserved for internal use).
     * @see #eval(String, CompletionObserver, int)
     */
    public static final int EVAL             = -1;

    /**
     * The communication control flag that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #eval(String, CompletionObserver, int)} or
     * {@link #feval(String, Object[], int, CompletionObserver)}. 
     * No output flag set indicates that output from MATLAB goes to the MATLAB Command Window.
     * @see #eval(String, CompletionObserver, int)
     * @see #feval(String, Object[], int, CompletionObserver)
     */
    public static final int CONSOLE_OUTPUT   = 0x00000000;

    /**
     * The communication control flag that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #eval(String, CompletionObserver, int)}.
     * It indicates that output from MATLAB is diverted to a String and
     * returned when passed to a {@link CompletionObserver} method.
     * @see #eval(String, CompletionObserver, int)
     * @see CompletionObserver#completed(int, Object)
     */
    public static final int CAPTURE_OUTPUT   = 0x00000001;

    /**
     * The communication control flag that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #eval(String, CompletionObserver, int)}.
     * It indicates that output from MATLAB is returned in chunks of strings.
     * @see #eval(String, CompletionObserver, int)
     * @see CompletionObserver#completed(int, Object)
     */
    public static final int STREAM_OUTPUT    = 0x00000002;

    /**
     * The communication control flag that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #eval(String, CompletionObserver, int)}.
     * It indicates that MATLAB returns no output.
     * @see #eval(String, CompletionObserver, int)
     */
    public static final int NO_OUTPUT        = 0x00000004;

    /**
     * The eval control flag (bit 8) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #eval(String, CompletionObserver, int)}.
     * @see #eval(String, CompletionObserver, int)
     */
    public static final int CELL_EVAL        = 0x00000100;

    /**
     * The eval control flag (bit 9) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #eval(String, CompletionObserver, int)}.
     * Bit 9 set indicates that MATLAB turns off the beep sound.
     * @see #eval(String, CompletionObserver, int)
     */
    public static final int BEEPLESS_EVAL    = 0x00000200;

    /**
     * The eval control flag (bit 10) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #eval(String, CompletionObserver, int)}.
     * @see #eval(String, CompletionObserver, int)
     */
    public static final int DEBUG_EVAL       = 0x00000400;

    /**
     * The eval control flag (bit 11) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #eval(String, CompletionObserver, int)}.
     * Bit 11 set indicates debugging of Simulink blocks.
     * @see #eval(String, CompletionObserver, int)
     */
    public static final int SIM_DEBUG_EVAL   = 0x00000800;

    /**
     * The eval control flag (bit 12) that is to be used for calling
     * {@link #eval(String, CompletionObserver, int)} if MATLAB is expected to ignore
     * breakpoints.
     * @see #eval(String, CompletionObserver, int)
     */
    public static final int NO_BREAKPOINT    = 0x00001000;

    /**
     * A message type (reserved for internal use)
     */
    public static final int RESULT = -2;


    /**
     * The message type of an feval request (reserved for internal use)
     */
    public static final int FEVAL   = -3;    

    /**
     * An internal enumeration constant indicating messages from the standard output stream
     */
    public static final int STD_OUT = -4;
    public static final int STD_ERR = -5;

    public static final int SEND                = -6;
    public static final int INTERRUPT           = -7;
    public static final int REGISTER_INTEREST   = -8;
    public static final int UNREGISTER_INTEREST = -9;
    public static final int INTEREST_REPLY      = -10; // return from observers

    static final int POST_KEY                   = -13; // post MATLAB key to main window
    static final int SET_WINDOW_SIZE            = -14; // set the window size
    static final int GET_CWD                    = -17; // get the working directory field
    static final int MAX_TAB_COMPLETIONS        = -18; // max tab completions to display
    static final int JAVA_SUPPORT_QUERY         = -19; // Ask if particular java feature is supported

    // send a message at regular intervals so MATLAB knows we're still alive
    static final int KEEP_ALIVE                 = -20;
    private static final int LAST_MESSAGE_ID    = -21;

    private static final long KEEP_ALIVE_PERIOD = 5; // minutes between keep-alive messages


    // Interest Constants
    /**
     * The debug family id that is passed for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * @see #DEBUG_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int DEBUG_FAMILY           = 1;

    /**
     * The debug control flag (bit 31) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 31 set indicates that a MATLAB complete breakpoint is added.
     * @see #DEBUG_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int DEBUG_BP_ADD           = 0x80000000;

    /**
     * The debug control flag (bit 30) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 30 set indicates that a MATLAB complete breakpoint is cleared.
     * @see #DEBUG_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int DEBUG_BP_CLEAR         = 0x40000000;

    /**
     * The debug control flag (bit 29) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 29 set indicates that a MATLAB complete breakpoint is deleted.
     * @see #DEBUG_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int DEBUG_BP_DELETE        = 0x20000000;

    /**
     * The debug control flag (bit 28) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 28 set indicates that MATLAB  debug exits.
     * @see #DEBUG_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int DEBUG_EXIT             = 0x10000000;

    /**
     * The debug control flag (bit 27) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 27 set indicates that MATLAB continues without debugging.
     * @see #DEBUG_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int DEBUG_GO               = 0x08000000;

    /**
     * The debug control flag (bit 26) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 26 set indicates that MATLAB debug stops.
     * @see #DEBUG_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int DEBUG_STOP             = 0x04000000;

    /**
     * The debug control flag (bit 25) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 25 set indicates that the MATLAB stop-if condition changes.
     * @see #DEBUG_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int DEBUG_STOPIF           = 0x02000000;

    /**
     * The debug control flag (bit 24) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 24 set indicates that MATLAB debugger steps up or down the call stack.
     * @see #DEBUG_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int DEBUG_UPDOWN           = 0x01000000;

    /**
     * The debug control flag (bit 0) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 0 set indicates that MATLAB  registration is for all debug events.
     * @see #DEBUG_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int DEBUG_ALL_EVENTS       = 0x01;


    /**
     * The path family id that is passed for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * @see #PATH_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int PATH_FAMILY            = 2;

    /**
     * The path control flag (bit 31) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 31 set indicates that MATLAB path changes.
     * @see #PATH_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int PATH_CHANGE            = 0x80000000;

    /**
     * The path control flag (bit 30) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 30 set indicates that MATLAB current working directory changes.
     * @see #PATH_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int PATH_CWD_CHANGE        = 0x40000000;

    /**
     * The path control flag (bit 0) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 0 set indicates that MATLAB path observer is called for all path events.
     * @see #PATH_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int PATH_ALL_EVENTS        = 0x01;


    /**
     * The workspace family id that is passed for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * @see #WORKSPACE_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int WORKSPACE_FAMILY       = 3;

    /**
     * The workspace control flag (bit 31) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 31 set indicates that MATLAB workspace scope changes.
     * @see #WORKSPACE_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int WS_SCOPE               = 0x80000000;

    /**
     * The workspace control flag (bit 30) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 30 set indicates that MATLAB workspace adds variables.
     * @see #WORKSPACE_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int WS_ADD                 = 0x40000000;

    /**
     * The workspace control flag (bit 29) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 29 set indicates that MATLAB workspace clears variables.
     * @see #WORKSPACE_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int WS_CLEAR               = 0x20000000;

    /**
     * The workspace control flag (bit 28) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 28 set indicates that MATLAB workspace deletes variables.
     * @see #WORKSPACE_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int WS_DELETE              = 0x10000000;

    /**
     * The workspace control flag (bit 27) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 27 set indicates that MATLAB workspace changes array.
     * @see #WORKSPACE_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int WS_ARRAY_CHANGE        = 0x08000000;

    /**
     * The workspace control flag (bit 0) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 0 set indicates that MATLAB workspace observes for all array change events.
     * @see #WORKSPACE_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int WS_ARRAY_ALL           = 0x01;


    /**
     * The general family id that is passed for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * @see #GENERAL_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int GENERAL_FAMILY         = 5;

    /**
     * The general command line text event, indicating that text is added to the MATLAB command line.
     * @see #GENERAL_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int GEN_CMD_TEXT           = 0; // command line text

    /** CLC command */
    public static final int GEN_CMD_CLC            = -1;

    /** HOME command */
    public static final int GEN_CMD_HOME           = -2;

    /** PROMPT command */
    public static final int GEN_CMD_PROMPT         = -3;

    /**
     * The general status text event, indicating that status text is added to the MATLAB status line.
     * @see #GENERAL_FAMILY
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final int GEN_CMD_STATUS_TEXT    = -4; // status text

    // Stop On Control flags



    /**
     * The debug control flag (bit 0) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 0 set indicates that MATLAB turns on "stop on error".
     * @see #DEBUG_STOPIF
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     * @see #DEBUG_FAMILY
     */
    public static final int    DEBUG_STOPIF_ERROR    = 0x01;

    /**
     * The debug control flag (bit 1) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 1 set indicates that MATLAB turns on "stop on warning".
     * @see #DEBUG_STOPIF
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     * @see #DEBUG_FAMILY
     */
    public static final int    DEBUG_STOPIF_WARNING  = 0x02;

    /**
     * The debug control flag (bit 2) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 2 set indicates that MATLAB turns on "stop on catch".
     * @see #DEBUG_STOPIF
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     * @see #DEBUG_FAMILY
     */
    public static final int    DEBUG_STOPIF_CATCH    = 0x04;

    /**
     * The debug control flag (bit 3) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 3 set indicates that MATLAB turns on "stop on NaN or Inf".
     * @see #DEBUG_STOPIF
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     * @see #DEBUG_FAMILY
     */
    public static final int    DEBUG_STOPIF_NANINF   = 0x08;

    /**
     * The debug control flag (bit 4) that is to be combined with other control flags using
     * bitwise OR operation for calling {@link #registerInterest
     * (int, int, com.mathworks.jmi.CompletionObserver)}.
     * Bit 4 set indicates that MATLAB turns on "stop on all errors".
     * @see #DEBUG_STOPIF
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     * @see #DEBUG_FAMILY
     */
    public static final int    DEBUG_STOPIF_ALLERROR = 0x10;

    //  Arguments to the Name Value Pairs passed to the listeners

    /**
     * The key name for a String value in the arguments parameter of {@link CompletionObserver} methods.
     */
    public static final String STRING_STR          =  "string";

    /**
     * The key name for the eval flags.
     */
    public static final String FLAGS_STR           =  "flags";

    /**
     * The key name for a result object.
     */
    public static final String RESULT_STR          =  "result";

    /**
     * The key name for a status flag value.
     */
    public static final String STATUS_STR          =  "status";

    /**
     * The key name for the input arguments object array.
     */
    public static final String ARGUMENTS_STR       =  "arguments";

    /**
     * The key name for the caller expected number of values to return from MATLAB
     * when a function invocation ({@link #feval(String, Object[], CompletionObserver)},
     * {@link #feval(String, Object[], int, CompletionObserver)}, 
     * {@link #fevalNoOutput(String, Object[])},
     * {@link #fevalConsoleOutput(String, Object[], int, CompletionObserver)}, or
     * {@link #fevalConsoleOutput(String, Object[], int, MatlabListener)})
     * is made.
     */
    public static final String NLHS_STR            =  "nlhs";

    /**
     * The key name for a Java object value.
     */
    public static final String VALUE_STR           =  "value";

    /** 
     * The key name for an unnamed caller generated argument passed to an observer.
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final String ANONYMOUS_STR       =  "anonymous";

    /**
     * The key name for a MATLAB handle.
     */
    public static final String HANDLE_STR          = "handle";

    // Name Value Pairs returned by the listeners on an event

    /**
     * The key name for the family type of a MATLAB event
     * when {@link #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)}
     * is called with an observer.
     */
    public static final String FAMILYID_STR        =  "familyid";

    /**
     * The key name for the event id of a MATLAB event
     * when {@link #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)}
     * is called with an observer.
     */
    public static final String EVENTID_STR         =  "eventid";

    /**
     * The key name for the handle used to unregister interest in an event
     * when {@link #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)} is called with an observer.
     */
    public static final String INTEREST_STR        =  "interest";

    /**
     * The key name for the level at which MATLAB stopped debugging.
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final String LEVEL_STR        =   "level";

    /**
     * The key name for the line number at which MATLAB stopped debugging.
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final String LINENO_STR       =   "lineno";

    /**
     * The key name for the command of a message.
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final String CMD_STR          =   "cmd";

    /**
     * The key name for the prompt used by MATLAB.
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final String PROMPT_STR       =   "prompt";

    /**
     * The key name for the client id of modified variables.
     * @see #registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public static final String CLIENT_STR       =   "client";


    /** Flag value for "no" */
    public static final int NO                  = 0;
    
    /** Flag value for "yes" */
    public static final int YES                 = 1;


    // Various execution status
    /** The eval status flag indicating that MATLAB succeeds executing a statement/command */
    public static final int EXECUTION_SUCCESS   = 0;
    
    /** The status flag indicating that a compile error (syntax error) of a function input occurs */
    public static final int COMPILE_ERROR       = 1;
    
    /** The status flag indicating that a runtime error from the execution of a function input occurs */
    public static final int RUNTIME_ERROR       = 2;
    
    /** The eval status flag indicating that MATLAB aborts executing a function in debug mode by calling <b>dbquit</b> */
    public static final int EXECUTION_DBQUIT    = 3;
    
    /** The eval status flag indicating that MATLAB aborts exeuction when Ctrl-C is entered */
    public static final int EXECUTION_CTRLC     = 4;
    
    /** The stream status flag */
    public static final int STREAM_STATUS       = 33;
    
    /** The eval status flag reserved to indicate that MATLAB parks the thread */
    public static final int EXECUTION_PARK      = 34;
    
    /** The eval status flag reserved to indcate that MATLAB unparks the thread */
    public static final int EXECUTION_UNPARK    = 35;


    // Input Prompts
    /** The input prompt flag returned to the {@link CompletionObserver} handler, indicating that MATLAB is at an unknown status */
    public static final int NO_PROMPT              = -1;
    
    /** The input prompt flag returned to the {@link CompletionObserver} handler, indicating that MATLAB is at the base workspace */
    public static final int BASE_PROMPT            = 0x00;
    
    /** The input prompt flag returned to the {@link CompletionObserver} handler, indicating that MATLAB is at debug mode */
    public static final int DEBUG_PROMPT           = 0x01;
    
    /** The input prompt flag returned to the {@link CompletionObserver} handler, indicating that MATLAB expects an input to the INPUT function */
    public static final int INPUT_PROMPT           = 0x02;

    /** The input prompt flag returned to the {@link CompletionObserver} handler, indicating that MATLAB expects an input to the KEYBOARD function */
    public static final int KEYBOARD_PROMPT        = 0x03;

    /** The input prompt flag returned to the {@link CompletionObserver} handler, indicating that MATLAB expects an input to the PAUSE function */
    public static final int PAUSE_PROMPT           = 0x04;
    
    /** The input prompt flag returned to the {@link CompletionObserver} handler, indicating that MATLAB is in shell mode by '!' */
    public static final int BANG_PROMPT            = 0x05;

    /** The input prompt flag returned to the {@link CompletionObserver} handler, indicating that MATLAB is debugging Simulink blocks */
    public static final int SIMULINK_DEBUG_PROMPT  = 0x06;

    /** The input prompt flag returned to the {@link CompletionObserver} handler, indicating that MATLAB is waiting for more input to complete a code block */
    public static final int INCOMPLETE_BLOCK_PROMPT    = 0x07;

    /** The input prompt flag returned to the {@link CompletionObserver} handler, indicating the more prompt */
    public static final int MORE_PROMPT            = 0x08;

    /** The input prompt flag returned to the {@link CompletionObserver} handler, indicating that MATLAB requests an emergency exit */
    public static final int EMERGENCY_EXIT_PROMPT  = 0x09;
    
    /** The input prompt flag returned to the {@link CompletionObserver} handler, indicating that MATLAB is in the SimEvents debugger */
    public static final int SIMEVENTS_DEBUG_PROMPT = 0x0a;
    
    /** The input prompt flag returned to the {@link CompletionObserver} handler, indicating that MATLAB is in the Stateflow EML debugger */
    public static final int SF_EML_DEBUG_PROMPT    = 0x0b;


    // Code Block Status
    /** The block status flag returned to the {@link CompletionObserver} handler, indicating that MATLAB code block is complete */
    public static final int COMPLETE_CODE_BLOCK    = 0x00;
    
    /** The block status flag returned to the {@link CompletionObserver} handler, indicating that MATLAB code block is incomplete */
    public static final int INCOMPLETE_CODE_BLOCK  = 0x01;
    
    /** The block status flag returned to the {@link CompletionObserver} handler, indicating that MATLAB code block is invalid */
    public static final int INVALID_CODE_BLOCK     = 0x02;


    // Handle Graphics Status
    /** 
     * The statusFlag returned in the {@link CompletionObserver#completed(int, Object)} method, 
     * indicating that a figure has just been created.
     * <p>
     * This status flag may be or'ed with the HG_RENDERING and HG_CALLBACK_RUNNING flags.
     */
    public static final int HG_FIGURE_CREATED      = 0x01;
    
    /** 
     * The statusFlag returned in the {@link CompletionObserver#completed(int, Object)} method,
     * indicating that rendering has just occured.
     * <p>
     * This status flag may be or'ed with the HG_FIGURE_CREATED and HG_CALLBACK_RUNNING flags.
     */
    public static final int HG_RENDERING           = 0x02;
    
    /** 
     * The statusFlag returned in the {@link CompletionObserver#completed(int, Object)} method, 
     * indicating that a callback is currently running.
     * <p>
     * This status flag may be or'ed with the HG_FIGURE_CREATED and HG_RENDERING flags.
     */
    public static final int HG_CALLBACK_RUNNING   = 0x04;

    // Profiler Status
    private static final int PROFILER_ON           = 0x10;

    // MT Feval Commands
    static final int MT_FEVAL                      = 0;
    static final int MT_GET                        = 1;
    static final int MT_SET                        = 2;
    static final int MT_FORM_TAB_COMPLETIONS       = 5;
    static final int MT_LICENSE_CHECK              = 6;
    static final int MT_LICENSE_CHECKOUT           = 7;
    static final int MT_FIND_ALL_TAB_COMPLETIONS   = 8;
    
    private static final Vector<MatlabListener> MATLAB_LISTENERS = new Vector<MatlabListener>();
  
    private static final int COMMERCIAL = 1;
    private static final int STUDENT = 2;
    private static final int STANDALONE = 3;
    
    private static boolean sMatlabAvailable = false;
    private static boolean sSimulinkAvailable = false;
    private static boolean sStateflowAvailable = false;
    private static String  sMatlabRoot = "";
    private static int     sRuntimeVariant = COMMERCIAL;
    private static boolean sWorkerMode = false;
    /**
     * Default maximum variable name length until setMatlabAvailable supplies the real value.
     */
    private static int     sNameLengthMax = 63;
    private static boolean sEchoEval = false;
    private MatlabMCR fMatlabMCR = null;

    //Timer-based "Keep-Alive" variables
    private static MWMessage sKeepAliveMsg = null;
    private static Timer sKeepAliveTimer = null;
    private static volatile boolean sItsAlive = false;
    
    /**
     * One shared looper posts keep-alive messages, idle and ready runnables and feature queries
     * for all instances.
     */
    private static MatlabLooper sDispatcher = new MatlabLooper();

    private static final List<Callable<Boolean>> EXIT_PREDICATES = new LinkedList<Callable<Boolean>>();

    /**
     * Predicates are kept for the life of the process; nothing here removes them.
     */
    public static void registerExitPredicate(final Callable<Boolean> predicate) {
        synchronized (EXIT_PREDICATES) {
            EXIT_PREDICATES.add(predicate);
        }
    }
    
    private static final List<Runnable> QUIT_LISTENERS = new LinkedList<Runnable>();
    
    public static void registerQuitListener(final Runnable quitListener) {
        synchronized (QUIT_LISTENERS) {
            QUIT_LISTENERS.add(quitListener);
        }
    }
    
    /**
     * Construct a Matlab object with a new MatlabMCR object.
     */
    public Matlab() {
        // Each Matlab object delegates every eval, feval and interest call to its own MatlabMCR.
        this.fMatlabMCR = new MatlabMCR();
    }

    /**
     * Construct a Matlab object with an internal MatlabMCR object. This 
     * object is used in all calls to eval(), feval(), fevalConsoleOutput(), 
     * and evalConsoleOutput()
     * @param mcrConnection The MatlabMCR object to delegate to
     */
    public Matlab(MatlabMCR mcrConnection) {
        this.fMatlabMCR = mcrConnection;
    }

    /**
     * Set how strictly MATLAB enforces thread safety.
     * @param level desired thread safety check level value
     * @return the value returned by the MatlabMCR
     */
    public int setThreadSafetyCheckLevel(int level) {
        return fMatlabMCR.setThreadSafetyCheckLevel(level);
    }

    private static void initMatlab() {
        if (isMatlabAvailable()) {
                
            // This listener saves preferences on MATLAB_QUITTING, the same event matlabQuitting
            // fires, so a quit may save preferences twice.
            addListener(new MatlabQuitListener());
            FactoryUtils.setDirectorySeed(new MatlabDirSeed());
            if (PlatformInfo.isWindows() || PlatformInfo.isXWindows()) {
                FactoryUtils.setRestoreMatlabWindows(new RestoreMatlabWindows());
                FactoryUtils.setDisableMatlabWindows(new DisableMatlabWindows());
            }
            FactoryUtils.setProcessPendingEvents(new ProcessPendingEvents());
            FactoryUtils.setProcessExposeEvents(new ProcessExposeEvents());
            FactoryUtils.setProcessSynchronousSystemEvents(new ProcessSynchronousSystemEvents());
            FactoryUtils.setIsMatlabThread(new IsMatlabThread());
            FactoryUtils.setInvokeAndWait(new InvokeAndWait());
            ClassLoaderBridge.setSupplier(
                new ClassLoaderSupplier() {
                    public Class<?> findClass(String qualifiedName) throws ClassNotFoundException {
                        return ClassLoaderManager.findClass(qualifiedName);
                    }
                }
            );

	    // The native library is loaded only after the factory hooks are installed; a load failure
	    // shows a dialog but initialisation goes on without it.
	    if (NativeJavaSwitch.isLoadingEnabled()) {
		try {
		    System.loadLibrary("nativejmi");
		} catch (java.lang.UnsatisfiedLinkError e) {
                    JOptionPane.showMessageDialog(null, "Failed to load nativejmi: unsatisfied link", "ERROR", JOptionPane.ERROR_MESSAGE);
		} catch (java.lang.Exception e) {
                    JOptionPane.showMessageDialog(null, "Failed to load nativejmi", "ERROR", JOptionPane.ERROR_MESSAGE);
		    Log.logException(e);
		}
	    }

            // Start keep-alive timer for commercial MATLAB and student version
            if ((isCommercialMode() || isStudentVersion())&& !isDMLWorkerMode() ) {
                startKeepAliveTimer();
            }
        }
    }

    private static void startKeepAliveTimer() {
        //send keep alive message at regular intervals if there was MATLAB activity...so MATLAB
        //knows whether we're still alive (using < 0 for the event id to insure unique)

        sKeepAliveMsg = new MWMessage(KEEP_ALIVE);

        // A plain Timer runs its task on a non-daemon thread that is never cancelled here, and
        // calling this twice would leave two timers posting.
        sKeepAliveTimer = new Timer();

        sKeepAliveTimer.schedule(new TimerTask() {

            public void run() {
                // The flag is set by LMKeepAlive and cleared before each post, so a message goes
                // out only for periods in which that call happened at least once (one made while
                // posting counts for the next period); an idle period sends nothing.
                if (sItsAlive) {
                    sItsAlive = false;
                    sDispatcher.postMatlabMessage(sKeepAliveMsg, null);
                }

            }
                         }, KEEP_ALIVE_PERIOD * 60 * 1000, KEEP_ALIVE_PERIOD * 60 * 1000);
    }
    
    private static void setMatlabAvailable(boolean matlabAvailable, int runtimeVariant, boolean workerMode, int nameLenMax, String matlabRoot) {
        sMatlabAvailable = matlabAvailable;
        sRuntimeVariant = runtimeVariant;
        sWorkerMode = workerMode;
        sNameLengthMax = nameLenMax;
        // A null root keeps the earlier value instead of clearing it.
        if (matlabRoot != null) {
            sMatlabRoot = matlabRoot;
        }
        // initMatlab does nothing unless matlabAvailable was true, and it is not guarded against a
        // second call, which would add a second quit listener and timer.
        initMatlab();
        // These checks run after initMatlab and use matlabRoot(), so with a null root they probe
        // under the previous or empty root path.
        sSimulinkAvailable = (new File(matlabRoot() + "/toolbox/simulink/simulink/open_system.m")).exists();
        sStateflowAvailable = (new File(matlabRoot() + "/toolbox/stateflow/stateflow.full")).exists();
    }

    // Is Running against MATLAB?
    public static boolean isMatlabAvailable() {
        return sMatlabAvailable;
    }

    public static boolean isSimulinkAvailable() {
        return sSimulinkAvailable;
    }

    public static boolean isStateflowAvailable() {
        return sStateflowAvailable;
    }
    
    // Is this the MATLAB Student Version?
    public static boolean isStudentVersion() {
        return sRuntimeVariant == STUDENT;
    }
        
    // Is this MATLAB Standalone Mode?
    public static boolean isStandaloneMode() {
        return sRuntimeVariant == STANDALONE;
    }
    
    // Is this Commercial MATLAB?
    public static boolean isCommercialMode() {
        return sRuntimeVariant == COMMERCIAL;
    }
    
    // Is a DML Worker running?
    public static boolean isDMLWorkerMode() {
        return sWorkerMode;
    }
    
    // Get the Maximum Acceptible Variable Name Length for this Version of MATLAB
    public static int getNameLengthMax() {
        return sNameLengthMax;
    }
    
    // Returns the MATLAB root directory
    public static String matlabRoot() {
        return sMatlabRoot;
    }
    
    // Add a Matlab Listener
    public static void addListener(MatlabListener listener) {
        MATLAB_LISTENERS.addElement(listener);
    }
    
    // Remove a Matlab Listener
    public static void removeListener(MatlabListener listener) {
        MATLAB_LISTENERS.removeElement(listener);
    }
    
    //
    // Send Event to Anyone Listening
    //
    public static void fireEvent(MatlabEvent event) {
        // Locking the Vector holds off add and remove for the whole dispatch; a listener that adds
        // or removes listeners on another thread during dispatch waits, and a blocking listener
        // stalls the rest.
        synchronized(MATLAB_LISTENERS) {
            for (int i = 0; i < MATLAB_LISTENERS.size(); i++) {
                MatlabListener listener = MATLAB_LISTENERS.elementAt(i);
                listener.matlabEvent(event);
            }
        }
    }

    //
    // echo eval/feval commands sent to matlab to the log; returns the previous setting
    //
    public static boolean setEchoEval(boolean echo) {
	boolean prevEchoEval = sEchoEval;
	sEchoEval = echo;
	return prevEchoEval;
    }
    /**
     * Calls all the predicates registered by calls to {@link #registerExitPredicate(Callable)}.  If any one of
     * them returns <code>false</code> or throws
     * then <code>false</code> is returned.  If *all* the predicates return true then <code>true</code>
     * is returned.
     *
     * @return a boolean indicating whether the application is in a state for it to be ok to quit
     */
    public static boolean isOkToExit() {
        final Iterable<Callable<Boolean>> predicates;
        synchronized (EXIT_PREDICATES) {
            // The predicates are copied under the lock and then called outside it, so a predicate
            // can register another without deadlock; the new one is not consulted this time.
            predicates = new ArrayList<Callable<Boolean>>(EXIT_PREDICATES);
        }
        for (Callable<Boolean> predicate : predicates) {
            try {
                // A null return unboxes to a NullPointerException, which the catch below turns
                // into false; the first false or failure stops the loop, so later predicates are
                // not called.
                if (!predicate.call()) {
                    return false;
                }
            } catch (Exception optionalLogging) {
                Log.logException(optionalLogging);
                return false;
            }
        }
        return true;
    }

    private static void matlabQuitting() {
        final Iterable<Runnable> quitListeners;
        synchronized (QUIT_LISTENERS) {
            // The list is cleared while copying, so each quit listener runs at most once even if
            // this method is called again.
            quitListeners = new ArrayList<Runnable>(QUIT_LISTENERS);
            QUIT_LISTENERS.clear();
        }
        for (Runnable quitListener : quitListeners) {
            try {
                // One failing listener is logged and does not stop the others, the quit event, or
                // the preference save.
                quitListener.run();
            } catch (Exception optionalLogging) {
                Log.logException(optionalLogging);
            }
        }
        // MATLAB_QUITTING is the quit event that MatlabQuitListener reacts to.
        fireEvent(new MatlabEvent(MatlabEvent.MATLAB_QUITTING));
        Prefs.save();
    }

    // Various status bit tests
    public static int getHGStatus(int eventStatus)
    {
        // HG status is the top byte of the event status with bit 31 dropped by the 0x7f mask and
        // the profiler bit cleared; e.g. 0x13000000 gives 0x13 & 0x6f = 0x03, figure created plus
        // rendering.
        return ((eventStatus >>> 24) & 0x7f) & ~PROFILER_ON;
    }
    public static int getProfilerStatus(int eventStatus)
    {
        // The profiler flag shares the top byte with the HG flags, so 0x10 here means bit 28 of
        // the event status; the result is 0 or 0x10, not a boolean.
        return ((eventStatus >>> 24) & PROFILER_ON);
    }
    public static int getExecutionStatus(int eventStatus)
    {
        // Execution status is bits 16 to 22; e.g. 0x00020000 gives 2, RUNTIME_ERROR, and
        // 0x00220000 gives 34, EXECUTION_PARK.
        return ((eventStatus >>> 16) & 0x7f);
    }
    public static int getInputRequester(int eventStatus)
    {
        // The prompt type is the second byte; 0xff is the unsigned form of NO_PROMPT and is mapped
        // back to it so callers can compare with the prompt constants.
        int promptReturned = ((eventStatus >>> 8) & 0xff);
        if (promptReturned == 0xff)  promptReturned = NO_PROMPT;
        
        return promptReturned;
    }
    public static int getCodeBlockStatus(int eventStatus)
    {
        // The low byte carries the code block status, one of COMPLETE_CODE_BLOCK,
        // INCOMPLETE_CODE_BLOCK or INVALID_CODE_BLOCK.
        return (eventStatus & 0xff);
    }
    

    //
    // Eval Console Output Functions
    //
    public void evalConsoleOutput(String matlabString)
    {
        fMatlabMCR.evalConsoleOutput(matlabString);
    }

    public void evalConsoleOutput(String matlabString, CompletionObserver doneObject)
    {
        fMatlabMCR.evalConsoleOutput(matlabString,doneObject);
    }

    public void evalConsoleOutput(String matlabString, MatlabListener doneObject)
    {
        fMatlabMCR.evalConsoleOutput(matlabString,doneObject);
    }

    public void evalConsoleOutput(String matlabString, CompletionObserver doneObject, int eventIDMask)
    {
        fMatlabMCR.evalConsoleOutput(matlabString,doneObject,eventIDMask);
    }

    //
    // Eval No Output Functions
    //
    public void evalNoOutput(String matlabString)
    {
        fMatlabMCR.evalNoOutput(matlabString);
    }

    public void evalNoOutput(String matlabString, CompletionObserver doneObject)
    {
        fMatlabMCR.evalNoOutput(matlabString,doneObject);
    }

    public void evalNoOutput(String matlabString, int eventIDMask)
    {
        fMatlabMCR.evalNoOutput(matlabString,eventIDMask);
    }

    public void evalStreamOutput(String matlabString, CompletionObserver doneObject)
    {
        fMatlabMCR.evalStreamOutput(matlabString,doneObject);
    }

    public void evalStreamOutput(String matlabString, CompletionObserver doneObject, int eventIDMask)
    {
        fMatlabMCR.evalStreamOutput(matlabString,doneObject,eventIDMask);
    }

    /**
     * Evaluates a command in MATLAB with streamed output.
     *
     * @param matlabString MATLAB command to execute.
     * @param doneObject Completion Handler
     * @param streamMessage message passed along with the request
     */
    public void evalStreamOutput(String matlabString, CompletionObserver doneObject, MWMessage streamMessage)
    {
        fMatlabMCR.evalStreamOutput(matlabString,doneObject,streamMessage);
    }


    /**
     * Sends a single character to MATLAB for evaluation.
     * @param command Command character
     */
    public void eval(char command)
    {
        fMatlabMCR.eval(command);
    }

    /**
     * Evaluates an expression string in MATLAB. Return values from the expression
     * are handled by defining the {@link com.mathworks.jmi.CompletionObserver#completed(int, Object)} method for CompletionObserver.
     *
     * @param expression Expression String
     * @param doneObserver Completion Handler
     */
    public void eval(String expression, CompletionObserver doneObserver)
    {
        fMatlabMCR.eval(expression,doneObserver);
    }

    /**
     * Evaluates an expression string in MATLAB, notifying a listener on completion.
     *
     * @param expression Expression String
     * @param listener Completion Listener
     */
    public void eval(String expression, MatlabListener listener)
    {
        fMatlabMCR.eval(expression,listener);
    }

    /**
     * Evaluates an expression string in MATLAB. Return values from the expression
     * are handled by defining the {@link com.mathworks.jmi.CompletionObserver#completed(int, Object)} method for CompletionObserver.
     *
     * @param expression Expression String
     * @param completionObserver Completion Handler
     * @param eventMask Notification event mask
     */    
    public void eval(String expression, CompletionObserver completionObserver, int eventMask)
    {
        fMatlabMCR.eval(expression,completionObserver,eventMask);
    }

    /**
     * Evaluates an expression string in MATLAB, notifying a listener on completion.
     *
     * @param expression Expression String
     * @param listener Completion Listener
     * @param eventMask Notification event mask
     */
    public void eval(String expression, MatlabListener listener, int eventMask)
    {
        fMatlabMCR.eval(expression,listener,eventMask);
    }

    //
    // Feval Functions
    //
    /**
     * Evaluates a function with a caller provided list of arguments.
     * 
     * @param functionString The name of the function to evaluate.
     * @param args  An Object[] containing the arguments to functionString
     */   
    public void fevalNoOutput(String functionString, Object[] args)
    {
        fMatlabMCR.fevalNoOutput(functionString,args);
    }

    /**
     * Evaluates function and returns output to defined completion handler.
     * @param function The name of the function to evaluate.
     * @param args  An Object[] containing the arguments to functionString
     * @param completionObserver Completion Handler
     */    
    public void feval(String function,Object[] args, CompletionObserver completionObserver)
    {
        fMatlabMCR.feval(function,args,completionObserver);
    }

    /**
     * Evaluates function and returns output to defined completion handler.
     * @param function The name of the function to evaluate.
     * @param args  An Object[] containing the arguments to functionString
     * @param nargout An int indicating how many arguments are expected back from the function.
     * @param completionObserver Completion Handler
     */
    public void feval(String function,Object[] args, int nargout, CompletionObserver completionObserver)
    {
        fMatlabMCR.feval(function,args,nargout,completionObserver);
    }

    /**
     * Evaluates function and notifies the listener on completion.
     * @param function The name of the function to evaluate.
     * @param args  An Object[] containing the arguments to functionString
     * @param nargout An int indicating how many arguments are expected back from the function.
     * @param listener Completion Listener
     */
    public void feval(String function,Object[] args, int nargout, MatlabListener listener)
    {
        fMatlabMCR.feval(function,args,nargout,listener);
    }

    /**
     * Evaluates function with console output and notifies the completion handler.
     * @param function The name of the function to evaluate.
     * @param args  An Object[] containing the arguments to functionString
     * @param nargout An int indicating how many arguments are expected back from the function.
     * @param completionObserver Completion Handler
     */
    public void fevalConsoleOutput(String function, Object[] args, int nargout, CompletionObserver completionObserver)
    {
        fMatlabMCR.fevalConsoleOutput(function, args, nargout, completionObserver);
    }
    
    /**
     * Evaluates function with console output and notifies the listener.
     * @param function The name of the function to evaluate.
     * @param args  An Object[] containing the arguments to functionString
     * @param nargout An int indicating how many arguments are expected back from the function.
     * @param listener Completion Listener
     */
    public void fevalConsoleOutput(String function, Object[] args, int nargout, MatlabListener listener)
    {
        fMatlabMCR.fevalConsoleOutput(function, args, nargout, listener);
    }

    /** Evaluates function with console output.
     * @param function The name of the function to evaluate.
     * @param args  An Object[] containing the arguments to functionString
     */
    public void fevalConsoleOutput(String function, Object[] args)
    {
        fMatlabMCR.fevalConsoleOutput(function, args);
    }

    //
    // Backward Compatiability Methods 
    // Do Not use in New code
    //
    /**
     * @deprecated
     * Sends an expression to MATLAB for evaluation and returns the output from MATLAB
     * 
     * @param command Matlab Expression to evaluate
     * @throws MatlabException error reported by MATLAB
     */
    @Deprecated
    public String eval(String command) throws InterruptedException, MatlabException
    {
        return fMatlabMCR.eval(command);
    }
    
    /**
     * @deprecated
     * Evaluates a function and returns output to caller
     *
     * @param f The name of the function to evaluate.
     * @param args  An Object[] containing the arguments to f.
     * @return An Object value
     * @throws MatlabException error reported by MATLAB
     */
    @Deprecated
    public Object feval(String f, Object[] args) throws InterruptedException, MatlabException
    {
        return fMatlabMCR.feval(f,args);
    }

    /**
     * @deprecated
     * Evaluates a function and returns output to caller. 
     *
     * @param f The name of the function to evaluate.
     * @param args  An Object[] containing the arguments to f.
     * @param nargout the number of expected return values
     * @return An Object representing the output from f.
     * @throws MatlabException error reported by MATLAB
     */
    @Deprecated
    public Object feval(String f, Object[] args, int nargout) throws InterruptedException, MatlabException
    {
        return fMatlabMCR.feval(f,args,nargout);
    }
    
    //
    // Feval Commands Completion Object Manager
    //
    public Object registerInterest(int familyID, int eventMask, CompletionObserver completionObserver)
    {
        return fMatlabMCR.registerInterest(familyID,eventMask,completionObserver);
    }

    //
    // Unregister a previously registered interest
    //
    public void unregisterInterest (Object interestID)
    {
        fMatlabMCR.unregisterInterest(interestID);
    }

    /**
     * Unregister all listeners.
     */
    public void unregisterAll()
    {
        fMatlabMCR.unregisterAll();
    }

    /**
     * Used to interrupt the matlab thread
     */
    public void interrupt()
    {
        fMatlabMCR.interrupt();
    }

    //
    // native method to get memory options
    //
    public static native long nativeGetMemOpt(String prefID);

    public void setWindowSize(int width, int height) 
    {
        fMatlabMCR.setWindowSize(width, height);
    }

    /**
     * Marks activity so the next timer tick sends one keep-alive message.
     */
    public static void LMKeepAlive() 
    {
        sItsAlive = true;
    }

    /**
     * Runs a Runnable once an empty command evaluated in MATLAB has completed.
     * @param toRun The Runnable to process.
     */
    public static void whenAtPrompt(final Runnable toRun) {    
        // An empty command is queued behind any pending MATLAB work, so the runnable runs only
        // after MATLAB has processed earlier requests and returned; it runs on whatever thread
        // calls completed.
        new Matlab().evalNoOutput("",new CompletionObserver() {
            public void completed(final int eventMask, final Object results) {
                toRun.run();
            }
        });
    }

    /**
     * Posts a Runnable to be processed when MATLAB is idle.
     * @param process The Runnable to process when MATLAB is idle.
     */
    public static void whenMatlabIdle(final Runnable process) {
        sDispatcher.postMatlabRunnable(process, true);
    }
    
    /**
     * Posts a Runnable to be processed when MATLAB is ready.
     * @param process The Runnable to process when MATLAB is ready.
     */
    public static void whenMatlabReady(final Runnable process) {
        sDispatcher.postMatlabRunnable(process, false);
    }

    /**
     * Evaluates a command in MATLAB through {@link #mtFeval(String, Object[], int)}
     * with no return values.
     * @param command the command to be evaluated.
     * @throws java.lang.Exception for any error returned from MATLAB
     */
    public static void mtEval(String command) throws Exception {
        mtEval(command, 0);
    }

    /**
     * Evaluates a command in MATLAB through {@link #mtFeval(String, Object[], int)}.
     * @param command the command to be evaluated.
     * @param nargout the number of return values to return from Matlab.
     * @return the result, or an empty string if there is none.
     * @throws java.lang.Exception for any error returned from MATLAB.
     */
    public static Object mtEval(String command, int nargout) throws Exception {
        Object result = mtFeval("eval", new Object[] { command }, nargout);
        // A null result becomes an empty string, so callers cannot tell "no result" from an empty
        // string result.
        if (result == null) result = "";
        return result;
    }
 
    /**
     * Evaluates a command in MATLAB with breakpoints disabled.
     * @param command the command to be evaluated.
     * @param nargout the number of return values to return from Matlab.
     * @return the result, or an empty string if there is none.
     * @throws java.lang.Exception for any error returned from MATLAB.
     */
    public static Object mtEvalNoBreakpoints(String command, int nargout) throws Exception {
        Object result = mtFevalNoBreakpoints("eval", new Object[] { command }, nargout);
        if (result == null) result = "";
        return result;
    }

    /**
     * Sends an feval request with nargout return values and the
     * beepless, no-output eval flags to MATLAB through the Matlab looper.
     * @param functionName the function to execute.
     * @param arguments the array of function arguments.
     * @param nargout the number of return values to return from Matlab.
     * @throws java.lang.Exception for any error returned from MATLAB.
     */
    public static Object mtFeval(String functionName, 
                                 Object[] arguments, 
                                 int nargout) throws Exception {
        MWMessage message = new MWMessage(SEND);
        message.put("cmd", MT_FEVAL);
        message.put("string", functionName);
        message.put("nlhs", nargout);
        // BEEPLESS_EVAL | NO_OUTPUT is 0x204; output is suppressed, unlike mtFevalConsoleOutput
        // which sets no flags.
        message.put("flags", BEEPLESS_EVAL | NO_OUTPUT);
        // A null argument array leaves the key out rather than storing null.
        if (arguments != null) {
            message.put("arguments", arguments);
        }
        debugEcho(functionName,arguments);
        return MatlabLooper.sendMatlabMessage(message);
    }

    /**
     * Sends an feval request like {@link #mtFeval(String, Object[], int)},
     * additionally with breakpoints disabled.
     * @param functionName the function to execute.
     * @param arguments the array of function arguments.
     * @param nargout the number of return values to return from Matlab.
     * @throws java.lang.Exception for any error returned from MATLAB.
     */
    private static Object mtFevalNoBreakpoints(String functionName, 
                                 Object[] arguments, 
                                 int nargout) throws Exception {
        MWMessage message = new MWMessage(SEND);
        message.put("cmd", MT_FEVAL);
        message.put("string", functionName);
        message.put("nlhs", nargout);
        // NO_BREAKPOINT | BEEPLESS_EVAL | NO_OUTPUT is 0x1204.
        message.put("flags", NO_BREAKPOINT | BEEPLESS_EVAL | NO_OUTPUT);
        if (arguments != null) {
            message.put("arguments", arguments);
        }
        debugEcho(functionName, arguments);
        return MatlabLooper.sendMatlabMessage(message);
    }

    /**
     * Sends an feval request with nargout return values and no eval
     * flags, so output from MATLAB is displayed in the console window.
     * @param functionName the function to execute.
     * @param arguments the array of function arguments.
     * @param nargout the number of return values to return from Matlab.
     * @throws java.lang.Exception for any error returned from MATLAB.
     */
    public static Object mtFevalConsoleOutput(String functionName, 
                                 Object[] arguments, 
                                 int nargout) throws Exception {
        MWMessage message = new MWMessage(SEND);
        message.put("cmd", MT_FEVAL);
        message.put("string", functionName);
        // No flags key is written, which per the flag constants means output goes to the Command
        // Window.
        message.put("nlhs", nargout);
        if (arguments != null) {
            message.put("arguments", arguments);
        }
        debugEcho(functionName,arguments);
        return MatlabLooper.sendMatlabMessage(message);
    }

    /**
     * Sends a get request for the given object handle and property names
     * with one return value.
     * @param handle the object handle.
     * @param nameList a list of property names, or null for all properties.
     * @throws java.lang.Exception for any error returned from MATLAB.
     */
    public static Object mtGet(double handle, String[] nameList) throws Exception {
        MWMessage message = new MWMessage(SEND);
        Object[] arguments;
        if (nameList == null) {
            arguments = new Object[1];
        } else {
            arguments = new Object[2];
            arguments[1] = nameList;
        }
        // The handle is always the first argument; the name list is added only when non-null, so a
        // null list asks for all properties.
        arguments[0] = handle;
        message.put("cmd", MT_GET);
        message.put("string", "get");
        message.put("arguments", arguments);
        message.put("nlhs", 1);
        return MatlabLooper.sendMatlabMessage(message);
    }

    /**
     * Sends a get request for the given object handle and property name
     * with one return value.
     * @param handle the object handle.
     * @param name the name of the property, or null for all properties.
     * @throws java.lang.Exception for any error returned from MATLAB.
     */
    public static Object mtGet(double handle, String name) throws Exception {
        String[] nameList = null;
        if (name != null) {
            nameList = new String[1];
            nameList[0] = name;
        }
        return mtGet(handle, nameList);
    }

    /**
     * Calls the MATLAB function set through {@link #mtFeval(String, Object[], int)}
     * with the object handle, property names and property values.
     * @param handle the object handle.
     * @param nameList a list of property names.
     * @param valueList a list of property values.
     * @throws java.lang.Exception for any error returned from MATLAB.
     */
    public static void mtSet(double handle, String[] nameList, Object[] valueList) 
        throws Exception {
        // The handle is boxed to a Double and the two arrays are passed as single arguments, not
        // spread.
        Object arguments[] = { handle, nameList, valueList };
        mtFeval("set", arguments, 0);
    }

    /**
     * Calls the MATLAB function set for a single property.
     * @param handle the object handle.
     * @param name the property name.
     * @param value the property value.
     * @throws java.lang.Exception for any error returned from MATLAB.
     */
    public static void mtSet(double handle, String name, Object value) 
        throws Exception {
        String[] nameList = new String[] { name };
        Object[] valueList = new Object[] { value };
        mtSet(handle, nameList, valueList);
    }

    /**
     * Sends a license check request with the passed in array of objects
     * as arguments and returns the result.
     * @param arguments the array of function arguments.
     */
    public static Object mtSendLicenseCheck(Object[] arguments)
        throws Exception {
        MWMessage message = new MWMessage(SEND);
        message.put("cmd", MT_LICENSE_CHECK);
        message.put("arguments", arguments);
        return MatlabLooper.sendMatlabMessage(message);
    }

    /**
     * Send a message to MATLAB to check if the passed Java feature is supported.
     * Returns true when MATLAB is not available.
     * @param feature name of the specific feature being checked
     */
    public static boolean useJava(String feature) {
        // Outside MATLAB every feature is reported as supported.
        boolean inMatlab = true;
        if (isMatlabAvailable()) {
            // The answer is read back from the same message right after posting, so this relies on
            // postMatlabMessage having filled RESULT_STR before it returns; a missing result would
            // throw on unboxing.
            MWMessage message = new MWMessage(JAVA_SUPPORT_QUERY);
            message.put(STRING_STR,feature);
            sDispatcher.postMatlabMessage(message, null);
            inMatlab = ((Boolean)message.get(RESULT_STR)).booleanValue();
        }
        return inMatlab;
    }
    
    /**
     * Sends a request for all tab completions of the given text
     * and returns them.
     *
     * @param text the command input string for which tab completion
     * options are being retrieved
     */
    public static String[] mtFindAllTabCompletions(String text) throws Exception {
        final MWMessage message = new MWMessage(SEND);
        message.put("cmd", MT_FIND_ALL_TAB_COMPLETIONS);
        message.put("string", text);
        // The cast throws ClassCastException if MATLAB returns anything but a String array; a null
        // result passes through as null.
        return(String[])MatlabLooper.sendMatlabMessage(message);
    }

    /**
     * Sends a request to form a tab completion and returns the
     * resulting string.
     *
     * @param status the tab completion status passed to MATLAB
     */
    public static String mtFormTabCompletion(int status) throws Exception {
        MWMessage message = new MWMessage(SEND);
        message.put("cmd", MT_FORM_TAB_COMPLETIONS);
        message.put("status", status);
        return(String) MatlabLooper.sendMatlabMessage(message);
    }

    static void debugEcho(String expr) {
	if (sEchoEval) {
	    if ((expr != null) && (expr.length() != 0) && !expr.equals("\n")) {
		// Logging is forced on only for this line and then restored to the caller's setting.
		boolean logging = Log.isLogging();
		Log.setLogging(true);
		Log.printLn("eval: " + expr);
		Log.setLogging(logging);
	    }
	}
    }

    static void debugEcho(MWMessage message) {
	if (sEchoEval) {
            if (message != null) {
                boolean logging = Log.isLogging();
                Log.setLogging(true);

                // Only EVAL and FEVAL messages are echoed; blank and single-newline strings are
                // skipped.
                if ((message.getType() == EVAL) || 
                    (message.getType() == FEVAL)) {
                    String expr = (String) message.get(STRING_STR);
                    if ((expr != null) && (expr.length() != 0) && !expr.equals("\n")) {
                        if (message.getType() == EVAL)
                            Log.printLn("eval: " + expr);
                        else 
                            Log.printLn("feval: " + expr);
                    }
                }
                Log.setLogging(logging);
            }
        }
    }

    static void debugEcho(String functionName, Object[] parms) {
	if (sEchoEval) {
	    boolean logging = Log.isLogging();
	    Log.setLogging(true);

            Log.log("mtFeval: " + functionName);
            int nParms = 0;
            if (parms != null) nParms = parms.length;
            if (nParms > 0) {
                Log.log("(");
                for (int i=0; i < nParms; i++) {
                    // A null argument in the array would throw here, but only while echoing is on.
                    Log.log(parms[i].toString());
                    if (i < (nParms - 1)) Log.log(", ");
                }
                Log.log(")");
            }
            Log.printLn("");

	    Log.setLogging(logging);
	}
    }

    /**
     * Volatile so a value set on one thread is seen by readers on others without locking.
     */
    private static volatile boolean sHGUsingMATLABClasses = false;
    
    /**
     * Determines if HG is using MATLAB's implementation of Java classes.
     * 
     * @return whether or not MATLAB classes are being used in HG
     */
    public static boolean isHGUsingMATLABClasses() {
        return sHGUsingMATLABClasses;
    }
    
    private static void setHGUsingMATLABClasses(boolean hgUsingMatlabClasses) {
        sHGUsingMATLABClasses = hgUsingMatlabClasses;
    }

    private static class MatlabDirSeed extends FactoryUtilAdapter {
	public Object getValue() {
	    File d = MatlabPath.getCurrentDirectory();
	    return d == null ? null : d.getAbsolutePath();
	}
    }

    private static class MatlabQuitListener implements MatlabListener {
        public void matlabEvent(MatlabEvent matlabEvent) {
            if (matlabEvent.getEventType() == MatlabEvent.MATLAB_QUITTING) {
                Prefs.save();
            }
        }
    }

    private static class RestoreMatlabWindows extends FactoryUtilAdapter implements Runnable {
        public void callVoidMethod(Object in) {
            // The work is deferred to MATLAB when there is no native library or the platform is
            // not Windows; otherwise this call does nothing.
            if (!NativeJava.nativeLibraryExists() || !PlatformInfo.isWindows()) Matlab.whenMatlabReady(this);
        }
        public void run() {
            NativeMatlab.restoreMatlabWindows();
        }
    }

    private static class DisableMatlabWindows extends FactoryUtilAdapter implements Runnable {
        public void callVoidMethod(Object in) {
            if (!NativeJava.nativeLibraryExists() || !PlatformInfo.isWindows()) Matlab.whenMatlabReady(this);
        }
        public void run() {
            NativeMatlab.disableMatlabWindows();
        }
    }

    private static class ProcessPendingEvents extends FactoryUtilAdapter {
        public boolean callBooleanMethod(Object in) {
            return NativeMatlab.processPendingEvents();
        }
    }

    private static class ProcessExposeEvents extends FactoryUtilAdapter {
        public boolean callBooleanMethod(Object in) {
            return NativeMatlab.processExposeEvents();
        }
    }

    private static class ProcessSynchronousSystemEvents extends FactoryUtilAdapter {
        private String iMsg;
        public Object getValue() {
            return iMsg;
        }
        public boolean callBooleanMethod(Object in) {
            boolean result = false;
            // The message is reset on every call, so getValue reports only the failure from the
            // most recent call.
            iMsg = null;
            try {
                result = NativeMatlab.processSynchronousSystemEvents();
            } catch (MatlabThreadException e) {
                // A MatlabThreadException becomes a false result with its message kept for
                // getValue.
                iMsg = e.getMessage();
            }
            return result;
        }
    }
    
    private static class IsMatlabThread extends FactoryUtilAdapter {
        public boolean callBooleanMethod(Object in) {
            return NativeMatlab.nativeIsMatlabThread();
        }
    }
    
    private static class InvokeAndWait extends FactoryUtilAdapter {
        public void callVoidMethod(Object in) {
            try {
                // A Throwable from the runnable or the wait reaches the caller, wrapped in an
                // unchecked exception.
                AWTUtilities.invokeAndWait((Runnable)in);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }    
}
