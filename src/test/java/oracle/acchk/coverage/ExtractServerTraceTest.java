/*
 * Checks ExtractServerTrace.main against server trace files: a sample from the test resources, a
 * copy of it in nested temporary folders, a missing file and a file with no requests. Each run
 * captures stdout and checks the counts, coverage and messages. A last test drives Request
 * directly to pin the coverage thresholds behind each label.
 */
package oracle.acchk.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Runs ExtractServerTrace.main on hand-made server traces and reads its report. */
public class ExtractServerTraceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            ExtractServerTrace.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /**
     * The sample is resolved through its URI to a real file, because main takes file paths rather
     * than resources.
     */
    private static File sample() throws Exception {
        return Paths.get(ExtractServerTraceTest.class.getResource("/sample.trc").toURI()).toFile();
    }

    @Test
    public void reportsEachRequestOfATrace() throws Exception {
        // The sample holds three requests, one each of pass, warning and fail, giving 50% overall
        // coverage.
        String report = run(sample().getPath());
        assertTrue(report.contains("PASSes   = 1"));
        assertTrue(report.contains("WARNINGs = 1"));
        assertTrue(report.contains("FAILs    = 1"));
        assertTrue(report.contains("The overall protection coverage = 50%"));
        assertTrue(report.contains("MODULE NAME = (billing)    ACTION NAME = (invoice)"));
        assertTrue(report.contains("Row number of the last call before DISABLED : 22, Disable reason : ORA-41412"));
    }

    @Test
    public void searchesSubfoldersAndWarnsOfOtherFiles() throws Exception {
        // The run gets the traces folder, whose only trace sits one level down in sub, next to a
        // text file at the top.
        File sub = tmp.newFolder("traces", "sub");
        Files.copy(sample().toPath(), new File(sub, "server.trc").toPath());
        Files.write(new File(sub.getParentFile(), "notes.txt").toPath(), "not a trace".getBytes());
        String report = run(sub.getParent());
        assertTrue(report.contains("Trace file name = server.trc"));
        assertTrue(report.contains("TotalRequest = 3"));
        assertTrue(report.contains("does not have '.trc' extension"));
    }

    @Test
    public void missingOrEmptyTraces() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.trc");
        assertTrue(run(missing.getPath()).contains("File: " + missing.getPath() + " not found!"));
        File empty = tmp.newFile("empty.trc");
        // A header line with no requests must still be read and reported as a failure rather than
        // skipped.
        Files.write(empty.toPath(), "*** SERVICE NAME:(acsvc)\n".getBytes());
        assertTrue(run(empty.getPath()).contains("[FAIL] No Requests"));
    }

    @Test
    public void coverageThresholds() {
        // Coverage is protected calls as a share of all calls: 75 of 100 passes, 74 and down to 25
        // warns, 24 fails, and zero calls of either kind gives NOCALLS.
        assertEquals("[PASS]", label(75, 25));
        assertEquals("[WARNING]", label(74, 26));
        assertEquals("[WARNING]", label(25, 75));
        assertEquals("[FAIL]", label(24, 76));
        assertEquals("[NOCALLS]", label(0, 0));
    }

    private static String label(int protectedCalls, int unprotectedCalls) {
        Request r = new Request();
        r.setProtectedCalls(protectedCalls);
        r.setUnprotectedCalls(unprotectedCalls);
        // setCoverage must run after both counts are set and before getLabel, which reads the
        // result.
        r.setCoverage();
        return r.getLabel();
    }
}
