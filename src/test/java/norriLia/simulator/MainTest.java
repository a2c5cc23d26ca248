/*
 * Tests Main the way it is used, in a separate JVM launched with the test's class path. Standard
 * error goes to a temporary file and standard output is discarded. Each case then checks the exit
 * status, the error text and the written file. The cases cover a text run, a parse error, three
 * kinds of bad arguments, a failing run, an output path that can't be written, and Excel output.
 */
package norriLia.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console runner, run as its users run it: in a process of its own.
 */
public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String err;

    /** Runs Main with the arguments, keeps its standard error and returns its exit status. */
    private int run(String... args) throws Exception {
        // Uses the running JVM's java binary and class path, so Main finds the same classes. Main
        // calls System.exit, which in the test's own process would end the test run.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        File errFile = folder.newFile();
        // Standard output is discarded, so the progress printing never blocks on an unread pipe.
        Process p = new ProcessBuilder(command).redirectError(errFile).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        int status = p.waitFor();
        err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
        return status;
    }

    @Test
    public void runWritesTheSeriesAsTxt() throws Exception {
        File out = new File(folder.getRoot(), "out.txt");
        // A DM run of 10 simulations with tMax 2 and a sampling period of 0.01. The header uses
        // the example's time unit, and the last row must start at time 2.0.
        assertEquals(0, run("example.txt", out.getPath(), "dm", "2", "0.01", "10"));
        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals("Time (sec)\tA@cell\tB@cell\tC@nucleus", lines.get(0));
        assertTrue(lines.get(lines.size() - 1).startsWith("2.0\t"));
    }

    @Test
    public void modelErrorsAndWrongArgumentsExitWithStatusOne() throws Exception {
        File bad = folder.newFile("bad.txt");
        Files.write(bad.toPath(), "cell\nvolume = L, time = s\ncell\nA -> B rate x\n".getBytes());
        // The parse error stops Main before any simulation, and only its message is printed.
        assertEquals(1, run(bad.getPath(), "out.txt", "euler", "1", "0.01", "0.001"));
        assertEquals("Parse error at line 4: reaction rate is not well formatted.", err.trim());

        // Three usage errors: too few arguments for dm, an unknown algorithm, and 1.5 where dm
        // needs an int.
        for (String[] args : new String[][] {
                {"example.txt", "out.txt", "dm", "1", "0.01"},
                {"example.txt", "out.txt", "ssa", "1", "0.01", "10"},
                {"example.txt", "out.txt", "dm", "1", "0.01", "1.5"}}) {
            assertEquals(1, run(args));
            assertTrue(err.startsWith("usage:"));
        }

        // Euler with dT 1 fails during the run, and Main exits with the message of the failure's
        // cause.
        assertEquals(1, run("example.txt", "out.txt", "euler", "1", "0.01", "1"));
        assertTrue(err.contains("A model variable reached a negative value during the simulation."));

        // The parent folder is missing, so the export throws from main uncaught. The JVM then
        // prints the exception to standard error and exits with 1, since the pool was already shut
        // down.
        assertEquals(1, run("example.txt", new File(folder.getRoot(), "missing/out.txt").getPath(), "dm", "1", "0.01", "10"));
        assertTrue(err.contains("FileNotFoundException"));
    }

    @Test
    public void xlsOutputIsAWorkbook() throws Exception {
        File out = new File(folder.getRoot(), "out.xls");
        // An HRSSA run with its six parameters, written as a workbook whose column 1 of the header
        // row is the first variable.
        assertEquals(0, run("example.txt", out.getPath(), "hrssa", "1", "0.01", "10", "0.1", "10", "10", "10", "0.01"));
        jxl.Workbook workbook = jxl.Workbook.getWorkbook(out);
        assertEquals("A@cell", workbook.getSheet(0).getCell(1, 0).getContents());
        workbook.close();
    }
}
