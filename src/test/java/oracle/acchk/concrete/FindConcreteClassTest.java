/*
 * Checks that FindConcreteClass.main finds uses of the oracle.sql types in compiled classes and
 * prints a per-class verdict with totals. Orders uses STRUCT and ARRAY in every place the report
 * names, and Clean uses none. Each test reads the compiled nested classes from the test classpath
 * and packs them into a temporary jar. It then runs main with a driver version and one or more
 * paths, captures stdout and checks the text.
 */
package oracle.acchk.concrete;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Runs FindConcreteClass.main on the compiled fixtures below and reads its report. */
public class FindConcreteClassTest {

    /**
     * Extending STRUCT gives the [SuperClass] line, and the ARRAY field gives the [Field] line.
     */
    static class Orders extends STRUCT {
        ARRAY items = new ARRAY(); // line 27: the [Field] line number asserted below

        /**
         * A single method yields three report lines: the STRUCT return type in its descriptor
         * gives [Method], the cast gives [CAST] and the local found gives [Local var].
         */
        STRUCT first(Object o) {
            STRUCT found = (STRUCT) o;
            return found;
        }

        /**
         * Calling the interface method take with an ARRAY makes the call descriptor
         * (Loracle/sql/ARRAY;)V, which the [MethodCall] assertion expects.
         */
        void send(Sink sink) {
            sink.take(items);
        }
    }

    /**
     * Only an int field, so the report must mark it [PASS] with "No concrete classes found".
     */
    static class Clean {
        int count = 1;
    }

    interface Sink {
        void take(ARRAY a);
    }

    /**
     * Nested classes compile to Outer$Inner.class; these paths serve both as class-loader resource
     * names and as the jar entry names.
     */
    private static final String ORDERS = "oracle/acchk/concrete/FindConcreteClassTest$Orders.class";
    private static final String CLEAN = "oracle/acchk/concrete/FindConcreteClassTest$Clean.class";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The Counter totals are static and main adds to them, so without this reset the totals of one
     * test would carry into the next.
     */
    @Before
    public void resetCounter() {
        Counter.passed = 0;
        Counter.warn = 0;
        Counter.failed = 0;
    }

    /**
     * Swaps System.out for an autoflushing buffer; the finally puts the real stream back even if
     * main throws.
     */
    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            FindConcreteClass.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private static byte[] bytes(String name) throws Exception {
        try (InputStream in = FindConcreteClassTest.class.getClassLoader().getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * The file name is the caller's choice because it matters to the scan: a jar named ojdbc8.jar
     * is expected to be skipped.
     */
    private File jar(String name) throws Exception {
        File jar = new File(tmp.getRoot(), name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String entry : new String[] {ORDERS, CLEAN}) {
                out.putNextEntry(new JarEntry(entry));
                out.write(bytes(entry));
            }
        }
        return jar;
    }

    @Test
    public void reportsConcreteClassesInAJar() throws Exception {
        String report = run("12", jar("app.jar").getPath());
        assertTrue(report.contains("[FAILED] oracle/acchk/concrete/FindConcreteClassTest$Orders"));
        assertTrue(report.contains("[SuperClass]oracle/sql/STRUCT"));
        assertTrue(report.contains("[Field] name=items, desc=Loracle/sql/ARRAY;, lineno=27"));
        assertTrue(report.contains("[Method] name=first, desc=(Ljava/lang/Object;)Loracle/sql/STRUCT;"));
        assertTrue(report.contains("[CAST] desc= oracle/sql/STRUCT  method name=first"));
        assertTrue(report.contains("[MethodCall] desc= (Loracle/sql/ARRAY;)V  method name=take"));
        assertTrue(report.contains("[Local var] name=found  desc =Loracle/sql/STRUCT;  method name=first"));
        assertTrue(report.contains("[PASS] oracle/acchk/concrete/FindConcreteClassTest$Clean\n    No concrete classes found"));
        // Two classes in the jar: Orders counts as failed and Clean as passed.
        assertTrue(report.contains("Total : 2  Passed : 1  Warning : 0  Failed : 1"));
    }

    @Test
    public void driverVersionRules() throws Exception {
        // Under driver version 19.3 the STRUCT uses are still reported, but every line naming
        // ARRAY must be gone.
        String report = run("19.3", jar("app.jar").getPath());
        assertTrue(report.contains("[SuperClass]oracle/sql/STRUCT"));
        assertTrue(report.contains("[Local var] name=found"));
        assertFalse(report.contains("oracle/sql/ARRAY"));

        // A version of 13 is rejected as wrong format before any search starts.
        report = run("13", jar("app.jar").getPath());
        assertTrue(report.contains("incorrect format"));
        assertFalse(report.contains("Searching for"));
    }

    @Test
    public void consumesFoldersCorruptClassesAndSkipsOjdbc() throws Exception {
        File folder = tmp.newFolder("classes");
        Files.write(new File(folder, "Clean.class").toPath(), bytes(CLEAN));
        // Three bytes are not a valid class file, so this entry is expected to produce the
        // unreadable warning.
        Files.write(new File(folder, "Broken.class").toPath(), new byte[] {1, 2, 3});
        String report = run("12", folder.getPath(), jar("ojdbc8.jar").getPath());
        assertTrue(report.contains("Searching for [Clean.class]"));
        assertTrue(report.contains("[WARNING] => Skip this file because unreadable"));
        assertFalse(report.contains("in [ojdbc8.jar]"));
        // Clean passes and Broken warns; nothing from ojdbc8.jar is counted, even though it holds
        // the failing Orders class.
        assertTrue(report.contains("Total : 2  Passed : 1  Warning : 1  Failed : 0"));
    }
}
