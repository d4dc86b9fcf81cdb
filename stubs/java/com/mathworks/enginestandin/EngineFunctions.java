/*
 * Part of the engine stand-in (stands in for the native engine's language): the answers to the
 * functions that the library calls by name (feval, mtFeval, mtGet, ...) and to evaluated text,
 * from the stand-in's own state: its current folder and the files in it, and its graphics
 * objects (handle 0 is the root), each a set of named properties. It does not interpret the
 * language: evaluated text gives itself as output, error(...) or an unknown function gives an
 * error. Other parts add their functions as cases of the switches in call and eval.
 * Runs on the engine thread.
 */
package com.mathworks.enginestandin;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.PropertyInfo;
import com.mathworks.jmi.bean.UDDBeanClass;
import com.mathworks.jmi.bean.UDDObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class EngineFunctions {

    /** Number of tab completions the engine hands out per request. */
    public static final int TAB_COMPLETION_CHUNK = 64;
    /** The functions answered here (which, exist and tab completion know them): add yours. */
    private static final List<String> FUNCTIONS = Arrays.asList("addprop", "ancestor", "cd", "double", "error", "eval",
        "exist", "get", "isa", "ishghandle", "isobject", "path2rc", "pwd", "set", "which");
    /** The text and all the names of the last FIND_ALL_TAB_COMPLETIONS, and the name last formed. */
    private static String sCompletionText = "";
    private static List<String> sCompletions = new ArrayList<String>();
    private static int sCompletionIndex = -1;

    private static File sCurrentFolder = new File(System.getProperty("user.dir")).getAbsoluteFile();
    /** The search path: toolbox/local under the root (enginestandin.root) unless enginestandin.path is set. */
    private static String sSearchPath = System.getProperty("enginestandin.path",
        new File(System.getProperty("enginestandin.root", System.getProperty("user.dir")), "toolbox/local").getAbsolutePath());
    private static final Map<Double, Map<String, Object>> sHandles = new LinkedHashMap<Double, Map<String, Object>>();

    static {
        Map<String, Object> root = newObject();
        root.put("Type", "root");
        root.put("FixedWidthFontName", "Monospaced");
        sHandles.put(0.0, root);
    }

    private EngineFunctions() {
    }

    private static Map<String, Object> newObject() {
        return new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    }

    /** The engine's current folder. */
    public static synchronized File currentFolder() {
        return sCurrentFolder;
    }

    /** The engine's search path, entries joined by the path separator. */
    public static synchronized String searchPath() {
        return sSearchPath;
    }

    /** Makes path the engine's search path (as a path command would) and tells the path interests. */
    public static void setSearchPath(String path) {
        synchronized (EngineFunctions.class) {
            sSearchPath = path;
        }
        Engine.fireInterestEvent(Matlab.PATH_FAMILY, Matlab.PATH_CHANGE, path);
    }

    /** path2rc(file) saves the search path to file (default toolbox/local/pathdef.m under the
     *  root) as a function that returns it; the answer is 0, or 1 if the file can't be written. */
    private static Object path2rc(Object[] args) throws EngineException {
        File f = args.length > 0 ? new File(string(args, 0)) : new File(Matlab.matlabRoot(), "toolbox/local/pathdef.m");
        StringBuilder s = new StringBuilder("function p = pathdef\np = [...\n");
        for (String e : searchPath().split(File.pathSeparator))
            s.append("     '").append(e.replace("'", "''")).append(File.pathSeparator).append("', ...\n");
        try {
            java.nio.file.Files.write(f.toPath(), s.append("];\n").toString().getBytes());
            return 0.0;
        } catch (java.io.IOException e) {
            return 1.0;
        }
    }

    /** Calls the function name with the arguments; nargout is the number of outputs asked for. */
    public static Object call(String name, Object[] args, int nargout) throws EngineException {
        switch (name) {
        case "eval":
            String text = string(args, 0);
            if (text.startsWith("java(handle("))
                return javaHandle(text);
            if (text.startsWith("system_dependent(45,") && text.endsWith(")"))
                return EngineArrays.evaluate(text.substring(20, text.length() - 1));
            String out = eval(text);
            return nargout > 0 ? out : null;
        case "error":
            // Arguments after the first are ignored, so the message is never formatted with them
            // as MATLAB's error(msg, A1, ...) would do.
            throw new EngineException(args.length > 0 ? String.valueOf(args[0]) : "Error.");
        case "pwd":
            return currentFolder().getPath();
        case "cd":
            return cd(args, nargout);
        case "get":
            return get(args);
        case "set":
            set(args);
            return null;
        case "path2rc":
            return path2rc(args);
        case "which":
            return which(string(args, 0));
        case "exist":
            return new double[] { exist(string(args, 0), args.length > 1 ? string(args, 1) : null) };
        case "isa":
            return new boolean[] { isa(args[0], string(args, 1)) };
        case "addprop":
            return EngineObjects.addprop(args);
        case "isobject":
            return new boolean[] { args[0] instanceof UDDObject };
        case "ishghandle":
            return new boolean[] { args[0] instanceof Number && sHandles.containsKey(((Number) args[0]).doubleValue())
                || graphicsObject(args[0]) != null };
        case "double":
            return args[0] instanceof UDDObject ? new double[] { EngineObjects.handle((UDDObject) args[0]) } : args[0];
        case "ancestor":
            return ancestor(args);
        default:
            throw new EngineException("Undefined function '" + name + "'.");
        }
    }

    /** Evaluates text; the output of text that is no error(...) is the text itself. */
    public static String eval(String expression) throws EngineException {
        switch (expression) {
        case "pwd":
        case "disp(cd)":
            return currentFolder().getPath();
        case "disp(matlabpath)":
            return searchPath();
        default:
            if (expression.trim().startsWith("error(")) {
                String m = expression.trim();
                m = m.substring(6, m.lastIndexOf(')') < 6 ? m.length() : m.lastIndexOf(')')).trim();
                if (m.length() > 1 && m.startsWith("'") && m.endsWith("'"))
                    m = m.substring(1, m.length() - 1).replace("''", "'");
                throw new EngineException(m);
            }
            return expression;
        }
    }

    /** The text the engine's console shows for a value. */
    public static String display(Object value) {
        if (value instanceof Object[])
            return Arrays.deepToString((Object[]) value);
        if (value instanceof double[])
            return Arrays.toString((double[]) value);
        return String.valueOf(value);
    }

    private static String string(Object[] args, int i) throws EngineException {
        if (args.length <= i || !(args[i] instanceof String))
            throw new EngineException("Argument " + (i + 1) + " must be a string.");
        return (String) args[i];
    }

    /** cd(folder) makes folder (absolute or relative to the current one) current and tells the
     *  path interests; cd() and the output of cd(folder) are the (old) current folder. */
    private static Object cd(Object[] args, int nargout) throws EngineException {
        File old = currentFolder();
        if (args.length == 0)
            return old.getPath();
        String to = string(args, 0);
        File f = new File(to).isAbsolute() ? new File(to) : new File(old, to);
        if (!f.isDirectory())
            throw new EngineException("Cannot CD to " + to + " (Name is nonexistent or not a directory).");
        try {
            f = f.getCanonicalFile();
        } catch (java.io.IOException e) {
            throw new EngineException(e.getMessage());
        }
        synchronized (EngineFunctions.class) {
            sCurrentFolder = f;
        }
        Engine.fireInterestEvent(Matlab.PATH_FAMILY, Matlab.PATH_CWD_CHANGE, f.getPath());
        return nargout > 0 ? old.getPath() : null;
    }

    private static Map<String, Object> object(Object handle) throws EngineException {
        Map<String, Object> o = handle instanceof Number ? sHandles.get(((Number) handle).doubleValue()) : null;
        if (o == null)
            throw new EngineException("Invalid handle.");
        return o;
    }

    private static Object property(Map<String, Object> o, String name) throws EngineException {
        if (!o.containsKey(name))
            throw new EngineException("There is no " + name + " property on the " + o.get("Type") + " class.");
        return o.get(name);
    }

    /** get(h) all properties; get(h, name) one value; get(h, {names}) their values. */
    private static Object get(Object[] args) throws EngineException {
        if (args.length == 0)
            throw new EngineException("Not enough input arguments.");
        if (args.length == 2 && args[0] instanceof UDDObject)
            return property((UDDObject) args[0], string(args, 1));
        Map<String, Object> o = object(args[0]);
        if (args.length == 1)
            return new LinkedHashMap<String, Object>(o);
        if (args[1] instanceof String)
            return property(o, (String) args[1]);
        String[] names = (String[]) args[1];
        if (names.length == 1)
            return property(o, names[0]);
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++)
            values[i] = property(o, names[i]);
        return values;
    }

    /** set(h, {names}, {values}) or set(h, name, value, name, value, ...). */
    private static void set(Object[] args) throws EngineException {
        if (args.length == 0)
            throw new EngineException("Not enough input arguments.");
        Map<String, Object> o = object(args[0]);
        if (args.length == 3 && args[1] instanceof String[] && args[2] instanceof Object[]) {
            String[] names = (String[]) args[1];
            Object[] values = (Object[]) args[2];
            if (names.length != values.length)
                throw new EngineException("Property names and values must have the same length.");
            for (int i = 0; i < names.length; i++)
                o.put(names[i], values[i]);
            return;
        }
        if (args.length % 2 != 1)
            throw new EngineException("Invalid parameter/value pair arguments.");
        for (int i = 1; i < args.length; i += 2)
            o.put(string(args, i), args[i + 1]);
    }

    /** The properties of a handle as PropertyInfo, typed from their values. */
    public static PropertyInfo[] propertyInfo(double handle) throws EngineException {
        Map<String, Object> o = object(handle);
        List<PropertyInfo> out = new ArrayList<PropertyInfo>();
        for (Map.Entry<String, Object> e : o.entrySet()) {
            Object v = e.getValue();
            int type = v instanceof String ? PropertyInfo.TYPE_STRING
                : v instanceof Number ? PropertyInfo.TYPE_REAL
                : v instanceof double[] ? PropertyInfo.TYPE_MATRIX
                : v instanceof String[] ? PropertyInfo.TYPE_NSTRINGS
                : PropertyInfo.TYPE_OTHER;
            out.add(new PropertyInfo(e.getKey(), type, 0, null));
        }
        return out.toArray(new PropertyInfo[0]);
    }

    /** The names that complete the last word of text (functions known here, then the code files
     *  of the current folder), sorted, from offset on, at most one chunk. */
    public static String[] findAllTabCompletions(String text, int offset) {
        int start = text.length();
        while (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1)) || text.charAt(start - 1) == '_'))
            start--;
        String word = text.substring(start);
        List<String> names = new ArrayList<String>(FUNCTIONS);
        String[] files = currentFolder().list();
        if (files != null)
            for (String f : files)
                if (f.endsWith(".m"))
                    names.add(f.substring(0, f.length() - 2));
        List<String> found = new ArrayList<String>();
        for (String n : names)
            if (n.startsWith(word) && !found.contains(n))
                found.add(n);
        Collections.sort(found);
        synchronized (EngineFunctions.class) {
            sCompletionText = text.substring(0, start);
            sCompletions = found;
            sCompletionIndex = -1;
        }
        if (offset >= found.size())
            return new String[0];
        return found.subList(offset, Math.min(found.size(), offset + TAB_COMPLETION_CHUNK)).toArray(new String[0]);
    }

    /** FORM_TAB_COMPLETIONS: the text of the last FIND_ALL_TAB_COMPLETIONS with its last word
     *  completed to the next name found (direction > 0), the previous one (< 0), or (0) as far as
     *  all the names found agree. */
    public static synchronized String formTabCompletion(int direction) {
        if (sCompletions.isEmpty())
            return sCompletionText;
        String word = sCompletions.get(0);
        if (direction == 0) {
            for (String n : sCompletions)
                while (!n.startsWith(word))
                    word = word.substring(0, word.length() - 1);
        } else {
            int n = sCompletions.size();
            sCompletionIndex = ((sCompletionIndex < 0 && direction < 0 ? 0 : sCompletionIndex) + direction % n + n) % n;
            word = sCompletions.get(sCompletionIndex);
        }
        return sCompletionText + word;
    }

    /** A graphics object: an engine object whose class derives from hg.GObject, given as the
     *  object or as its handle (double); else null. */
    private static UDDObject graphicsObject(Object x) {
        UDDObject o = x instanceof UDDObject ? (UDDObject) x
            : x instanceof Number ? EngineObjects.object(((Number) x).longValue()) : null;
        return o != null && EngineObjects.isa(o, "hg.GObject") ? o : null;
    }

    /** java(handle(h)) and java(handle(gco)): the graphics object of the handle, or of the root's
     *  CurrentObject (null when it has none). */
    private static UDDObject javaHandle(String text) throws EngineException {
        String h = text.substring("java(handle(".length(), Math.max(text.length() - 2, "java(handle(".length())).trim();
        Object handle = h;
        if (h.equals("gco")) {
            handle = sHandles.get(0.0).get("CurrentObject");
            if (handle == null || handle instanceof double[] && ((double[]) handle).length == 0)
                return null;
        } else {
            try {
                handle = Double.parseDouble(h);
            } catch (NumberFormatException e) {
                throw new EngineException("Undefined function or variable '" + h + "'.");
            }
        }
        UDDObject o = graphicsObject(handle instanceof UDDObject ? handle : ((Number) handle).doubleValue());
        if (o == null)
            throw new EngineException("Invalid handle.");
        return o;
    }

    /** get(obj, name) of an engine object: its property of that name, in any case. */
    private static Object property(UDDObject o, String name) throws EngineException {
        for (Object p : UDDBeanClass.getPropertyMap(o.getClass()).keySet())
            if (name.equalsIgnoreCase((String) p))
                return o.getPropertyValue((String) p);
        throw new EngineException("There is no " + name + " property on the " + o.getClassName() + " class.");
    }

    /** ancestor(obj, type): the handle of obj or of its nearest parent whose Type is type; [] if none. */
    private static double[] ancestor(Object[] args) throws EngineException {
        String type = string(args, 1);
        for (UDDObject o = graphicsObject(args[0]); o != null; o = graphicsObject(o.up()))
            if (type.equalsIgnoreCase(String.valueOf(property(o, "Type"))))
                return new double[] { EngineObjects.handle(o) };
        return new double[0];
    }

    /** isa(x, className): an engine object's class or one it derives from; a value's own class. */
    private static boolean isa(Object x, String className) {
        if (x instanceof UDDObject)
            return EngineObjects.isa((UDDObject) x, className);
        String c = x instanceof String ? "char" : x instanceof Boolean || x instanceof boolean[] ? "logical"
            : x instanceof Double || x instanceof double[] ? "double" : null;
        return className.equals(c) || (className.equals("numeric") || className.equals("float")) && "double".equals(c);
    }

    /** The file or folder of a name: absolute, or in the current folder (as given, or with .m). */
    private static File file(String name) {
        // Only the current folder is searched. MATLAB's which and exist also look along the search
        // path.
        File given = new File(name).isAbsolute() ? new File(name) : new File(currentFolder(), name);
        File m = new File(currentFolder(), name + ".m");
        return given.exists() ? given : m.isFile() ? m : null;
    }

    /** which(name): the file's path, "built-in (name)" for a function answered here, else "". */
    private static String which(String name) {
        File f = file(name);
        return f != null && f.isFile() ? f.getPath() : FUNCTIONS.contains(name) ? "built-in (" + name + ")" : "";
    }

    /** exist(name[, kind]): 2 a file, 5 a function answered here, 7 a folder, else 0 (the stand-in
     *  keeps no variables; kind var and class find nothing). */
    private static double exist(String name, String kind) {
        File f = file(name);
        if ((kind == null || kind.equals("file")) && f != null && f.isFile())
            return 2;
        if ((kind == null || kind.equals("builtin")) && FUNCTIONS.contains(name))
            return 5;
        if ((kind == null || kind.equals("file") || kind.equals("dir")) && f != null && f.isDirectory())
            return 7;
        return 0;
    }
}
