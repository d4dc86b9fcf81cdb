package com.mathworks.jmi;

import com.mathworks.util.FileUtils;
import com.mathworks.util.Log;
import com.mathworks.util.NativeJava;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/** Utilities for handling MATLAB specific files.
 */
public class MLFileUtils {
    // All possible MEX file extensions
    private static final String[] ALL_MEX_EXTENSIONS = Support.allMexExtensions();

    // All possible architectures for MEX extensions
    private static final String[] ARCHES = Support.allArches();

    // MEX file extension for this architecture
    private static final String MEXEXT = Support.mexExtension();

    /** Valid SIMULINK version */
    public static final int SIMULINK_VALID_VERSION = 0x06;

    private static final String  NEWLINE =  Character.toString ('\n');
    private static final Character  QUOTE =  new Character  ('"');
    private static final String  QUOTESTRING =  QUOTE.toString  ();
    private static final String  SLASH =  Character.toString ('\\');

    private static final String sSeparator =
        System.getProperty("file.separator");

    /** Resources.
     */
    private static ResourceBundle sRes = ResourceBundle.getBundle(
        "com.mathworks.jmi.resources.RES_JMI");

    /** File extension for a Matlab source file */
    private static final String DOT_M = ".m";
    private static final String P_FILE_EXTENSION = "p";

    private static final String kUnknownFileType = "????";

    /*  There are no public constructors implemented so use the static methods */

    private MLFileUtils() {}

    /**
     * Check whether a filename may be run by MATLAB.
     * @param name filename
     * @return true if <code>name</code> is capable of being run by MATLAB
     */
    public static boolean isMatlabRunnableFile(String name) {
        // A MEX file counts only when it has this architecture's extension. MEX files built for
        // other architectures are not runnable.
        return isMFile(name) || isPFile(name) || isNativeMexFile(name);
    }

    /**
     * Check whether a filename is a MEX file.
     * @param name filename
     * @return true if <code>name</code> is a MEX file
     */
    public static boolean isMexFile(String name) {
        boolean result = false;
        // The match is case-sensitive on every platform. A null name throws NullPointerException.
        for (String mexExtension : ALL_MEX_EXTENSIONS) {
            if (name.endsWith(mexExtension)) {
                result = true;
                break;
            }
        }
        return(result);
    }

    /**
     * Check whether a filename is a native MEX file for the current
     * architecture.
     * @param name filename
     * @return true if <code>name</code> is a native MEX file
     */
    public static boolean isNativeMexFile(String name) {
        // The name must match some MEX extension and also end with this architecture's extension.
        return isMexFile(name) && name.endsWith(MEXEXT);
    }

    public static String getMexArch(String name) {
        String result = "";
        // ALL_MEX_EXTENSIONS and ARCHES are read as parallel arrays, so they must stay in the same
        // order. The first matching extension wins, and no match gives "".
        for (int i=0; i<ALL_MEX_EXTENSIONS.length; i++) {
            if (name.endsWith(ALL_MEX_EXTENSIONS[i])) {
                result = ARCHES[i];
                break;
            }
        }
        return result;
    }

    /**
     * Check whether a file is a Matlab source file.
     * @param name filename
     * @return true if <code>name</code> is a Matlab source file
     */
    public static boolean isMFile(String name) {
        // The match ignores case only on Windows. Elsewhere "foo.M" is not an M-file.
        if (PlatformInfo.isWindows()) name = name.toLowerCase();
        return  (name.endsWith(DOT_M));
    }

    /** Checks to see if name represents a Matlab data file
     * @param name filename
     * @return true if <code>name</code> is a Matlab MAT file
     */
    public static boolean isMatFile(String name) {
        // Unlike isMFile, this check and the checks below ignore case on every platform.
        name = name.toLowerCase();
        return name.endsWith(".mat");
    }

