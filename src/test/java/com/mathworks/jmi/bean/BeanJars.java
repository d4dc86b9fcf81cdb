package com.mathworks.jmi.bean;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.tools.ToolProvider;

/** Test helper: compiles bean sources at run time and packs them into a jar whose manifest names the beans. */
final class BeanJars {

    /** A bean that exists only in the jar: level (read-write), label (read-only), property-change events. */
    static final String GAUGE = "package tb; import java.beans.*;\n"
        + "public class Gauge {\n"
        + "  private int level; private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);\n"
        + "  public int getLevel() { return level; }\n"
        + "  public void setLevel(int v) { int old = level; level = v; pcs.firePropertyChange(\"level\", old, v); }\n"
        + "  public String getLabel() { return \"gauge\"; }\n"
        + "  public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }\n"
        + "  public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }\n"
        + "}\n";

    /** A bean whose listener type and event class exist only in the jar; its waiting tick events merge. */
    static final String TICKER = "package tb; import java.util.*;\n"
        + "public class Ticker {\n"
        + "  public interface TickListener extends EventListener { void ticked(TickEvent e); void stopped(TickEvent e); }\n"
        + "  public static class TickEvent extends EventObject implements com.mathworks.jmi.bean.Coalesceable {\n"
        + "    public final int count; public TickEvent(Object s, int n) { super(s); count = n; }\n"
        + "    public Object coalesce(Object o) { return o instanceof TickEvent ? new TickEvent(source, count + ((TickEvent) o).count) : null; }\n"
        + "  }\n"
        + "  private final List<TickListener> listeners = new ArrayList<TickListener>();\n"
        + "  public void addTickListener(TickListener l) { listeners.add(l); }\n"
        + "  public void removeTickListener(TickListener l) { listeners.remove(l); }\n"
        + "  public void tick(int n) { for (TickListener l : new ArrayList<TickListener>(listeners)) l.ticked(new TickEvent(this, n)); }\n"
        + "}\n";

    /**
     * Shared by all tests, because the bean path it is added to is static.
     */
    private static File sGaugeDir;

    private BeanJars() {
    }

    /** The folder holding gauge.jar and ticker.jar, made and put on the bean path once for all tests (the path is static). */
    static synchronized String gaugeDir() throws Exception {
        // Creates the folder only on the first call; later calls return the same path.
        if (sGaugeDir == null) {
            sGaugeDir = Files.createTempDirectory("beans").toFile();
            make(sGaugeDir, "gauge.jar", GAUGE);
            make(sGaugeDir, "ticker.jar", TICKER);
            BeanManager.addDirToBeanPath(sGaugeDir.getPath());
        }
        return sGaugeDir.getPath();
    }

    /** Compiles each "package p; public class C ..." source and writes dir/jarName with every class marked as a bean. */
    static File make(File dir, String jarName, String... sources) throws Exception {
        File src = Files.createTempDirectory("beansrc").toFile();
        List<String> args = new ArrayList<String>();
        args.add("-d");
        args.add(src.getPath());
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (String s : sources) {
            // Offset 8 skips "package ", so a source must start with exactly "package p;";
            // "package tb; ..." gives "tb".
            String pkg = s.substring(8, s.indexOf(';'));
            // Offset 13 skips "public class ", and the name ends at the next space: "public class
            // Gauge {" gives "Gauge". Nested "public static class" lines do not match.
            int c = s.indexOf("public class ") + 13;
            // Written with '/', so the same string serves as the file path and the manifest entry
            // name "tb/Gauge.class".
            String cls = pkg + "/" + s.substring(c, s.indexOf(' ', c));
            File f = new File(src, cls + ".java");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), s.getBytes("UTF-8"));
            args.add(f.getPath());
            Attributes a = new Attributes();
            a.putValue("Java-Bean", "True");
            // Only the top-level class is marked as a bean; nested classes such as Ticker's
            // listener and event go into the jar unmarked.
            mf.getEntries().put(cls + ".class", a);
        }
        // Needs a JDK, since there is no system compiler on a bare runtime. Null streams send
        // diagnostics to the standard streams.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("bean sources do not compile");
        }
        File jar = new File(dir, jarName);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            for (String s : sources) {
                String pkg = s.substring(8, s.indexOf(';'));
                // Copies every class file in the package folder, so nested classes compiled from
                // the source are packed too.
                for (File f : new File(src, pkg).listFiles()) {
                    if (f.getName().endsWith(".class")) {
                        out.putNextEntry(new JarEntry(pkg + "/" + f.getName()));
                        out.write(Files.readAllBytes(f.toPath()));
                        out.closeEntry();
                    }
                }
            }
        }
        return jar;
    }
}
