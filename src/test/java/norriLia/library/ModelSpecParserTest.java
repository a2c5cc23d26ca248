/*
 * Checks that the Model constructor turns a model text into the expected variables, abundances,
 * units, stoichiometric matrices, rates and reaction volumes. It also checks that each malformed
 * text fails with a ParseException whose message names the failing line. The error helper returns
 * that message, or fails the test when the text parses.
 */
package norriLia.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Arrays;

import org.junit.Test;

public class ModelSpecParserTest {

    /**
     * A root with compartments a and b, then the units, then one section per compartment. The
     * second reaction of a produces Z in b, and the reaction of b has no products. '#' comments
     * appear both on a line of their own and after a specification.
     */
    private static final String MODEL =
            "# two compartments\n"
            + "root(a, b)   # the tree\n"
            + "volume = L, time = s\n"
            + "a\n"
            + "volume = 2\n"
            + "abundances X = 10, Y = 5\n"
            + "2X -> Y rate 0.5\n"
            + "X + 2*Y -> Z@b rate 3\n"
            + "b\n"
            + "volume = 1e-3\n"
            + "abundances Z = 1\n"
            + "Z -> rate 1\n";

    @Test
    public void modelGivesVariablesMatricesRatesAndVolumes() throws Exception {
        Model m = new Model(MODEL);
        assertEquals(Arrays.asList("X@a", "Y@a", "Z@b"), m.getVariables());
        assertEquals(Arrays.asList(10.0, 5.0, 1.0), Arrays.asList(m.mapAbundances.values().toArray()));
        assertEquals("L", m.volumeUM);
        assertEquals("s", m.timeUM);
        // Rows are the variables X@a, Y@a and Z@b, and columns are the reactions: reaction 0
        // consumes 2 X, reaction 1 consumes 1 X and 2 Y, and reaction 2 consumes 1 Z.
        assertArrayEquals(new int[][] {{2, 1, 0}, {0, 2, 0}, {0, 0, 1}}, m.stoichiometricRMatrix);
        assertArrayEquals(new int[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}}, m.stoichiometricPMatrix);
        // The net matrix is products minus reactants, so Y in reaction 1 gives 0 - 2 = -2 and Z in
        // reaction 1 gives 1 - 0 = 1.
        assertArrayEquals(new int[][] {{-2, -1, 0}, {1, -2, 0}, {0, 1, -1}}, m.stoichiometricMatrix);
        assertArrayEquals(new double[] {0.5, 3, 1}, m.rates, 0);
        // Each reaction takes the volume of the compartment of its reactants: the two reactions of
        // a get 2 and the one of b gets 1e-3.
        assertArrayEquals(new double[] {2, 2, 1e-3}, m.rVolumes, 0);
        // toString gives back the exact source text, comments and spacing included.
        assertEquals(MODEL, m.toString());
        // a variable written twice on one side counts twice
        assertArrayEquals(new int[][] {{2}, {0}}, new Model("c\nvolume = L, time = s\nc\nA + A -> B rate 1\n").stoichiometricRMatrix);
    }

    /**
     * fail throws, so the return null after it only satisfies the compiler.
     */
    private static String error(String spec) {
        try {
            new Model(spec);
        } catch (ParseException ex) {
            return ex.getMessage();
        }
        fail("no error for " + spec);
        return null;
    }

    @Test
    public void errorsNameTheLine() {
        String head = "c\nvolume = L, time = s\nc\n";
        assertEquals("Parse error at line 1: the compartment name \"ro-ot\" contains illegal characters.", error("ro-ot\n"));
        assertEquals("Parse error at line 1: the compartment \"a\" has been defined more than one time.", error("r(a,b(a))\n"));
        assertEquals("Parse error at line 1: parentheses are not balanced.", error("r(a\n"));
        assertEquals("Parse error at line 1: the specification has to end with a right parenthesis.", error("r(a)b\n"));
        assertEquals("Parse error at line 2: no unit of measurement for volume has been provided.", error("c\ntime = s\n"));
        assertEquals("Parse error at line 4: the volume is not well formatted.", error(head + "volume = big\n"));
        assertEquals("Parse error at line 4: abundances must be integer numbers greater than or equal to zero.",
                error(head + "abundances A = 1.5\n"));
        assertEquals("Parse error at line 4: missing reaction rate.", error(head + "A -> B\n"));
        assertEquals("Parse error at line 4: reaction rate is not well formatted.", error(head + "A -> B rate x\n"));
        assertEquals("Parse error at line 4: reaction rate is negative.", error(head + "A -> B rate -1\n"));
        assertEquals("Parse error at line 4: reaction reactants have to be all placed in the compartmentc.",
                error(head + "A@d -> B rate 1\n"));
        assertEquals("Parse error at line 5: unrecognized specification.", error(head + "\nhello\n"));
        assertEquals("Parse error at line 3: no compartment has been selected for the reaction.",
                error("c\nvolume = L, time = s\nA -> B rate 1\n"));
    }
}