    /**
     * Check whether a file is a PCode file.
     * @param name filename
     * @return true if <code>name</code> is a p (Pcode) file
     */
    public static boolean isPFile(String name) {
       // Only the text after the last dot is compared, ignoring case. A name with no dot has an
       // empty extension and gives false.
       return FilenameUtils.getExtension(name).toLowerCase().equals(P_FILE_EXTENSION);
    }

    /**
     * Check whether a file is a simulink file.
     * @param name filename
     * @return true if <code>name</code> is a model file
     */
    public static boolean isMdlFile(String name){
        name = name.toLowerCase();
        return name.endsWith(".mdl");
    }

    /**
     * Check whether a file is a MATLAB figure file.
     * @param name filename
     * @return true if <code>name</code> is a fig file
     */
    public static boolean isFigFile(String name){
        name = name.toLowerCase();
        return name.endsWith(".fig");
    }

    /**
     * Check whether a file is a Report Generator file.
     * @param name filename
     * @return true if <code>name</code> is a rpt file
     */
    public static boolean isReportGenFile(String name){
        name = name.toLowerCase();
        return (name.endsWith(".rpt"));
    }

    /**
     * Check whether a file is a Real-time Workshop file.
     * @param name filename
     * @return true if <code>name</code> is a RTW file
     */

    public static boolean isRtwFile(String name){
        name = name.toLowerCase();
        return(name.endsWith(".rtw"));
    }

    /**
     * Check whether a file is a Real-time Workshop make file file.
     * @param name filename
     * @return true if <code>name</code> is a TMF file
     */
    public static boolean isTmfFile(String name){
        name = name.toLowerCase();
        return(name.endsWith(".tmf"));
    }

    /**
     * Check whether a file is a Real-time Workshop target language compiler file.
     * @param name filename
     * @return true if <code>name</code> is a TLC file
     */
    public static boolean isTlcFile(String name){
        name = name.toLowerCase();
        return(name.endsWith(".tlc"));
    }

    /**
     * Check whether a file is a Real-time Workshop configuration file.
     * @param name filename
     * @return true if <code>name</code> is a CGT file
     */
    public static boolean isCgtFile(String name){
        name = name.toLowerCase();
        return(name.endsWith(".cgt"));
    }
    /**
     * Check whether a file is a Real-time Workshop file of any type.
     * @param name filename
     * @return true if <code>name</code> is a Real-time Workshop file RTW, TLC, CGT, or TMF
     */
    public static boolean isRealtimeMatlabFile (String name) {
        return (isRtwFile(name) || isTmfFile(name) || isTlcFile(name) || isCgtFile(name));
    }

    /**
     * Check whether a file is a Matlab Project file
     * @param name file/directory name
     * @return if <code>name</code> is a Matlab Project file
     */
    public static boolean isMatlabProjectFile(String name) {
        // As with isMFile, case is ignored only on Windows.
        if (PlatformInfo.isWindows()) name = name.toLowerCase();
        return name.endsWith(".mlprj");
    }

