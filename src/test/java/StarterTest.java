/*
 * Launches Starter in a separate JVM with the same java binary and class path, writes text to its
 * stdin and captures the exit code with stdout and stderr merged. A TemporaryFolder rule gives
 * each test its own folder for input and output files. The cases cover version and help text,
 * debug destinations, options missing their value, editing through files or standard streams,
 * empty input, failing runs and check mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Starter as a user does, as a child java process, with the editor
 * library stand-in that the build made.
 */
public class StarterTest {

    /**
     * Relative path, so the tests assume the working directory is the project root; EditLibTest
     * uses it too.
     */
    static final String LIB = "target/libctabedit.so";
    /**
     * The counts line declares 3 atoms and 2 bonds, matching the three atom lines and two bond
     * lines; the edit tests expect this text back unchanged.
     */
    static final String MOL = "ethanol\n  test\n\n"
            + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0\n"
            + "    1.2990    0.7500    0.0000 C   0  0\n"
            + "    2.5981    0.0000    0.0000 O   0  0\n"
            + "  1  2  1  0\n  2  3  1  0\nM  END\n";
    /**
     * Ending of a molfile with zero atoms and bonds; tests compare only this tail, since the
     * header lines before it are not checked.
     */
    private static final String EMPTY_COUNTS = "  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Record equality lets a test compare exit code and output in one assertion.
     */
    private record Result(int code, String out) {}

    private static Result run(String stdin, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "Starter"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout makes error messages part of out and avoids a second stream
        // to drain.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin after writing marks end of input, so a child reading stdin is not left
        // waiting.
        try (OutputStream in = p.getOutputStream()) {
            in.write(stdin.getBytes());
        }
        // Reading to end of stream returns once the child closes its output; waitFor then yields
        // the exit code.
        String out = new String(p.getInputStream().readAllBytes());
        return new Result(p.waitFor(), out);
    }

    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    @Test
    public void versionNamesProgramVersionAndDate() throws Exception {
        Result r = run("", "-v");
        assertEquals(0, r.code());
        // The whole output must be one line: a version starting with a digit, then a timestamp in
        // yyyy-MM-dd HH:mm:ss form.
        assertTrue(r.out(), r.out().matches("This is ctabedit by ctabedit\\.   Version \\d[\\w.-]*, "
                + "compiled at \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n"));
    }

    @Test
    public void helpShowsVersionAndUsage() throws Exception {
        Result r = run("", "-h");
        assertEquals(0, r.code());
        assertTrue(r.out().startsWith("This is ctabedit by ctabedit."));
        assertTrue(r.out().endsWith("  -c: Start the check function, i.e. check the editor.\n"));
    }

    @Test
    public void debugGoesToFileOrStdout() throws Exception {
        File log = new File(tmp.getRoot(), "log.txt");
        // The log file is read after the child has exited, so all its lines are present.
        run("", "-c", "-d", log.getPath());
        String text = read(log);
        assertTrue(text, text.startsWith("Name: 'ctabedit'\nVersion: '"));
        assertTrue(text, text.endsWith("Check mode is requested.\nExiting.\n"));

        // With "-" as the path, debug lines go to stdout; no mode option is given, so the run ends
        // right after reading the options.
        Result r = run("", "-d", "-");
        assertTrue(r.out().startsWith("Name: 'ctabedit'\n"));
        assertTrue(r.out().endsWith("Reading non-standard command line options.\nExiting.\n"));
    }

    @Test
    public void optionWithoutArgumentShowsHelp() throws Exception {
        // Each pair is an option and the word the error message uses for it; the option comes last
        // with no value, so the run exits with 1 and prints usage.
        for (String[] option : new String[][] {{"-d", "path"}, {"-l", "file"}, {"-i", "file"}, {"-o", "file"}}) {
            Result r = run("", "-e", option[0]);
            assertEquals(1, r.code());
            assertTrue(r.out(), r.out().startsWith(
                    "Expecting a " + option[1] + " name after option '" + option[0] + "'.\n  \nUsage: "));
        }
    }

    @Test
    public void editWritesMolfileAndReaction() throws Exception {
        // A reaction with counts 1 1, one reactant and one product, each a copy of MOL.
        String rxn = "$RXN\nester\n  test\n\n  1  1\n$MOL\n" + MOL + "$MOL\n" + MOL;
        for (String ctab : new String[] {MOL, rxn}) {
            File out = new File(tmp.getRoot(), "out");
            Result r = run("", "-e", "-l", LIB, "-i", file("in", ctab).getPath(), "-o", out.getPath());
            assertEquals(r.out(), 0, r.code());
            assertEquals(ctab, read(out));
        }
    }

    @Test
    public void editReadsStdinAndWritesStdout() throws Exception {
        // Without -i and -o the structure comes from stdin and goes to stdout; exact equality
        // means nothing else is printed.
        Result r = run(MOL, "-e", "-l", LIB);
        assertEquals(0, r.code());
        assertEquals(MOL, r.out());
    }

    @Test
    public void editWithoutStructureWritesEmptyMolfile() throws Exception {
        // A missing path and an empty file both produce the empty molfile.
        for (String input : new String[] {"missing.mol", file("empty.mol", "").getPath()}) {
            Result r = run("", "-e", "-l", LIB, "-i", input);
            assertEquals(0, r.code());
            assertTrue(r.out(), r.out().endsWith("\n\n" + EMPTY_COUNTS));
        }
    }

    @Test
    public void editErrorsWriteNoStructure() throws Exception {
        File out = new File(tmp.getRoot(), "out.mol");
        // Input without a connection table fails with exit 1 and no output file created.
        Result r = run("", "-e", "-l", LIB, "-i", file("in.txt", "no ctab\n").getPath(), "-o", out.getPath());
        assertEquals(1, r.code());
        assertFalse(out.exists());

        r = run(MOL, "-e", "-l", LIB, "-o", new File(tmp.getRoot(), "no/dir/out.mol").getPath());
        assertEquals(1, r.code());

        // A library that cannot be loaded gives exactly this one line, and no output file is
        // created.
        r = run("", "-e", "-l", "/no/such/lib.so", "-o", out.getPath());
        assertEquals(1, r.code());
        assertEquals("Cannot edit - library not ready.\n", r.out());
        assertFalse(out.exists());
    }

    @Test
    public void checkPrintsLibraryState() throws Exception {
        // Check mode prints its result and uses it as the exit code: 0 with the loaded library, 1
        // otherwise.
        assertEquals(new Result(0, "0\n"), run("", "-c", "-l", LIB));
        assertEquals(new Result(1, "1\n"), run("", "-c", "-l", "/no/such/lib.so"));
    }

    @Test
    public void debugHoldsEditMessages() throws Exception {
        // Debug goes to stdout, so the loading and edit messages can be checked in the captured
        // output.
        Result r = run(MOL, "-e", "-l", LIB, "-o", "", "-d", "-");
        assertTrue(r.out(), r.out().contains("Loading library '" + LIB + "'.\nLibrary loaded.\n"));
        assertTrue(r.out(), r.out().contains("Edit process finished, length is now "));
    }

}
