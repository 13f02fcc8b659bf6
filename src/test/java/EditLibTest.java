/*
 * Exercises EditLib directly against the library file at StarterTest.LIB, once loaded and once
 * unloaded. The loaded case checks the identity strings, a full edit round trip of the ethanol
 * molfile, the summary message and an empty error; the unloaded case checks how each call fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Uses EditLib as the program does, with the editor library stand-in that the build made.
 */
public class EditLibTest {

    @Test
    public void loadedLibraryAnswersAndEdits() {
        EditLib library = new EditLib(StarterTest.LIB);
        assertEquals("ctabedit editor stand-in", library.getName());
        assertEquals("1.0", library.getVersion());
        assertTrue(library.getInfo().startsWith("Stand-in"));
        // edit takes the molfile bytes and returns true; getMolfile then hands back exactly the
        // same text, and the counts in message match the three atoms and two bonds of MOL.
        assertTrue(library.edit(StarterTest.MOL.getBytes()));
        assertEquals(StarterTest.MOL, new String(library.getMolfile()));
        assertEquals("Molfile accepted unchanged; molecules: 1, atoms: 3, bonds: 2.", library.message());
        assertEquals("", library.getError());
        // done is called last, after every other call on the loaded library.
        library.done();
    }

    @Test
    public void libraryNotLoaded() {
        // The no-argument constructor loads nothing, so edit fails, getMolfile gives null and
        // getError explains why, yet check still returns 0.
        EditLib library = new EditLib();
        assertFalse(library.edit());
        assertNull(library.getMolfile());
        assertEquals("Library not loaded.", library.getError());
        assertEquals(0, library.check());
    }

}
