/*
 * Tests the dynamic class path by compiling small classes at run time with the system Java
 * compiler, packing some into jars and loading them through ClassLoaderManager. The first test
 * uses the current mode with the engine started, and checks lookup, reload after recompilation and
 * the exception for an absent class. The second switches to the older mode, serves classes from a
 * local HTTP server and expects reload to be refused once a dynamic class has tried to load a
 * native library. The third builds a stand-alone loader. The @After method turns URL mode back on,
 * so the second test's switch does not leak.
 */
package com.mathworks.jmi;

import static org.junit.Assert.*;

import com.mathworks.enginestandin.Engine;
import com.mathworks.util.ClassLoaderBridge;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The dynamic class path, its older mode (with an http entry) and the stand-alone loader. */
public class ClassLoaderManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Compiles "package pkg; public class cls { ...body }" into the folder out. */
    static void compile(File out, String pkg, String cls, String body) throws Exception {
        // Sources go in a separate temporary directory so that only class files land in out; the
        // source path follows the package, e.g. "dyn" and "InJar" give dyn/InJar.java.
        File src = Files.createTempDirectory("src").toFile();
        File java = new File(src, pkg + "/" + cls + ".java");
        java.getParentFile().mkdirs();
        Files.writeString(java.toPath(), "package " + pkg + "; public class " + cls + " " + body);
        out.mkdirs();
        // The compiler returns 0 on success, so a compile error fails here instead of surfacing
        // later as a missing class.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", out.getPath(), java.getPath()));
    }

    /**
     * Class body whose toString returns text, so each compiled version can be told apart by its
     * output; text is spliced in unescaped and must not contain quotes.
     */
    static String says(String text) {
        return "{ public String toString() { return \"" + text + "\"; } }";
    }

    /**
     * Writes one class file as the single entry of a jar, under the same relative name, e.g.
     * dyn/InJar.class.
     */
    static File jar(File jar, File classes, String entry) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(Files.readAllBytes(new File(classes, entry).toPath()));
        }
        return jar;
    }

    @After
    public void urlMode() {
        ClassLoaderManager.getClassLoaderManager().debugSetDoUseURLClassLoader(true);
    }

    @Test
    public void engineFindsClassesOnTheDynamicPathAndReloadsThem() throws Exception {
        Engine.start();
        File classes = tmp.newFolder("classes");
        compile(classes, "dyn", "InJar", says("jar"));
        File jar = jar(tmp.newFile("a.jar"), classes, "dyn/InJar.class");
        File dir = tmp.newFolder("dir");
        compile(dir, "dyn", "InDir", says("one"));
        // The third entry names a folder that is never created; load is still expected to succeed
        // and getClassPath to return all three entries as given.
        String[] path = { jar.getPath(), dir.getPath(), new File(tmp.getRoot(), "absent").getPath() };

        ClassLoaderManager m = ClassLoaderManager.getClassLoaderManager();
        m.setClassPath(path);
        // A null result from load means success; otherwise it is an error message, as the second
        // test shows.
        assertNull(ClassLoaderManager.load());
        assertArrayEquals(path, m.getClassPath());
        Class<?> inJar = ClassLoaderBridge.findClass("dyn.InJar");
        Class<?> inDir = ClassLoaderBridge.findClass("dyn.InDir");
        assertEquals("jar", inJar.getDeclaredConstructor().newInstance().toString());
        assertEquals("one", inDir.getDeclaredConstructor().newInstance().toString());
        // A class from the dynamic path counts as reloadable, and a JDK class does not.
        assertTrue(ClassLoaderManager.isReloadable(inDir));
        assertFalse(ClassLoaderManager.isReloadable(String.class));

        // Recompiling into the same folder and loading again must give a new Class object whose
        // instance says two.
        compile(dir, "dyn", "InDir", says("two"));
        assertNull(ClassLoaderManager.load());
        Class<?> reloaded = ClassLoaderBridge.findClass("dyn.InDir");
        assertNotSame(inDir, reloaded);
        assertEquals("two", reloaded.getDeclaredConstructor().newInstance().toString());
        try {
            // The exception message is expected to be the bare class name.
            ClassLoaderBridge.findClass("dyn.Absent");
            fail();
        } catch (ClassNotFoundException e) {
            assertEquals("dyn.Absent", e.getMessage());
        }
    }

    @Test
    public void olderModeLoadsFilesAndHttpEntriesAndRefusesReloadAfterANativeLibrary() throws Exception {
        File dir = tmp.newFolder("old");
        compile(dir, "old", "Local", "{ public static void lib(String n) { System.loadLibrary(n); } }");
        File served = tmp.newFolder("served");
        compile(served, "web", "Remote", says("remote"));
        // Port 0 picks a free port. The handler serves files under served by request path and
        // answers 404 with no body for anything else.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            File f = new File(served, ex.getRequestURI().getPath());
            byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            // A length of -1 tells the server that no body follows.
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? b.length : -1);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/";
            ClassLoaderManager m = ClassLoaderManager.getClassLoaderManager();
            // Older mode for the rest of this test; urlMode restores URL mode afterwards.
            m.debugSetDoUseURLClassLoader(false);
            // a malformed URL is skipped
            File jar = jar(tmp.newFile("r.jar"), dir, "old/Local.class").getCanonicalFile();
            // The malformed first entry is dropped, and the expected order puts the file entries
            // before the http one: dir, jar, then url.
            m.setClassPath(new String[] { "http://[bad", url, dir.getPath(), jar.getPath() });
            assertNull(ClassLoaderManager.load());
            assertArrayEquals(new String[] { dir.getPath(), jar.getPath(), url }, m.getClassPath());
            // a jar without the resource is not left open
            assertNull(m.getCustomClassLoader().getResourceAsStream("absent.txt"));
            // The jar was made canonical because the links in /proc/self/fd hold resolved paths;
            // none may point at it after the failed lookup. This check needs a system with /proc.
            try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
                assertEquals(0, fds.filter(fd -> {
                    try {
                        return Files.readSymbolicLink(fd).equals(jar.toPath());
                    } catch (IOException e) {
                        return false;
                    }
                }).count());
            }

            Class<?> remote = ClassLoaderManager.findClass("web.Remote");
            // A class fetched over http comes from an InternetClassLoader, and one from a local
            // folder comes from a CustomClassLoader.
            assertTrue(remote.getClassLoader() instanceof InternetClassLoader);
            assertEquals("remote", remote.getDeclaredConstructor().newInstance().toString());
            Class<?> local = ClassLoaderManager.findClass("old.Local");
            assertTrue(local.getClassLoader() instanceof CustomClassLoader);

            // a class of the dynamic path loads a native library: the loader locks
            File libDir = tmp.newFolder("lib");
            // The file holds a single byte, and the test expects loadLibrary on it to fail with
            // UnsatisfiedLinkError.
            File lib = new File(libDir, System.mapLibraryName("fakejmi"));
            Files.write(lib.toPath(), new byte[] { 1 });
            m.addDirToNativeLibraryPath(libDir.getPath());
            try {
                local.getMethod("lib", String.class).invoke(null, "fakejmi");
                fail();
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause() instanceof UnsatisfiedLinkError);
            }
            // Although linking failed, load now returns an error that lists the library path after
            // an asterisk, and the old Class object stays in place.
            String err = ClassLoaderManager.load();
            assertTrue(err, err.startsWith("One or more java native libraries are loaded."));
            assertTrue(err, err.contains("*" + lib.getAbsolutePath() + "\n"));
            assertSame(local, ClassLoaderManager.findClass("old.Local"));
        } finally {
            // Stopped in finally so the server ends even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void standaloneLoaderSkipsMissingEntriesAndNamesTheXmlFactories() throws Exception {
        File dir = tmp.newFolder("sa");
        compile(dir, "sa", "Tool", says("tool"));
        // The missing first entry is expected to be dropped, leaving only the existing folder as
        // the loader's single URL.
        String cp = new File(tmp.getRoot(), "absent").getPath() + File.pathSeparator + dir.getPath();
        ClassLoader cl = ClassLoaderManager.getStandaloneClassLoader(cp, dir.getPath(), null);
        assertEquals(1, ((URLClassLoader) cl).getURLs().length);
        // The stand-alone loader delegates to the system class loader.
        assertSame(ClassLoader.getSystemClassLoader(), cl.getParent());
        assertEquals("tool", cl.loadClass("sa.Tool").getDeclaredConstructor().newInstance().toString());
        // The loader is expected to supply a services entry that names the XML transformer
        // factory.
        try (InputStream in = cl.getResourceAsStream("META-INF/services/javax.xml.transform.TransformerFactory")) {
            assertEquals("com.icl.saxon.TransformerFactoryImpl", new String(in.readAllBytes()));
        }
    }
}