    /**
     * Map a path to its corresponding Matlab source *.m file,
     * if the path is a PCode *.p file. If the path does not
     * correspond to a PCode file, the path will be returned
     * unchanged.
     * @param filename filename 
     * @return filename changed from *.p to *.m
     * @throws IllegalArgumentException path is null
     */
    public static String mapPFileToMFile(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("filename cannot be null");
        }
        if (isPFile(filename)) {
            // Only the extension is swapped, so the directory part is kept, e.g. "dir/f.P" becomes
            // "dir/f.m".
            return FilenameUtils.removeExtension(filename) + ".m";
        } else {
            return filename;
        }
    }

    /**Get the creator signature for MATLAB.
     * @return "MATL" the signature for MATLAB on the Mac
     */
    private static String MacMatlabAppSignature(){
        return "MATL";
    }


    /**
     * For the specified file extension, return the OSX file-system file type.
     *
     * @param s File extension of interest
     * @return The String representation of the file type
     */
    private static String MacFileExtensionToFileType(String s){
        // The fig check stands alone, so any later branch that also matches overrides it. The
        // else-if order sets precedence, with M before MEX before P. Every code is exactly four
        // characters, hence "PDF " with its trailing space.
        String fileType = kUnknownFileType;

        if (isFigFile(s))
            fileType = "FIG0";

        if (isMFile(s))
            fileType = "MATF";
        else if (isReportGenFile(s))
            fileType = "RPT0";
        else if (isMatFile(s))
            fileType = "MATW";
        else if (isMdlFile(s))
            fileType = "MDLS";
        else if (isMexFile(s))
            fileType = "MEX0";
        else if (isPFile(s))
            fileType = "PCod";
        else if (isTlcFile(s))
            fileType = "TLC0";
        else if (FileUtils.isPdfFile(s))
            fileType = "PDF ";
        else if (FileUtils.isHtmlFile(s))
            fileType = "HTML";

        return fileType;
    }

    /**
     * Reset the file type on OSX.  On all other platforms do nothing.
     *
     * @param s File to reset file type
     */
    public static void resetFileType(File s) {
        MLFileUtils.resetFileType(s.toString());
    }

    /**
     * Reset the file type on the Mac.  Set the file type to Mathworks Script Files.
     *
     * @param s The string representation of the file
     */
    private static void MacResetFileType(String s) {
        if (PlatformInfo.isMacintosh()) {
            String fileType = MacFileExtensionToFileType(s);                // The type to set file to

            // Files with no known type are left untouched.
            if (fileType.equals(kUnknownFileType)) return;

            try
            {
                // The class is looked up by name, so it is needed only at run time. Any failure is
                // printed and never thrown to the caller.
                Class fileManager   = Class.forName("com.apple.eio.FileManager");
                Class[] paramTypes  = {String.class, int.class, int.class};
                Method method       = fileManager.getDeclaredMethod("setFileTypeAndCreator", paramTypes);

                Object[] args    = {s,
                    MacCharCodeToInt(fileType),
                    MacCharCodeToInt(MacMatlabAppSignature())};
                method.invoke(null, args);
            }
            catch (Exception e){
                System.out.println(e);
            }

        }
    }

    /**
     * Reset the file type on OSX.  This method does nothing on other platforms.
     *
     * @param s File name
     */
    public static void resetFileType(String s) {
        if (PlatformInfo.isMacintosh())
            MacResetFileType(s);
    }

    /**
     * Convert a four character String to the numerical representation on
     * the OSX file system.
     * @param fourCharString A four character string
     *
     * @return int Value of four character string
     */
    private static int MacCharCodeToInt(String fourCharString){
        byte[] charCodeStringBytes;
        int storedToLong = 0;

        try
        {
            // The first four bytes are packed big-endian, e.g. bytes 0x4D 0x41 0x54 0x4C give
            // 0x4D41544C. The string must have at least four characters, or the array access
            // throws.
            charCodeStringBytes = fourCharString.getBytes("MacRoman");

            storedToLong = (charCodeStringBytes[0] << 24) |
                (charCodeStringBytes[1] << 16) |
                (charCodeStringBytes[2] << 8) |
                charCodeStringBytes[3];
        }
        catch (UnsupportedEncodingException e){
            System.out.println(e);
        }

        return storedToLong;
    }

    /* ----------------------------------------------------------------
     * getMdlDesc
     *
     * returns the description string for this mdl file, using the
     * Description field set in simulink properties dialog
     *
     *  <param name = "mdlName" Name of .mdl file including the .mdl part
     *  <param name = "full" if false returnj a one line description
     *                        if true return a multi line description
     *
     *  <returns> String description
     *
     * ---------------------------------------------------------------- */
    public static String getMdlDesc(String mdlName, boolean full) {
        return getMdlDesc(mdlName, full, null);
    }

    /**
     * @param aFile file to get stream for
     * @return stream to be read from
     * @throws FileNotFoundException
     */
    public static InputStream getNonLockingInputStream(File aFile) throws FileNotFoundException {
        // On Windows the file is opened through a native handle so that reading does not lock it.
        // Failure to get the handle is reported as FileNotFoundException.
        if (PlatformInfo.isWindows()) {
            FileDescriptor fd = new FileDescriptor();
            if (NativeJava.getNonLockingInputHandle(NativeJava.getNormalizedWindowsPath(aFile), fd))
            {
                return new FileInputStream(fd);
            } else{
                throw new FileNotFoundException("Failed to get non-locking handle to \"" + aFile + "\"");
            }
        }
        else {
            return new FileInputStream(aFile);
        }
    }


    /**
     * @param mdlName mdlName path to mdl file
     * @param full if <code>true</code> complete description, otherwise simple description
     * @param enc the encoding of the mdl file
     * @return String of description
     */
    public static String getMdlDesc(String mdlName, boolean full, String enc)
    {
        // A missing file yields "". The stream is always closed.
        File aFile = new File(mdlName);
        InputStream stream = null;
        String objDesc = "";
        try {
            stream = getNonLockingInputStream(aFile);
            objDesc = getMdlDesc(stream, full, enc);
        } catch (FileNotFoundException e) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        return objDesc;
    }

    /**
     * @param mdlStream the mdl stream
     * @param full if <code>true</code> complete description, otherwise simple description
     * @param enc the encoding of the mdl file or null
     * @return String of description
     */
    public static String getMdlDesc(InputStream mdlStream, boolean full, String enc) {
        String line = "";
        String objDesc = "";

        boolean isOldMdlFile = false;
        boolean foundSystemBlock = false;
        boolean foundVersion = false;

        int lineCount = 0;

        InputStreamReader in = null;
        try {
            // An unknown encoding name falls back to the platform default charset.
            if (enc != null)
                try {
                    in = new InputStreamReader(mdlStream, enc);
                } catch (UnsupportedEncodingException ue) {
                    // ignore
                }
            if (in == null)
                in = new InputStreamReader(mdlStream);
            BufferedReader fileIn = new BufferedReader(in);
            if (fileIn != null) {
                // At most 1500 lines are scanned. The scan also stops at end of file, at the first
                // empty line, or once foundSystemBlock is set.
                do {
                    line = fileIn.readLine();

                    if ((line == null) || (line.length() == 0))
                        break;
                    lineCount++;

                    // The \A anchor means only a keyword at the start of the line, after optional
                    // whitespace, counts. Reaching a System or Simulink.ConfigSet block ends the
                    // scan without a description.
                    int[] posArray = findPattern("\\A\\s*\\bSystem\\b\\s*\\{", 0, line);
                    int[] objPatternPosArray = findPattern("\\A\\s*\\bSimulink.ConfigSet\\b\\s*\\{", 0, line);

                    if ((posArray[0] != -1) || (objPatternPosArray[0] != -1)) {
                        foundSystemBlock = true;
                    } else if (!foundVersion) { // if template model is not found, check for valid .mdl format (check version )
                        // Only the first Version line is examined. Its trailing \s* leaves
                        // posArray[1] pointing at the number itself.
                        posArray = findPattern("\\A\\s*\\bVersion\\b\\s*", 0, line);
                        if (posArray[0] != -1) { // found version
                            foundVersion = true;
                            // A version below SIMULINK_VALID_VERSION replaces any description with
                            // the localized old-format text and ends the scan.
                            if (determineIfOldMdlFile(line.substring(posArray[1], line.length()))) {
                                isOldMdlFile = true;
                                foundSystemBlock = true; // so that we will exit
                                objDesc = sRes.getString("olddescription");
                            }
                        }
                    }

                    if (!isOldMdlFile && !foundSystemBlock) {
                        // posArray[1] is the index just after the opening quote.
                        posArray = findPattern("\\A\\s*\\bDescription\\b\\s*\"", 0, line);
                        int pos = posArray[0];
                        if (pos != -1) {
                            foundSystemBlock = true;
                            if (full) {
                                objDesc = getFullMdlDesc(objDesc, posArray[1], line, fileIn);
                            } else {
                                objDesc = getH1MdlDesc(objDesc, posArray[1] - line.indexOf(line.trim()), line, fileIn);
                            }
                        }
                    }
                } while ((line != null) && !foundSystemBlock && (lineCount < 1500));
            }
        } catch (IOException ignored) {
        }

        // The trim applies to both full and one-line descriptions.
        objDesc = objDesc.trim(); //trim whitespace around all descriptions including h1 ones

        return objDesc;
    }

    private static boolean determineIfOldMdlFile(String line) {
        int versionNumber = getVersionNumber(line);
        boolean isOldMDLFile = false;
        // An unparsable version reads as 0, so it counts as old.
        if (versionNumber < SIMULINK_VALID_VERSION) {
            isOldMDLFile = true;
        }
        return isOldMDLFile;
    }

    private static int getVersionNumber(String versionString) {
        int versionNumber;

        try {
            // The parse uses the default locale and reads only the leading number. intValue
            // truncates, so "7.3" gives 7.
            NumberFormat nf = NumberFormat.getInstance();
            Number numObj = nf.parse(versionString);
            versionNumber = numObj.intValue();
        } catch (Exception e) {
            versionNumber = 0;
        }

        return (versionNumber);
    }


    /**
     * This method takes the current line from an mdl and looks for a
     * multi line Description to append to objDesc string.
     * @param objDesc The mdlDescription String thus far
     * @param pos The index from where to start reading
     * @param line The current line from the mdl
     * @param file The file buffer that is being read
     * @return mdlDescription
     */
    private static String getFullMdlDesc(String objDesc, int pos, String line, BufferedReader file){
        String bufferLine;

        // The first line is read from just after its opening quote.
        objDesc = appendMDLDescription(objDesc, pos, line);

        do{
            try{
                bufferLine = file.readLine();
                if (bufferLine != null)
                {
                    bufferLine = bufferLine.trim();
                    //check if next line is a multi-line comment and if we're still under 120000 characters
                    if (bufferLine.length() > 0 && bufferLine.charAt(0) == QUOTE && bufferLine.length() + objDesc.length() < 120000){
                        objDesc = appendMDLDescription(objDesc, 1, bufferLine);
                    }
                }
            }
            catch (IOException ex){
                // A read error ends the loop with whatever has been collected.
                bufferLine = null;
            }
        }while ((bufferLine != null) && (bufferLine.length() > 0) && (bufferLine.charAt(0) == QUOTE) && (objDesc.length() < 120000));

        return (objDesc);
    }

    /**
     * This method takes the current line from an mdl and looks for a
     * h1 Description to append to objDesc string.
     * @param objDesc The mdlDescription String thus far
     * @param pos The index from where to start reading, in the trimmed line
     * @param line The current line from the mdl
     * @param file The file buffer that is being read
     * @return mdlDescription
     */
    private static String getH1MdlDesc(String objDesc, int pos, String line, BufferedReader file){
        String bufferLine = line;
        boolean firstLine = true;
        int index;

        do{
            if (bufferLine != null)
                bufferLine = bufferLine.trim();

            // This looks for the two-character escape backslash-n, which ends the one-line
            // description.
            index = StringUtils.indexOf (bufferLine, "\\n", 1, false);
            if (index != -1){
                if (firstLine){
                    // The substring keeps the backslash, and appendMDLDescription then drops it as
                    // if it were the closing quote. For example, Description "Hi\nmore" gives
                    // "Hi".
                    objDesc = appendMDLDescription(objDesc, 0, bufferLine.substring(pos, index + 1));
                    firstLine = false;
                }
                else{
                    // Continuation lines start at index 1 to skip their opening quote.
                    objDesc = appendMDLDescription(objDesc, 0, bufferLine.substring(1, index + 1));
                }
            }
            else{
                if (firstLine){
                    objDesc = appendMDLDescription(objDesc, 0, bufferLine.substring(pos, bufferLine.length()));
                    firstLine = false;
                }
                else
                    objDesc = appendMDLDescription(objDesc, 0, bufferLine.substring(1, bufferLine.length()));
            }

            if (index == -1){//line does not contains '\n'
                try{
                    // A new line is read only when no escape was found.
                    bufferLine = file.readLine();
                }
                catch (IOException ex){
                    bufferLine = null;
                }
            }

        }while ((bufferLine != null) && (index == -1) && (bufferLine.length() > 0) && (bufferLine.charAt(0) == '"') && (objDesc.length() < 120));

        return (objDesc);
    }

    /* ----------------------------------------------------------------
    * appendMDLDescription
    *
    * appends line to the mdl description
    * clears and back slashes, quotes & new lines
    *
    * <param name = "objDesc" The existing description read thus far
    * <param name = "pos" The position from where to start reading the line
    * <param name = "line" The line from which to start reading
    * <returns> objDesc - The description read thus far */
    private static String appendMDLDescription(String objDesc, int pos, String line){
        // An empty line, or a start position outside the line, leaves the description unchanged.
        if ((pos < 0) || (line.length() < 1) || (pos >= line.length()))
            return objDesc;

        /* clean up the line */
        line = line.substring(pos);   //start after the quote
        // The escapes are undone in the order \n, \", \\. For example, say \"hi\"" followed by its
        // closing quote becomes say "hi".
        line = StringUtils.replaceAllStrings (line, '\\' + "n", NEWLINE);
        line = StringUtils.replaceAllStrings (line, '\\' + QUOTESTRING, QUOTESTRING);
        line = StringUtils.replaceAllStrings (line, SLASH + SLASH, SLASH);
        // The last character is assumed to be the closing quote.
        line = line.substring(0, line.length() - 1);      //end before the last quote

        return(objDesc.concat(line));
    }

    /**
     * This method takes a pattern, starting position, and source and returns the start
     * and end positions within the source where the pattern is found; both are -1 if
     * search criteria cannot be found.
     * @param pattern The Pattern to search for
     * @param pos The index to start from
     * @param source Where to search for the pattern
     * @return start and end index in source of pattern
     */
    public static int[] findPattern(String pattern, int pos, CharSequence source){
        int startPos = -1;
        int endPos = -1;

        try{
            // The pattern is compiled on every call.
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(source);

            // The result is {-1, -1} on no match, a bad start index, or an invalid pattern; the
            // last two are logged. The end index is exclusive.
            if (m.find(pos)){
                startPos = m.start();
                endPos = m.end();
            }
        }
        catch (IndexOutOfBoundsException ex){
            Log.printLn("Illegal starting index: " + pos);
            Log.logException(ex);
        }
        catch (Exception ex){
            Log.logException(ex);
        }
        return new int[] {startPos, endPos};
    }
    /**
     * returns the H1 line for this file
     * @param file file of which to grab the H1 line
     * @return String h1 line
     */
    public static String getH1Line(File file) {
        String line = "";
        // A missing file gives "".
        if (!file.exists())
            return line;

        String locale = Locale.getDefault().getLanguage();
        if (isFolderNotMacPackage(file)) {//use the Contents.m file of the folder

            // For a non-English default locale, a subfolder named for the language is used when it
            // exists.
            if (!(locale.equals("en")))
            {
                File newfile = new File(file.getAbsolutePath(), locale);
                if (newfile.exists())
                    file = newfile;
            }
            file =  new File(file.getAbsolutePath() + sSeparator + "Contents.m");

            if (!file.exists())
              return line;
        } else {

            // Contents.m itself is described by a localized resource string rather than its text.
            // Files other than M-files give "".
            if (file.getName().equals("Contents.m"))
                return sRes.getString("DirectoryDescription");
            else if (!isMFile(file.getName()))
                return line;

        }

        Reader reader = null;
        try {
            // FileReader decodes with the platform default charset. If the file cannot be opened
            // the result is null, not "".
            reader = new FileReader(file);
            line = getH1Line(reader);
        } catch (FileNotFoundException e) {
            line = null;
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException ignored) {
            }
        }
        return line;
    }

    public static String getH1Line(InputStream input){
       return getH1Line(new InputStreamReader(input));
    }

    public static String getH1Line(Reader reader){
        BufferedReader file = new BufferedReader(reader);
        String l = null;
        try {
            do {
                // Lines are trimmed first, so indented comments count. The first line starting
                // with % is taken.
                l = file.readLine();
                if (l != null)
                    l = l.trim();
            } while ((l != null) && ((l.length() == 0) || (l.charAt(0) != '%')));

            // The reader passed in is closed here.
            file.close();

            if ((l == null) || (l.length() == 0) || (l.charAt(0) != '%'))
                return "";
        }catch (IOException ignored) {}

        if (l == null) return null;
        if (l.length() == 0) return l;

        // One leading % or %% is removed. For example, "  %% Foo bar" gives "Foo bar".
        if (!l.startsWith("%%"))
          l = l.substring(1, l.length());
        else
          l = l.substring(2, l.length());
        return l.trim(); //we might have stripped off a space after the % so trim it off
    }

    /**
     * Look through the file for an m-file description on contiguous lines, and if we find no comment lines, return ""
     * @param file
     * @return the file description
     */
    public static String getMDesc(File file) {
        // Unlike getH1Line, only a % in the first column marks a comment line.
        BufferedReader fileIn = null;
        String line = null;
        String fName = file.getAbsolutePath();

        if (fName == null) return null;

        try {
            FileReader fR = new FileReader(fName);
            fileIn = new BufferedReader(fR);
        } catch (FileNotFoundException ignored) {
        }

        if (fileIn != null) {
            try {
                do {
                    line = fileIn.readLine();
                } while ((line != null) && ((line.length() == 0) || (line.charAt(0) != '%')));

                StringBuffer objDesc = new StringBuffer();
                // Contiguous comment lines are collected, each trimmed and ending in "\n". For
                // example, "%A", "%% B", "x=1" gives "A\nB\n". With no comment line at all the
                // result is "".
                while (line != null && line.length() != 0 && line.charAt(0) == '%') {
                    if (line.startsWith("%%")) {
                        line = line.substring(2);
                        objDesc.append(line.trim());
                    }
                    else {
                        line = line.substring(1);
                        objDesc.append(line.trim());
                    }
                    objDesc.append("\n");
                    line = fileIn.readLine();
                }

                fileIn.close();

                return (objDesc.toString());
            }
            catch (IOException ignored) {
                try {
                    fileIn.close();
                } catch (IOException alsoIgnored) {
                }
            }
        }

        // Reached only when the file could not be opened or a read failed.
        if (line == null){
            return (null);
        }
        else{
            if (line.length() == 0)//no H1 line
                return (line);
            else
                return (line.substring(1, line.length()).trim()); //trim the description to remove the comment mark
        }
    }

    /**
     * Return TRUE if file represents a folder and false if it does not
     * @param file
     * @return true if folder is not a ml pacakge
     */
    public static boolean isFolderNotMacPackage(File file) {
        boolean folder = false;
        // A null file, or a native Mac package, is not treated as a folder.
        if (file != null) {
            if (FileUtils.isANativeMacPackage(file))
                folder = false;
            else
                folder = file.isDirectory();
        }
        return folder;
    }
}
