/*
 * JUnit runner that hands JUnit a copy of each test class loaded through the one SuiteLoader.
 * SuiteLoader defines classes itself, child first: class files on disk outside test-classes pass
 * through MicroEmulator's ClassPreprocessor, while test classes and classes from jars are copied
 * unchanged. JDK classes, JUnit, Hamcrest and the runner itself are left to the parent, so the
 * annotations and runner types JUnit sees stay its own.
 */
package support;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;

/**
 * Runs a test class as MicroEmulator runs a suite: the suite's classes are instrumented as its
 * MIDlet class loader does (resources, threads), and the test, the suite and the emulator share
 * one class loader, so a test sees the same statics as the running MIDlet.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    /**
     * One loader per JVM, so statics are also shared across test classes; for example,
     * LauncherTest's statics seen from EngineTest are the same ones.
     */
    static final ClassLoader LOADER = new SuiteLoader();

    public MidletRunner(Class<?> test) throws Exception {
        super(reload(test));
    }

    static Class<?> reload(Class<?> test) throws InitializationError {
        try {
            // The field is set on the copy of MIDletResourceLoader that LOADER defines, which is
            // the copy the emulator classes loaded through LOADER use, not the parent's copy.
            Class.forName("org.microemu.app.util.MIDletResourceLoader", true, LOADER).getField("classLoader").set(null, LOADER);
            return Class.forName(test.getName(), true, LOADER);
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    static class SuiteLoader extends ClassLoader {
        SuiteLoader() {
            super(MidletRunner.class.getClassLoader());
        }

        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // A class may be defined only once per loader, and a second defineClass would throw
            // LinkageError. Returning the loaded class avoids that, and synchronized keeps two
            // threads from racing on it.
            Class<?> c = findLoadedClass(name);
            if (c != null) {
                return c;
            }
            URL url = getParent().getResource(name.replace('.', '/') + ".class");
            // Anything the parent cannot find as a .class resource goes to the parent, as do JDK
            // runtime classes (jrt), test-framework classes and the runner's own classes.
            if (url == null || url.getProtocol().equals("jrt") || name.startsWith("org.junit.") || name.startsWith("junit.") || name.startsWith("org.hamcrest.")
                    || name.equals(MidletRunner.class.getName()) || name.startsWith(SuiteLoader.class.getName())) {
                return super.loadClass(name, resolve);
            }
            try (InputStream in = url.openStream()) {
                byte[] code;
                // Only a class file on disk outside /test-classes/ is instrumented; classes inside
                // jars come as jar URLs and are copied as they are.
                if (url.getProtocol().equals("file") && !url.getPath().contains("/test-classes/")) {
                    code = ClassPreprocessor.instrument(in, new InstrumentationConfig());
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    code = out.toByteArray();
                }
                return defineClass(name, code, 0, code.length);
            } catch (java.io.IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
