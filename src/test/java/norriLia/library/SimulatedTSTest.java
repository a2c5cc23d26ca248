/*
 * Tests SimulatedTS on a model with the variables A@c and B@c. It covers how put keeps samples on
 * the time grid and stores only the saved variables, how getState interpolates, and how
 * getAveragedDynamics merges runs. It also checks that the text, Excel and serialized outputs read
 * back.
 */
package norriLia.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimulatedTSTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Model model;

    public SimulatedTSTest() throws Exception {
        model = new Model("c\nvolume = L, time = s\nc\nabundances A = 1, B = 2\n");
    }

    /**
     * Takes alternating times and values of A, with B always 0 and tMax 10, so (0, 0, 1, 10) puts
     * A = 0 at time 0 and A = 10 at time 1.
     */
    private SimulatedTS series(double timeSampling, double... timesAndA) {
        SimulatedTS ts = new SimulatedTS(model, 10, timeSampling);
        for (int i = 0; i < timesAndA.length; i += 2) {
            ts.put(timesAndA[i], new double[] {timesAndA[i + 1], 0});
        }
        return ts;
    }

    @Test
    public void putKeepsTheSamplingGridAndTheSavedVariables() {
        SimulatedTS ts = series(0.1, 0, 0, 0.05, 1, 0.12, 2, 0.15, 3, 0.45, 4);
        // 0.05 falls inside the first period; 0.15 is kept because 0.45 comes more than a period later
        assertArrayEquals(new double[] {0, 0.12, 0.15, 0.45}, ts.getTimeTs(), 0);
        // Each kept time keeps its own value, so A = 1 from the dropped time 0.05 is gone and the
        // time 0.12 carries 2.
        assertArrayEquals(new double[] {0, 2, 3, 4}, ts.getDynamicsTs("A@c"), 0);

        // This constructor saves only B@c, so from the full state {1, 2} it stores just 2.
        SimulatedTS onlyB = new SimulatedTS(model, Arrays.asList("B@c"), 10, 1);
        onlyB.put(0, new double[] {1, 2});
        assertArrayEquals(new double[] {2}, onlyB.getLastState(), 0);
    }

    @Test
    public void getStateInterpolatesBetweenSamples() {
        // Samples A = 0 at time 0, 10 at time 1 and 30 at time 2, one per period of 1.
        SimulatedTS ts = series(1, 0, 0, 1, 10, 2, 30);
        assertArrayEquals(new double[] {10, 0}, ts.getState(1), 0);
        // Between samples the state is linear: 0.25 of the way from 0 to 10 gives 2.5, and halfway
        // from 10 to 30 gives 20. The times -1 and 4, outside the sampled range from 0 to 2, give
        // null.
        assertArrayEquals(new double[] {2.5, 0}, ts.getState(0.25), 0);
        assertArrayEquals(new double[] {20, 0}, ts.getState(1.5), 0);
        assertNull(ts.getState(-1));
        assertNull(ts.getState(4));
    }

    @Test
    public void averagedDynamicsStopsAtTheShortestSeriesAndRounds() {
        // The second series ends at time 1, so the average ends there too. A at time 1 averages 1
        // and 2 to 1.5, which rounds to 2 when true is passed.
        SimulatedTS first = series(1, 0, 0, 1, 1, 2, 2);
        SimulatedTS second = series(1, 0, 0, 1, 2);
        SimulatedTS[] both = {first, second};
        assertArrayEquals(new double[] {0, 2}, SimulatedTS.getAveragedDynamics(both, true).getDynamicsTs("A@c"), 0);
        assertArrayEquals(new double[] {0, 1.5}, SimulatedTS.getAveragedDynamics(both, false).getDynamicsTs("A@c"), 0);
        // A single series comes back as the same object, not a copy.
        assertSame(first, SimulatedTS.getAveragedDynamics(new SimulatedTS[] {first}, true));
    }

    @Test
    public void exportsReadBack() throws Exception {
        SimulatedTS ts = series(0.5, 0, 1, 0.5, 3);
        File txt = new File(folder.getRoot(), "ts.txt");
        ts.exportToTxt(txt.getPath());
        List<String> lines = Files.readAllLines(txt.toPath());
        // The header holds the time unit in parentheses and then each variable, separated by tabs,
        // with one row per sample.
        assertEquals(Arrays.asList("Time (s)\tA@c\tB@c", "0.0\t1.0\t0.0", "0.5\t3.0\t0.0"), lines);

        File xls = new File(folder.getRoot(), "ts.xls");
        ts.exportToExcel(xls.getPath());
        Workbook workbook = Workbook.getWorkbook(xls);
        Sheet sheet = workbook.getSheet(0);
        // jxl's getCell takes the column first. Row 0 is the header and row 2 is the sample at
        // time 0.5, with its time in column 0 and A in column 1.
        assertEquals("Time (s)", sheet.getCell(0, 0).getContents());
        assertEquals("B@c", sheet.getCell(2, 0).getContents());
        assertEquals(0.5, ((NumberCell) sheet.getCell(0, 2)).getValue(), 0);
        assertEquals(3, ((NumberCell) sheet.getCell(1, 2)).getValue(), 0);
        workbook.close();
    }

    @Test
    public void savedSeriesLoadsAgain() throws Exception {
        SimulatedTS ts = series(0.5, 0, 1, 0.5, 3);
        String file = new File(folder.getRoot(), "ts.ser").getPath();
        // Checks that times, states and the saved variable list all survive a save and load.
        SimulatedTS.saveTimeSeries(ts, file);
        SimulatedTS loaded = SimulatedTS.loadTimeSeries(file);
        assertArrayEquals(ts.getTimeTs(), loaded.getTimeTs(), 0);
        assertArrayEquals(ts.getDynamicsTs(), loaded.getDynamicsTs());
        assertEquals(ts.getSavedVariables(), loaded.getSavedVariables());
    }
}
