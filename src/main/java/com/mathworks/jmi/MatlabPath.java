package com.mathworks.jmi;

import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.services.Prefs;
import com.mathworks.services.message.MWMessage;
import com.mathworks.util.ArrayUtils;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.QueueEvent;
import com.mathworks.util.StringUtils;

import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public final class MatlabPath {
   public static final String PATH_EVENT = "PATH_CHANGE";
   public static final String CWD_EVENT = "CWD_CHANGE";

   private static final int SAVE_PATH_REPLY = 200;
   private static final int NEW_PATH_REPLY = 201;
   private static final int NEW_CWD_REPLY = 202;
   private static final int CWD_REGISTER = 203;
   private static final int PATH_REGISTER = 204;

   // Used for restore default
   // These constants are used to distinguish phl files
   private static final int UNKNOWN_GROUP = 0;
   private static final int MATLAB_GROUP = 1;
   private static final int SIMULINK_GROUP = 2;
   private static final int STATEFLOW_GROUP = 3;
   private static final int RTW_GROUP = 4;
   private static final String MATLAB = "matlab";
   private static final String SIMULINK = "simulink";
   private static final String STATEFLOW = "stateflow";
   private static final String RTW = "rtw";
   private static final String PACKAGE_PREFIX = "+";
   private static final String OBJECT_PREFIX = "@";
   private static final String QUALIFYING_SEPARATOR = ".";
   private static final String PRIVATE_DIRECTORY = "private";

   private static final String MATLABROOT = Matlab.matlabRoot();
   private static final File sToolboxDir = new File(MATLABROOT,"toolbox");
   
   private static final File sPathDir = new File(new File(sToolboxDir, "local"), "path");
   private static final Matlab sMatlab = new Matlab();

   private static File sCwdPath = null;
   private static List<PathEntry> sPath = Collections.unmodifiableList(new ArrayList<PathEntry>());
   private static final ResourceBundle sRes = ResourceBundle.getBundle("com.mathworks.jmi.resources.RES_JMI");

   private static ActionListener sListener;
   
   
   private static final CwdChangeWhenAtPrompt sCwdChangeWhenAtPrompt = new CwdChangeWhenAtPrompt();
   
   /**
    * Read once at class load, so changing the pref needs a restart to take effect.
    */
   private static final boolean sDeferCDUpdateUntilPrompt = Prefs.getBooleanPref("DeferCDUpdateUntilPrompt",true); 

   
   /**
    * When there is more than one chdir or cd, then only the last one should actually modify the Java CWD state.
    *   If there were multiple changes, then there might have been multiple notifications that can come asynchronously 
    *   back from the engine (e.g. cd a; cd b), and we might miss the last one.    
    * Instead of immediately calling back to MATLAB, wait until the engine is at the prompt to call back and get the right state. 
    */
   private static class CwdChangeWhenAtPrompt {
      private File iNewCwd;
      private final Object iLock = new Object();
      
      void trigger(File aNewCwd) {
         if (sDeferCDUpdateUntilPrompt) {
            synchronized(iLock) {
               boolean hasOneMore = (iNewCwd != null);
               iNewCwd = aNewCwd;
               if (!hasOneMore) {
                  Matlab.whenAtPrompt(new Runnable() {
                     public void run() {
                        // The same lock is taken here, so a trigger racing with this callback
                        // either lands before the reset and is published now, or schedules a fresh
                        // callback.
                        synchronized(iLock) {                                                
                           sCwdPath = iNewCwd;
                           iNewCwd = null;
                        }
                        
                        // The event is fired outside the lock so listener dispatch never holds
                        // iLock.
                        fireActionListener(sListener,CWD_EVENT);
                     }
                  });
               }
            }
         }
         else {
            // We use brute force when we dont want to wait.
            sCwdPath = aNewCwd;                           
            fireActionListener(sListener,CWD_EVENT);
         }
      }
   }
   
   private MatlabPath() {
   }

   static {
      // Registration happens only when MATLAB is available. Without it, the path and directory
      // stay empty or null unless set explicitly.
      if (Matlab.isMatlabAvailable()) {
         sMatlab.registerInterest(Matlab.PATH_FAMILY,Matlab.PATH_CWD_CHANGE,new PathCallback(CWD_REGISTER));
         sMatlab.registerInterest(Matlab.PATH_FAMILY,Matlab.PATH_CHANGE,new PathCallback(PATH_REGISTER));
      }
   }
   
   /**
    * Only the newly added listener gets the catch-up events, and only once a current directory is
    * known.
    */
   public static void addActionListener(ActionListener aListener) {
      sListener = AWTEventMulticaster.add(sListener,aListener);

      if (sCwdPath != null) {
         // Fire an event so that a newly added client starts in sync.
         fireActionListener(aListener,CWD_EVENT);
         fireActionListener(aListener,PATH_EVENT);
      }
   }

   public static void removeActionListener(ActionListener aListener) {
      sListener = AWTEventMulticaster.remove(sListener,aListener);
   }

   /**
    * Events are posted to the queue, so listeners run later and asynchronously, not on the calling
    * thread. A null listener is ignored.
    */
   private static void fireActionListener(ActionListener aListener,String aCommand) {
      if (aListener != null)
         QueueEvent.postQueueEvent(new DeferredActionEvent(aListener,aCommand));
   }

   /**
    * Delivers one command string to one listener, with sMatlab as the event source.
    */
   private static class DeferredActionEvent extends QueueEvent {
      private ActionListener fListener;
      private String fCommand;

      DeferredActionEvent(ActionListener aListener,String aCommand) {
         fListener = aListener;
         fCommand = aCommand;
      }

      public void dispatch() {
         fListener.actionPerformed(new ActionEvent(sMatlab,ActionEvent.ACTION_FIRST,fCommand));
      }
   }

   /**
    * Only the first non-empty initialisation takes effect. Once sPath has entries, later calls are
    * ignored.
    */
   public synchronized static void setInitialPath(String aPath) {
      if (sPath.isEmpty()) {
         updatePathArray(stripTrailingNewLines(aPath));
         
         // Fire a path change event, if needed.
         if (sListener != null)
            fireActionListener(sListener,PATH_EVENT);
      }
   }

   /**
    * Returns an empty string, never null, before the first directory is known.
    */
   public static String getCWD() {
      if( sCwdPath != null )
         return sCwdPath.getAbsolutePath();
      else
         return "";
   }

   public static File getCurrentDirectory() {
      return sCwdPath;
   }

   public static void setCWD(String aCwd) {
      setCWD(aCwd, null);
   }

   public static void setCurrentDirectory(File aNewCurrDir) {
      setCurrentDirectory(aNewCurrDir, null);
   }

   public static void setCurrentDirectory(File aNewCurrDir, CompletionObserver aCompletionObserver) {
      setCWD(aNewCurrDir.getAbsolutePath(),aCompletionObserver);
   }

   /**
    * Does nothing without MATLAB or when aCwd is null. The directory is single-quote escaped so
    * paths containing quotes survive the MATLAB string literal. The builtin form is used so that
    * no shadowing cd function runs.
    */
   public static void setCWD(String aCwd, CompletionObserver aCompletionObserver) {
      if (Matlab.isMatlabAvailable() && aCwd != null) {
         String cmd = "builtin('cd','" + StringUtils.quoteSingleQuotes(aCwd) + "');";
         if (aCompletionObserver != null)
            sMatlab.eval(cmd, aCompletionObserver);
         else
            sMatlab.evalConsoleOutput(cmd);
      }
   }

   @Deprecated
   public synchronized static String[] getPath() {
      return pathEntryListToCurrentlyResolvedStrings(sPath);
   }
   
   @Deprecated
   public synchronized static List<File> getPathFiles() {
      return pathEntryListToCurrentlyResolvedFileList(sPath);
   }

   /**
    * Return a list of the PathEntry objects backing each path entry in the user's path as returned by {@link #getPath} 
    * this collection, when accessed via the {@link Iterator} obtained by
    * {@link List#iterator} , is guaranteed to contain the PathEntry
    * objects in the order in which they appear in the MATLAB search path.
    */
   public synchronized static List<PathEntry> getPathEntries() {
      return Collections.unmodifiableList(sPath); 
   }

   /**
    * Return the full search path as an array of individual paths, with the
    * current directory at the front
    */
   @Deprecated
   public static String[] getSearchPath() {
      // Element 0 is the current directory and the path follows from index 1, so the array is one
      // longer than the path.
      List<PathEntry> path = new LinkedList<PathEntry>(getPathEntries());
      String[] searchPath = new String[path.size() + 1];
      System.arraycopy(pathEntryListToCurrentlyResolvedStrings(path),0,searchPath,1,path.size());

      searchPath[0] = getCWD();
      return searchPath;
   }
   
   @Deprecated
   public static List<File> getSearchPathFiles() {
      List<File> path = new LinkedList<File>(getPathFiles());
      path.add(0, sCwdPath);
      return Collections.unmodifiableList(path);
   }
   
   public static List<PathEntry> getSearchPathEntries() {
      List<PathEntry> path = new LinkedList<PathEntry>(getPathEntries());
      // Requires that a current directory is known. getCurrentDirectory() is null until the first
      // update, and this line dereferences it.
      path.add(0, new PathEntry(getCurrentDirectory().getAbsolutePath()));
      return Collections.unmodifiableList(path);
   }

   public static void setPath(String[] aPath, CompletionObserver aCompletionObserver) {
      if (aPath != null) {         
         // Each entry is followed by a separator, including the last one. For example, {"a","b"}
         // gives "a:b:" on a ':' platform.
         StringBuilder pathstr = new StringBuilder();
         for( String p : aPath ) {            
            pathstr.append( p ).append( File.pathSeparator );
         }
         setPath(pathstr.toString(),aCompletionObserver);
      }
   }

   public static void setPath( List<PathEntry> aPath, CompletionObserver aCompletionObserver ) {
      setPath(pathEntryListToDisplayValueStrings(aPath),aCompletionObserver);
   }
   
   public static void setPath(String aPath, CompletionObserver aCompletionObserver) {
      setPathNoQuotification("'" + StringUtils.quoteSingleQuotes(aPath) + "'", aCompletionObserver);
   }
   
   /**
    * aPath is inserted verbatim as a MATLAB expression. Callers must pass already quoted strings
    * or valid expressions.
    */
   private static void setPathNoQuotification(String aPath, CompletionObserver aCompletionObserver) {
      String cmd = "builtin('matlabpath'," + aPath + ");";
      sMatlab.eval(cmd,aCompletionObserver);
   }

    public static void prepend(String aPath, CompletionObserver aCompletionObserver) {
        prepend(new String[]{aPath}, aCompletionObserver);
    }

    /**
     * The try branch passes all paths to addpath with -begin. The fallback prepends to matlabpath
     * and puts the separator inside each quoted literal. For example, for "a" the fallback is
     * matlabpath(['a:', matlabpath]).
     */
    public static void prepend(String[] aPath, CompletionObserver aCompletionObserver) {
        StringBuffer pathAndPathSep = new StringBuffer("");
        StringBuffer path = new StringBuffer("");

        for (String p : aPath) {
            String quotedPath = StringUtils.quoteSingleQuotes(p);
            path = path.append('\'').append(quotedPath).append("', ");
            pathAndPathSep = pathAndPathSep.append('\'').append(quotedPath).append(File.pathSeparator).append("', ");
        }

        String tryAddPathCmd = "addpath(" + path + "'-begin'" + ");";
        // Only used in case the above addpath fails.
        String catchMatlabPathCmd = "matlabpath([" + pathAndPathSep + "matlabpath]);";
        String pathCmd = "try, " + tryAddPathCmd + "catch, " + catchMatlabPathCmd + "end;";

        if (aCompletionObserver != null)
            sMatlab.eval(pathCmd, aCompletionObserver);
        else
            sMatlab.evalNoOutput(pathCmd);
    }

   public static void prepend(List<PathEntry> aPath,CompletionObserver aCompletionObserver) {
      String[] path = pathEntryListToDisplayValueStrings(aPath);
     prepend(path,aCompletionObserver);
   }
   
   public static void prependRecursively(String aPath, CompletionObserver aCompletionObserver) {
      prependRecursively(new String[]{aPath},aCompletionObserver);
   }
   
   /**
    * Each path is wrapped in genpath so its subfolders are added too.
    */
   public static void prependRecursively(String[] aPath, CompletionObserver aCompletionObserver) {
      StringBuffer cmdBuffer = new StringBuffer("addpath(");
      for (String p : aPath) {
         String quotedPath = StringUtils.quoteSingleQuotes(p);
         cmdBuffer = cmdBuffer.append("genpath('").append(quotedPath).append("'), ");
      }
      cmdBuffer = cmdBuffer.append("'-begin'").append(");");
      if (aCompletionObserver != null) {
         sMatlab.eval(cmdBuffer.toString(),aCompletionObserver);
      }
      else {
         sMatlab.evalNoOutput(cmdBuffer.toString());
      }
   }

   public static void prependRecursively( List<PathEntry> aPath, CompletionObserver aCompletionObserver ) {
      String[] path = pathEntryListToDisplayValueStrings(aPath);
      prependRecursively(path, aCompletionObserver);
   }
   
    public static void append(String aPath, CompletionObserver aCompletionObserver) {
        append(new String[]{aPath}, aCompletionObserver);
    }

    /**
     * In the fallback the literals are joined with spaces inside brackets, each starting with the
     * separator, so MATLAB concatenates them after the path. For example, for "a" and "b" the
     * fallback is matlabpath([matlabpath ':a' ':b' '']).
     */
    public static void append(String[] aPath, CompletionObserver aCompletionObserver) {
        StringBuffer pathAndPathSep = new StringBuffer("");
        StringBuffer path = new StringBuffer("");

        for (String p : aPath) {
            String quotedPath = StringUtils.quoteSingleQuotes(p);
            pathAndPathSep = pathAndPathSep.append('\'').append(quotedPath).append("', ");
            path = path.append('\'').append(File.pathSeparator).append(quotedPath).append("' ");
        }

        String tryAddPathCmd = "addpath(" + pathAndPathSep + "'-end'" + ");";
        // Only used in case the above addpath fails.
        String catchMatlabPathCmd =
                "matlabpath([matlabpath " + path + "'']);";
        String pathCmd = "try, " + tryAddPathCmd + "catch, " + catchMatlabPathCmd + "end;";

        if (aCompletionObserver != null)
            sMatlab.eval(pathCmd, aCompletionObserver);
        else
            sMatlab.evalNoOutput(pathCmd);
    }

   public static void append( List<PathEntry> aPath, CompletionObserver aCompletionObserver ) {
      String[] path = pathEntryListToDisplayValueStrings(aPath);
      append(path,aCompletionObserver);
   }

   public static void appendRecursively(String aPath, CompletionObserver aCompletionObserver) {
      appendRecursively(new String[]{aPath},aCompletionObserver);
   }
   
   public static void appendRecursively(String[] aPath, CompletionObserver aCompletionObserver) {
      StringBuffer cmdBuffer = new StringBuffer("addpath(");
      for (String p : aPath) {
         String quotedPath = StringUtils.quoteSingleQuotes(p);
         cmdBuffer = cmdBuffer.append("genpath('").append(quotedPath).append("'), ");
      }
      cmdBuffer = cmdBuffer.append("'-end'").append(");");
      if (aCompletionObserver != null) {
         sMatlab.eval(cmdBuffer.toString(),aCompletionObserver);
      }
      else {
         sMatlab.evalNoOutput(cmdBuffer.toString());
      }
   }
   
   public static void appendRecursively( List<PathEntry> aPath, CompletionObserver aCompletionObserver ) {
      String[] path = pathEntryListToDisplayValueStrings(aPath);
      appendRecursively(path,aCompletionObserver);
   }

    public static void remove(String aPath, CompletionObserver aCompletionObserver) {
        remove(new String[]{aPath}, aCompletionObserver);
    }

    /**
     * aPath must contain at least one element. The last element is written separately so no
     * trailing comma precedes the closing parenthesis.
     */
    public static void remove(String[] aPath, CompletionObserver aCompletionObserver) {
        StringBuffer cmdBuffer = new StringBuffer("rmpath(");
        for (int i=0; i < aPath.length-1; i++) {
            String quotedPath = StringUtils.quoteSingleQuotes(aPath[i]);
            cmdBuffer = cmdBuffer.append('\'').append(quotedPath).append("', ");
        }
        String quotedPathLast = StringUtils.quoteSingleQuotes(aPath[aPath.length-1]);
        cmdBuffer = cmdBuffer.append('\'').append(quotedPathLast).append('\'').append(");");

        if (aCompletionObserver != null)
            sMatlab.eval(cmdBuffer.toString(), aCompletionObserver);
        else
            sMatlab.evalNoOutput(cmdBuffer.toString());
    }

   public static void remove( List<PathEntry> aPath, CompletionObserver aCompletionObserver ) {
      String[] path = pathEntryListToDisplayValueStrings(aPath);
      remove(path,aCompletionObserver);
   }

   private static synchronized void updatePathArray(String aPath) {
      List<PathEntry> pathList = new Vector<PathEntry>(32);
      // The leading 'X' lets startIdx 0 act like a separator position, so every entry is read as
      // substring(startIdx + 1, endIdx). For example, with ':' as separator, "a:b" becomes "Xa:b",
      // which yields "a" from (1,2) and then "b" from 3 to the end.
      aPath = 'X' + aPath;
      int startIdx = 0;

      while (startIdx != -1) {
         // The search starts at startIdx + 1 so the separator just consumed is not found again.
         int endIdx = aPath.indexOf(File.pathSeparator,startIdx + 1);

         if (endIdx != -1)
            pathList.add(new PathEntry(aPath.substring(startIdx + 1,endIdx)));
         else
            pathList.add(new PathEntry(aPath.substring(startIdx + 1)));

         startIdx = endIdx;
      }

      // sPath is always replaced by a new unmodifiable list, never mutated. Readers holding the
      // old list keep a consistent snapshot.
      sPath = Collections.unmodifiableList(pathList); 
   }

   /**
    * Return true if aPathString represents a part of the MatlabPath that can be added
    * to this list, i.e. it is not an object, private or package directory.
    */
   @Deprecated
   public static boolean isValidPathEntry(String aPathString) {
      return aPathString != null && !isObject(aPathString) && !isPrivate(aPathString) && !isPackage(aPathString);
   }

   /**
    * Rejects any path containing an @ folder, any folder named private, and package folders as
    * defined by isPackage.
    */
   public static boolean isValidPathEntry(File aPathEntry) {
      return !isObject(aPathEntry) && !isPrivate(aPathEntry) && !isPackage(aPathEntry);
   }

   /**
    * Return the absolute path of the first valid candidate entry in the
    * supplied directory and it's hierarchy of parent directories.
    */
   @Deprecated
   public static String getValidPathEntryParent( String aDirectory ) {
      return getValidPathEntryParent(new File(aDirectory)).getAbsolutePath();
   }

   /**
    * Return the first valid candidate entry in the supplied directory and
    * it's hierarchy of parent directories. If none is found return null.
    */
   public static File getValidPathEntryParent( File aDirectory ) {
      // Walks up from aDirectory and returns null once the filesystem root is passed without
      // finding a valid entry.
      File pathEntryCandidate = aDirectory;
      while (null != pathEntryCandidate && !MatlabPath.isValidPathEntry(pathEntryCandidate)) {
         pathEntryCandidate = pathEntryCandidate.getParentFile();
      }
      return pathEntryCandidate;
   }

   @Deprecated
   public static void showInvalidPathEntryDialog(java.awt.Component aOwner, String aPathString) {
      MJOptionPane.showMessageDialog(aOwner, sRes.getString("path.invalidentry.message"), aPathString,
                                      MJOptionPane.ERROR_MESSAGE);
   }

   /**
    * Is aPathString to be a MATLAB Object directory?
    */
   @Deprecated
   public static boolean isObject(String aDirectory) {
      // First convert all clients paths to platform specific paths ( / -> \ and vice-versa)
      final String platformSpecificPath = FilenameUtils.separatorsToSystem(aDirectory);

      return ((platformSpecificPath != null) && platformSpecificPath.contains(File.separator + OBJECT_PREFIX));
   }

   public static boolean isObject(File aDirectory) {
      // First convert all clients paths to platform specific paths ( / -> \ and vice-versa)
      final String platformSpecificPath = FilenameUtils.separatorsToSystem(aDirectory.getAbsolutePath());

      return (platformSpecificPath.contains(File.separator + OBJECT_PREFIX));
   }

   /**
    * Is aFileName to be a MATLAB Private directory?
    */
   @Deprecated
   public static boolean isPrivate(String aDirectory) {
      // First convert all clients paths to platform specific paths ( / -> \ and vice-versa)
      final String platformSpecificPath = FilenameUtils.separatorsToSystem(aDirectory);

      return ((platformSpecificPath != null) && (platformSpecificPath.endsWith(File.separator
            + PRIVATE_DIRECTORY + File.separator) || platformSpecificPath.endsWith(File.separator
            + PRIVATE_DIRECTORY)));
   }

   public static boolean isPrivate(File aDirectory) {
      // First convert all clients paths to platform specific paths ( / -> \ and vice-versa)
      final String platformSpecificPath = FilenameUtils.separatorsToSystem(aDirectory.getAbsolutePath());

      // Matches a last component named exactly private, with or without a trailing separator. For
      // example "x/private" and "x/private/" match, but "x/private2" does not.
      return ((platformSpecificPath != null) && (platformSpecificPath.endsWith(File.separator
            + PRIVATE_DIRECTORY + File.separator) || platformSpecificPath.endsWith(File.separator
            + PRIVATE_DIRECTORY)));
   }

   /**
    * Is aPathString to be a MATLAB package directory?
    */
   @Deprecated
   public static boolean isPackage(String aDirectory) {
      if (aDirectory == null) return false;
      // First convert all clients paths to platform specific paths ( / -> \ and vice-versa)
      final String platformSpecificPath = FilenameUtils.separatorsToSystem(aDirectory);
      final String basePath = new File(platformSpecificPath).getName();
      String parentBasePath = FilenameUtils.getBaseName(new File(aDirectory).getParent());

      // True for "+name", or for "@name" whose parent base name starts with "+".
      return ((basePath != null) && (basePath.startsWith(PACKAGE_PREFIX) ||
          (parentBasePath != null && parentBasePath.startsWith(PACKAGE_PREFIX) && basePath.startsWith(OBJECT_PREFIX))));
   }

   public static boolean isPackage(File aDirectory) {
   	final String platformSpecificPath = new File(FilenameUtils.separatorsToSystem(aDirectory.getAbsolutePath())).getName();
      String parentBasePath = FilenameUtils.getBaseName(new File(aDirectory.getAbsolutePath()).getParent());

      return ((platformSpecificPath != null) && (platformSpecificPath.startsWith(PACKAGE_PREFIX) ||
          (parentBasePath != null && parentBasePath.startsWith(PACKAGE_PREFIX) && platformSpecificPath.startsWith(OBJECT_PREFIX))));
   }

    /**
     * Takes a string containing a filename or an object directory containing filenames and
     * returns the MCOS-friendly trimmed version.
     * For a trivial filename such as 'myClass.m', this is simply the filename.
     * For an instance method such as '/path/to/source/+myPackage/@myClass/ctor.m',
     * the MCOS-friendly trimmed version is '+myPackage/@myClass/ctor.m'
     *
     * @param fileNameString the filename to be trimmed
     * @return the MCOS-friendly trimmed version of fileNameString, including extension
     */
    @Deprecated
    public static String trimToMcosPath(String fileNameString) {
        if (fileNameString == null) return null;

        final String packageDirRegexp = File.separator + PACKAGE_PREFIX;
        final String objectDirRegexp = File.separator + OBJECT_PREFIX;

        String pathString;
        // Trivial file, like myClass.m
        if (!isPackage(FilenameUtils.getFullPath(fileNameString)) && !isObject(fileNameString)) {
            pathString = FilenameUtils.getName(fileNameString);
        } else {
            // Within package or object directory
            int mcosStart = fileNameString.indexOf(packageDirRegexp);
            if (mcosStart == -1)
                mcosStart = fileNameString.indexOf(objectDirRegexp);
            assert mcosStart != -1 : "Didn't find package directory or object despite checking earlier";
            pathString = fileNameString.substring(mcosStart + 1);
        }

        return pathString;
    }

    public static File trimToMcosPath(File aFile) {
        final String packageDirRegexp = File.separator + PACKAGE_PREFIX;
        final String objectDirRegexp = File.separator + OBJECT_PREFIX;

        File trimmedFile;
        // Trivial file, like myClass.m
        if (!isPackage(new File(FilenameUtils.getFullPath(aFile.getAbsolutePath()))) && !isObject(aFile)) {
            trimmedFile = new File(FilenameUtils.getName(aFile.getAbsolutePath()));
        } else {
            // Within package or object directory
            int mcosStart = aFile.getAbsolutePath().indexOf(packageDirRegexp);
            if (mcosStart == -1)
                mcosStart = aFile.getAbsolutePath().indexOf(objectDirRegexp);
            assert mcosStart != -1 : "Didn't find package directory or object despite checking earlier";
            trimmedFile = new File(aFile.getAbsolutePath().substring(mcosStart + 1));
        }

        return trimmedFile;

    }

    /**
     * Return the qualified name of a plain function or method from the definition file
     * 1) Trim the absolute path to only to return the MCOS-friendly bit
     * 2) Remove the extension
     * 3) Replace the separators with ".". This will also pick up any separators contained within +, @in the path
     * 4) Remove any @ directory that is preceding a class or function of the same name.
     * 5) Remove any remaining @
     * 6) Remove any + that are preceding a Package
     */
   public static String getQualifiedFunctionOrMethodName(File aFile) {
      // First trim the path, and remove the extension
      File trimmedFileName = trimToMcosPath(aFile);
      // Replace path separators with '.'
      return FilenameUtils.removeExtension(trimmedFileName.getPath()).replaceAll("\\Q" + File.separator + "\\E", QUALIFYING_SEPARATOR)
            .replaceAll("@(.*?)\\" + QUALIFYING_SEPARATOR + "(?=\\1)", "") // Remove any @ directory preceding a
                  // class or function of the same name.
            .replaceAll(OBJECT_PREFIX, "") // Remove any @ that are preceding a function
            .replaceAll("\\Q" + PACKAGE_PREFIX + "\\E", ""); // Remove any + that are preceding a Package

   }

   /**
    * Restore the default search path, built from the phl files.
    */  
   public static void restoreDefaultPath(CompletionObserver aCompletionObserver) {
      restoreDefaultPath(true,aCompletionObserver);
   }


    private static void restoreDefaultPath(boolean allowUserpath, CompletionObserver aCompletionObserver) {
        // The trailing space separates userpath from the quoted default path inside the MATLAB
        // concatenation brackets.
        String prependStr = allowUserpath ? "userpath " : "";
        setPathNoQuotification("[" + prependStr + getDefaultPathStringNoUserpath() + "]",
                new RDPCO(allowUserpath, aCompletionObserver));
    }


    /**
     * Retries the restore without userpath if the first attempt failed.
     */
    private static class RDPCO implements CompletionObserver {
        private CompletionObserver iOriginalCO;
        private boolean iUserpathPrepended;

        RDPCO(boolean userpathPrepended, CompletionObserver originalCO) {
            iUserpathPrepended = userpathPrepended;
            iOriginalCO = originalCO;
        }

        public void completed(int aStatus, Object aOutput) {
            // A non-zero execution status with userpath included is what triggers the retry.
            // Otherwise the status is passed through unchanged.
            if (Matlab.getExecutionStatus(aStatus) != Matlab.EXECUTION_SUCCESS && iUserpathPrepended) {
                restoreDefaultPath(false, new RDPCO(false, iOriginalCO));
            } else if(iOriginalCO != null) {
                iOriginalCO.completed(aStatus, aOutput);
            }
        }
    }


    /*
    * The default path is all of the phl files read in from the sPathDir directory or if that
    * directory doesn't exist, all the phl files in the directories of toolbox
    * (often called deep reading). The phl files contain lists
    * of all the toolboxes and specific directories of toolboxes that should be in the path.
    * */
   private static String getDefaultPathStringNoUserpath() {
      // When MATLAB is unavailable retVal stays null and is passed to quoteSingleQuotes as is.
      String retVal = null;
      StringBuffer defPath = getPhlBasedPath();

      if (defPath != null) {
         //remove duplicates from the path.
         defPath = removeDups(defPath);
         retVal = defPath.toString();
      }

        // Quote the path so that it may contain space characters
        return "'" + StringUtils.quoteSingleQuotes(retVal) + "'";
   }

   /**
    * Collects phl-listed directories in a fixed group order: matlab, simulink, stateflow, rtw,
    * then the rest. Order within a group follows File.list. Returns null when MATLAB is
    * unavailable.
    */
   private static StringBuffer getPhlBasedPath() {
      if (Matlab.isMatlabAvailable()) {
         List<File> matlabPHLFiles = new Vector<File>(25);
         List<File> simulinkPHLFiles = new Vector<File>(10);
         List<File> stateflowPHLFiles = new Vector<File>(10);
         List<File> rtwPHLFiles = new Vector<File>(10);
         List<File> otherPHLFiles = new Vector<File>(10);

         // Fills the lists above with PHL Files
         if (sPathDir.exists()) {
            fillPhlFileLists(sPathDir, UNKNOWN_GROUP, matlabPHLFiles, simulinkPHLFiles, stateflowPHLFiles, rtwPHLFiles, otherPHLFiles);
         }
         else {
            fillDeepPhlFileLists(sToolboxDir, UNKNOWN_GROUP, matlabPHLFiles, simulinkPHLFiles, stateflowPHLFiles, rtwPHLFiles, otherPHLFiles);
         }

         StringBuffer pathBuffer = new StringBuffer();

         // Read in the phl file paths and add them to the StringBuffer
         for (File phlFile : matlabPHLFiles) {
            pathBuffer.append(readPhlFile(phlFile));
         }

         for (File phlFile : simulinkPHLFiles) {
            pathBuffer.append(readPhlFile(phlFile));
         }

         for (File phlFile : stateflowPHLFiles) {
            pathBuffer.append(readPhlFile(phlFile));
         }

         for (File phlFile : rtwPHLFiles) {
            pathBuffer.append(readPhlFile(phlFile));
         }

         for (File phlFile : otherPHLFiles) {
            pathBuffer.append(readPhlFile(phlFile));
         }

         return pathBuffer;

      }

      // MATLAB is not available
      return null;
   }


   /**
    * Find phl files looking down multiple levels of
    * directories. Add them to the appropriate list. Any file without a clear classification
    * derives it's classification from the immediate parent dir.
    */
    private static void fillDeepPhlFileLists(
        File aDirectoryToLookForPhlFiles,
        int aParentDirType,
        List<File> aMatlabPHLFiles,
        List<File> aSimulinkPHLFiles,
        List<File> aStateflowPHLFiles,
        List<File> aRTWPHLFiles,
        List<File> aOtherPHLFiles) {

        // list all files in this dir.
        for (String s : aDirectoryToLookForPhlFiles.list()) {
            // Once a group is known it is inherited by all descendants. getNewGroup only
            // reclassifies from UNKNOWN_GROUP.
            int thisDirType = getNewGroup(aParentDirType, s);
            File childDir = new File(aDirectoryToLookForPhlFiles, s);

            // If it's a directory, check for phl files, and then check for directories to read
            if (childDir.isDirectory()) {
                fillPhlFileLists(childDir, thisDirType, aMatlabPHLFiles, aSimulinkPHLFiles, aStateflowPHLFiles, aRTWPHLFiles, aOtherPHLFiles);

                if (isDeepPHLDirectoryEnding(s)) {
                    fillDeepPhlFileLists(childDir, thisDirType, aMatlabPHLFiles, aSimulinkPHLFiles, aStateflowPHLFiles, aRTWPHLFiles, aOtherPHLFiles);
                }
            }
        }
    }


   private static boolean isDeepPHLDirectoryEnding(String aName) {
        return aName.equals("physmod") || aName.equals("simulink") || aName.equals("symbolic") || aName.equals("slvnv")
            || aName.equals("distcomp") || aName.equals("rtw") || aName.equals("targets");
    }


   /**
    * Names are matched exactly and case-sensitively against the group names.
    */
   private static int getNewGroup(int aParentDirType, String aName) {
      if (aParentDirType == UNKNOWN_GROUP) {
         if (aName.equals(MATLAB)) {
            return MATLAB_GROUP;
         }
         else if (aName.equals(SIMULINK)) {
            return SIMULINK_GROUP;
         }
         else if (aName.equals(STATEFLOW)) {
            return STATEFLOW_GROUP;
         }
         else if (aName.equals(RTW)) {
            return RTW_GROUP;
         }
         else {
            return UNKNOWN_GROUP;
         }
      }
      else {
         return aParentDirType;
      }
   }


   private static void fillPhlFileLists(
       File aDirectoryToLookForPhlFiles,
       int aDirectoryType,
       List<File> aMatlabPHLFiles,
       List<File> aSimulinkPHLFiles,
       List<File> aStateflowPHLFiles,
       List<File> aRTWPHLFiles,
       List<File> aOtherPHLFiles) {

      final FilenameFilter phlFileFilter = new SuffixFileFilter(".phl");

      for (String s : aDirectoryToLookForPhlFiles.list(phlFileFilter)) {
         File aPhlFile = new File(aDirectoryToLookForPhlFiles, s);
         // File starts with matlab then add to matlab list.
         if (s.startsWith(MATLAB) || aDirectoryType == MATLAB_GROUP) {
            aMatlabPHLFiles.add(aPhlFile);

         }
         // Otherwise if it starts with simulink or parent was simulink then add to simulink list
         else if (s.startsWith(SIMULINK) || aDirectoryType == SIMULINK_GROUP) {
            aSimulinkPHLFiles.add(aPhlFile);
         }

         // Otherwise if it starts with stateflow or parent was stateflow then add to stateflow list
         else if (s.startsWith(STATEFLOW) || aDirectoryType == STATEFLOW_GROUP) {
            aStateflowPHLFiles.add(aPhlFile);
         }

         // Otherwise if it starts with rtw or parent was rtw then add to rtw list
         else if (s.startsWith(RTW) || aDirectoryType == RTW_GROUP) {
            aRTWPHLFiles.add(aPhlFile);
         }

         // Otherwise throw it in an other toolboxes list.
         else {
            aOtherPHLFiles.add(aPhlFile);
         }
      }
   }

   /**
    * Each line names a directory relative to MATLABROOT. Blank lines and lines that are not
    * existing directories are skipped. Each kept entry is absolute and ends with '\n', which
    * removeDups relies on.
    */
   private static String readPhlFile(File aPhlFile) {
      String dirName;
      BufferedReader fileReader = null;
      StringBuilder retPathString = new StringBuilder();

      // Read all the lines in the phl file
      try {
         String fileLine;
         fileReader = new BufferedReader(new FileReader(aPhlFile));

         while ((fileLine = fileReader.readLine()) != null) {
            dirName = fileLine.trim();

            // On Windows, forward slashes are converted so that phl files written with '/'
            // resolve.
            if(PlatformInfo.isWindows()) {
                dirName = dirName.replace('/', '\\');
            }

            File fileDirName = new File(MATLABROOT, dirName);

            // If it is a directory append it to the return stringbuffer
            if (fileDirName.isDirectory() && dirName.length() != 0) {
               retPathString.append(fileDirName.getAbsolutePath()).append('\n');
            }
         }
      }
      // Throw away IO exception, this may cause anomalies in the return value.
      catch (IOException ignored) {
      } finally {
         if (fileReader != null) {
            try {   
               fileReader.close();

            }
            catch (IOException ignored) {}
         }
      }

      return retPathString.toString();

   }

   /**
    * Lines are compared case-insensitively and the first occurrence wins, so the group order from
    * getPhlBasedPath is kept. For example, "A\na\nB\n" gives "A:B:" on a ':' platform. The result
    * always ends with a path separator.
    */
   private static StringBuffer removeDups(StringBuffer aPathString) {
      int upperBound;
      StringBuffer retString = new StringBuffer();
      String paths = aPathString.toString();
      int maxLines = 0;
      int newline = 0;

      // This pass only sizes the array. It counts one slot more than there are '\n' characters,
      // which covers a final line without a newline.
      while ((newline != -1)) {
         maxLines++;
         newline = paths.indexOf('\n', newline + 1);
      }

      String[] lines = new String[maxLines];
      int lineEnd = paths.indexOf('\n', 0);
      int lineStart = 0;
      int lineCount = 0;

      // Only text terminated by '\n' is copied. Every line from readPhlFile ends with '\n', so
      // nothing is lost for that input.
      while (lineEnd != -1) {
         lines[lineCount] = paths.substring(lineStart, lineEnd);
         lineCount++;
         lineStart = lineEnd + 1;
         lineEnd = paths.indexOf('\n', lineStart);
      }

      upperBound = lineCount - 1;

      // The quadratic scan blanks later duplicates with null.
      for (int i = 0; i <= upperBound; i++) {
         if (lines[i] != null) {
            for (int j = i + 1; j <= upperBound; j++) {
               if (lines[i].equalsIgnoreCase(lines[j])) {
                  lines[j] = null;
               }

            }
         }
      }

      // Constructing the String Buffer that will be returned.
      for (int i = 0; i <= upperBound; i++) {
         if (lines[i] != null) {
            retString.append(lines[i]).append(File.pathSeparator);
         }
      }

      return retString;
   }

   @Deprecated
   public static void saveAs(String filePath) {
      saveAs(new File(filePath));
   }

   /**
    * Save the search path to specified file in an rc file format
    *
    * @param aFilePath The target file.
    */
   public static void saveAs(File aFilePath) {
      Object[] args = null;
      if (aFilePath != null) {
         args = new Object[] {
             aFilePath.getAbsolutePath()
         };
      } else {
         args = ArrayUtils.EmptyObjects.OBJECT;
      }

      sMatlab.feval("path2rc",args,new PathCallback(SAVE_PATH_REPLY));
   }

   /**
    * Execute the path(file_name) command from IDE. The current folder is restored afterwards.
    *
    * @param aNewPath the file containing the new path information.
    * @param aCompletionObserver the call back to be the called when command completes.
    * @exception java.io.FileNotFoundException is thrown when file can not be found.
    */
   public static void loadPath(File aNewPath, CompletionObserver aCompletionObserver) throws FileNotFoundException {
      // The file name must contain a dot. The base name is everything before the first dot, so
      // "a.b.m" loads path(a). The current directory must already be known.
      if (!aNewPath.exists())
         throw new FileNotFoundException(aNewPath.getAbsolutePath() + " does not exist.");

      // Get the name of the file without the extension and the absolute path name
      String parentDir = aNewPath.getParent();
      String actualFileName = aNewPath.getName();
      int indexOfDot = actualFileName.indexOf('.');
      String fileName = actualFileName.substring(0, indexOfDot);
      String currPathString = getCurrentDirectory().getAbsolutePath();

      // The original directory is restored in both the success and the catch branch before the
      // error is rethrown. This is why the directory is captured before the call.
      String callString = "try, builtin('cd','" + StringUtils.quoteSingleQuotes(parentDir) + "'), " + "path(" +
                          fileName + "), builtin('cd','" + StringUtils.quoteSingleQuotes(currPathString) + "'); " +
                          "catch," + "builtin('cd','" + StringUtils.quoteSingleQuotes(currPathString) +
                          "'); rethrow(lasterror), end";

      sMatlab.evalConsoleOutput(callString,aCompletionObserver);
   }

   /**
    * A trampoline method to let the text editor advise file operation notifications.
    */
   public static void callFSChange(File aFullPath) {
      String srcPath = aFullPath.getAbsolutePath();

      String fschangeCommand = "fschange('" + StringUtils.quoteSingleQuotes(srcPath) + "');";
      sMatlab.evalNoOutput(fschangeCommand);
   }

   /**
    * Rehash the toolbox cache if aFile lies under the toolbox directory.
    */
    public static void callRehashToolboxIfToolboxFile(File aFile) {
        // The prefix check uses the platform's case sensitivity.
        if (IOCase.SYSTEM.checkStartsWith(aFile.getAbsolutePath(), sToolboxDir.getAbsolutePath()))
            sMatlab.evalNoOutput("rehash('toolbox');");
    }

    @Deprecated
    public static void clearFunctionFullPath(String aFullPath) {
      clearFunction(new File(aFullPath));
   }

   /**
    * A trampoline method to let the IDE clear a changed function or file.
    */
   public static void clearFunction(File aFile) {
      String fullPath = aFile.getAbsolutePath();
      String clearCommand = "clear('" + StringUtils.quoteSingleQuotes(fullPath) + "');";

      sMatlab.evalNoOutput(clearCommand);
   }

   @Deprecated
   public static void dbclearFunctionFullPath(String aFullPath) {
      dbclearFunction(new File(aFullPath));
   }

   /**
    * A trampoline method to let the IDE clear breakpoints associated with a changed file.
    */
   public static void dbclearFunction(File aFile) {
      String fullPath = aFile.getAbsolutePath();
      String dbclearMCode = "internal.matlab.desktop.editor.mdbclearfunction('" + StringUtils.quoteSingleQuotes(fullPath) + "');";

      sMatlab.evalNoOutput(dbclearMCode);
   }

   /**
    * Cuts at the first line break, '\n' or '\r'. Everything after the cut is dropped, so "a\nb"
    * and "a\r\n" give "a". With no line break the input is returned unchanged.
    */
   private static String stripTrailingNewLines(String aPath) {
      int brkIndex = aPath.indexOf('\n');
      int crIndex = aPath.indexOf('\r');
      if (crIndex > -1 && (brkIndex == -1 || crIndex < brkIndex)) brkIndex = crIndex;
      if (brkIndex > -1) {
         return aPath.substring(0,brkIndex);
      }
      else {
         return aPath;
      }
   }

   /**
    * Handles every reply kind this class registers or evaluates. The reply kind is fixed at
    * construction, so each eval or registration creates its own instance.
    */
   private static class PathCallback implements CompletionObserver {
      private int fReplyType;

      PathCallback(int aReplyType) {
         fReplyType = aReplyType;
      }

      public void completed(int aStatus,Object aResultsOrMessage) {
         // SAVE_PATH_REPLY results are ignored entirely.
         if (fReplyType != SAVE_PATH_REPLY) {
            if (fReplyType == NEW_CWD_REPLY) {
               // sCwdPath is only replaced on a successful reply with output. The trigger below
               // still runs on failure, so listeners are still notified, with the previous
               // directory.
               if (Matlab.getExecutionStatus(aStatus) == Matlab.EXECUTION_SUCCESS && aResultsOrMessage != null){                 
                  sCwdPath = new File(stripTrailingNewLines((String)aResultsOrMessage));
               }
               sCwdChangeWhenAtPrompt.trigger(sCwdPath);              
            }
            else if (fReplyType == NEW_PATH_REPLY) {
               if (Matlab.getExecutionStatus(aStatus) == Matlab.EXECUTION_SUCCESS && aResultsOrMessage != null) {
                  updatePathArray(stripTrailingNewLines((String)aResultsOrMessage));
               }

               fireActionListener(sListener,PATH_EVENT);
            }
            else {
               MWMessage msg = (MWMessage)aResultsOrMessage;
               Integer evtype = ((Integer)msg.get("eventid"));
               if (fReplyType == CWD_REGISTER) {
                  // For the REGISTER_INTEREST event id (the acknowledgement) the message is not read
                  // for a directory. The directory is asked for again and handled by a NEW_CWD_REPLY
                  // callback.
                  if (evtype.intValue() == Matlab.REGISTER_INTEREST) {
                     // Ask MATLAB for the current directory
                     sMatlab.eval("disp(cd)",new PathCallback(NEW_CWD_REPLY));
                  } else if (evtype.intValue() == Matlab.PATH_CWD_CHANGE) {
                     File newCwd = new File((String)msg.get("string"));
                     sCwdChangeWhenAtPrompt.trigger(newCwd);
                  }
               }
               else if (fReplyType == PATH_REGISTER) {
                  // For the REGISTER_INTEREST event id (the acknowledgement) the path is fetched again
                  // through a NEW_PATH_REPLY callback rather than taken from the message.
                  if (evtype.intValue() == Matlab.REGISTER_INTEREST) {
                     // Ask MATLAB for the current path
                     sMatlab.eval( "disp(matlabpath)",new PathCallback( NEW_PATH_REPLY ) );
                  }
                  else if( evtype.intValue() == Matlab.PATH_CHANGE ) {
                     // The message string is used as is, without stripTrailingNewLines, unlike the
                     // disp(matlabpath) reply.
                     updatePathArray((String)msg.get("string"));
                     fireActionListener(sListener, PATH_EVENT);
                  }
               }
            }
         }
      }
   }

   /** Utility functions to convert list of path entries to list of strings. */
   private static List<File> pathEntryListToCurrentlyResolvedFileList(List<PathEntry> aPathList) {
      List<File> l = new ArrayList<File>();
      for( PathEntry pe : aPathList ) {
         l.add(pe.getCurrentlyResolvedPath());
      }
      return Collections.unmodifiableList( l );
   }
   
   private static String[] pathEntryListToDisplayValueStrings( List<PathEntry> aPathList ) {
      String[] l = new String[aPathList.size()];
      for( int i = 0; i < aPathList.size(); i++ ) {
         l[i] = aPathList.get(i).getDisplayValue(); 
      }
      return l;
   }
   
   private static String[] pathEntryListToCurrentlyResolvedStrings( List<PathEntry> aPathList ) {
      String[] l = new String[aPathList.size()];
      for(int i = 0; i < aPathList.size(); i++) {
         l[i] = aPathList.get(i).getCurrentlyResolvedPath().getAbsolutePath(); 
      }
      return l;
   }

    /**
     * The backing class for an individual MATLAB path entry.
     * <P>
     * Represents an entry in the MATLAB path. A PathEntry object
     * keeps the display value of the path entry separate from
     * the currently resolved value, which for a relative entry depends
     * on the current MATLAB directory.
     */
    public static class PathEntry {
      private final File fFile;

      /**
       * Private, so entries are only created here from non-empty strings split out of a MATLAB
       * path.
       */
      private PathEntry( String aPath ) {
         assert( aPath != null );
         assert( aPath.length() > 0 );
         
         fFile = new File(aPath);         
      }

      public String getDisplayValue() {
          return fFile.getPath();
      }

     /**
      * Get the File into which this PathEntry is currently resolved,
      * taking into account the current MATLAB directory, if needed.
      *
      * @return the File into which this PathEntry is currently resolved, taking into account the current MATLAB directory, if needed.
      */
      public File getCurrentlyResolvedPath() {
          if (fFile.isAbsolute()) {
              return fFile;
          }
          else if (MatlabPath.getCurrentDirectory() != null) {
              return new File(MatlabPath.getCurrentDirectory(), getDisplayValue());
          }
          else {
              return fFile.getAbsoluteFile();
          }
      }

      @Override
      public boolean equals( Object o ) {
         if ( o != null && o instanceof PathEntry ) {
            return fFile.equals(((PathEntry)o).fFile);
         }
         return false;
      }

      @Override
      public int hashCode() {
         // The hash is derived only from fFile, which equals() also compares alone, so equal
         // entries always hash alike.
         return fFile.hashCode() + 2;
      }
    }
}
