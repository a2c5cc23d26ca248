/*
 * Reads example.txt from the working directory, then checks two things. The model must survive
 * saveModel and loadModel with the same text, variables, net matrix and volumes. A clone must
 * start equal but take changes to its abundances, rates and matrix rows without affecting the
 * original.
 */
package norriLia.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedModelLoadsAgain() throws Exception {
        Model m = Model.createFromFile("example.txt");
        String file = new File(folder.getRoot(), "model.ser").getPath();
        Model.saveModel(m, file);
        Model loaded = Model.loadModel(file);
        assertEquals(m.toString(), loaded.toString());
        assertEquals(m.getVariables(), loaded.getVariables());
        assertArrayEquals(m.stoichiometricMatrix, loaded.stoichiometricMatrix);
        assertArrayEquals(m.rVolumes, loaded.rVolumes, 0);
    }

    @Test
    public void cloneChangesIndependently() throws Exception {
        Model m = Model.createFromFile("example.txt");
        Model copy = m.clone();
        assertEquals(m.toString(), copy.toString());
        assertArrayEquals(m.stoichiometricMatrix, copy.stoichiometricMatrix);
        // Changes a map entry, a rate and an entry of an inner matrix row, so the original keeps
        // 1000, 2 and 1 only if each of these is copied, down to the inner arrays.
        copy.mapAbundances.put("A@cell", 1.0);
        copy.rates[0] = 9;
        copy.stoichiometricRMatrix[0][0] = 2;
        assertEquals(1000, m.mapAbundances.get("A@cell"), 0);
        assertEquals(2, m.rates[0], 0);
        assertEquals(1, m.stoichiometricRMatrix[0][0]);
    }
}
