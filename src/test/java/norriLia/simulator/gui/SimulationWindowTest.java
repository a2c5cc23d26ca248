/*
 * Runs simulations of the example model through the window's own controls and checks the plot, the
 * stored time series, the options windows, pause, resume and stop, printing and saving of results.
 * Each test opens a fresh frame with the example text loaded, then drives it with GuiDriver clicks
 * and dialog answers. runToCompletion joins the frame's simulation thread, so the results are in
 * place before the test reads the plot or the "ts" field. Tests that change an algorithm's options
 * put the default step back in a finally block.
 */
package norriLia.simulator.gui;

import static norriLia.simulator.gui.GuiDriver.act;
import static norriLia.simulator.gui.GuiDriver.choose;
import static norriLia.simulator.gui.GuiDriver.closeMessage;
import static norriLia.simulator.gui.GuiDriver.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import jxl.Sheet;
import jxl.Workbook;
import norriLia.library.Model;
import norriLia.library.SimulatedTS;
import norriLia.library.Simulator;

import org.jfree.chart.ChartFrame;
import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The simulation jobs of the window, through its own controls, on the README's example model.
 */
public class SimulationWindowTest {

    /**
     * Series keys in the order the plot and the saved files use them, each written as
     * species@compartment.
     */
    private static final List<String> VARIABLES = Arrays.asList("A@cell", "B@cell", "C@nucleus");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Bounds every test, including the busy-wait loops, so a run that never ends fails the test
     * instead of hanging.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(300);

    private GuiDriver gui;

    @Before
    public void open() throws Exception {
        gui = new GuiDriver();
        gui.setText(GuiDriver.example());
    }

    @After
    public void close() throws Exception {
        gui.close();
    }

    /** Presses Start, closes "Simulation completed!" and waits for the run's thread to end. */
    private void runToCompletion() throws Exception {
        // The run ends with a message box, and closing it lets the handler go on.
        gui.click("runSimulation");
        assertEquals("Simulation completed!", closeMessage());
        // Joining the run's thread makes sure the plot and result fields are set before the test
        // reads them.
        gui.<Thread>get("simulationThread").join();
    }

    private XYDataset plotted() throws Exception {
        return gui.<ChartPanel>get("chPanel").getChart().getXYPlot().getDataset();
    }

    /** Opens the Advanced Options window of the chosen algorithm. */
    private OptionsFrame openOptions() throws Exception {
        gui.click("advancedOptions");
        return GuiDriver.window(OptionsFrame.class);
    }

    /** Fills the fields of an Advanced Options window and presses OK. */
    private void confirm(OptionsFrame options, String... values) throws Exception {
        // The options window's text fields, read by reflection; values[i] goes into fields[i], and
        // fields without a value are left unchanged.
        JTextField[] fields = GuiDriver.get(options, "fields");
        onEdt(() -> {
            for (int i = 0; i < values.length; i++) {
                fields[i].setText(values[i]);
            }
        });
        // Presses the first JButton that the depth-first search meets in the window, used as its
        // OK button.
        act(GuiDriver.find(options.getContentPane(), JButton.class)::doClick);
    }

    @Test
    public void everyAlgorithmRunsAndPlotsEveryVariable() throws Exception {
        for (String algorithm : new String[] {"dmBtn", "rssaBtn", "eulerBtn", "rk45Btn", "hrssaBtn"}) {
            gui.click(algorithm);
            runToCompletion();
            XYDataset plot = plotted();
            assertEquals(VARIABLES.size(), plot.getSeriesCount());
            for (int v = 0; v < VARIABLES.size(); v++) {
                assertEquals(VARIABLES.get(v), plot.getSeriesKey(v));
            }
            // Each algorithm starts A@cell at 1000.
            assertEquals(1000, plot.getYValue(0, 0), 0);
            // The last sample time of each run is at least 1, and a failure names the algorithm.
            assertTrue(algorithm, plot.getXValue(0, plot.getItemCount(0) - 1) >= 1);
            assertTrue(gui.<JMenuItem>get("saveResults").isEnabled());
            assertTrue(gui.<JMenuItem>get("showPlot").isEnabled());
        }
    }

    @Test
    public void confirmedOptionIsUsedByTheNextRunAndWrongOnesAreRefused() throws Exception {
        gui.click("eulerBtn");
        try {
            OptionsFrame options = openOptions();
            // A value that is not a number is refused with a message, and the window stays open
            // for a second try.
            confirm(options, "abc");
            assertEquals("Wrong value for Integration step (dT):", closeMessage());
            assertTrue(options.isShowing());
            confirm(options, "0.25");
            assertFalse(options.isDisplayable());
            runToCompletion();
            // A step of 0.25 up to time 1 gives the five sample times 0, 0.25, 0.5, 0.75 and 1.
            assertArrayEquals(new double[] {0, 0.25, 0.5, 0.75, 1}, gui.<SimulatedTS>get("ts").getTimeTs(), 0);
        } finally {
            // Puts the step back to 0.001 whether or not the checks above pass.
            confirm(openOptions(), "0.001");
        }

        gui.click("dmBtn");
        OptionsFrame options = openOptions();
        // Zero simulations is refused, and the window is then disposed by hand.
        confirm(options, "0");
        assertEquals("Wrong value for Number of simulations:", closeMessage());
        onEdt(options::dispose);
    }

    @Test
    public void pauseResumeAndStopWithPartialResultsPlotted() throws Exception {
        JTextField tMax = gui.get("tMax");
        JTextField tsSampling = gui.get("tsSampling");
        onEdt(() -> {
            // A maximum time of 1000000 keeps the run going long enough to pause, resume and stop
            // it.
            tMax.setText("1000000");
            tsSampling.setText("100");
        });
        gui.click("eulerBtn");
        gui.click("runSimulation");
        JProgressBar progress = gui.get("progressBar");
        // Waits until the progress bar shows the run has started before pausing.
        while (progress.getValue() == 0) {
            Thread.sleep(50);
        }

        gui.click("pauseSimulation");
        assertEquals("Resume", gui.<JButton>get("runSimulation").getText());
        // The first wait lets a step already under way finish; the percentage must then stay the
        // same over the next 1.5 seconds.
        Thread.sleep(500);
        double paused = gui.<Simulator>get("s").getCompletedPercentage();
        Thread.sleep(1500);
        assertEquals(paused, gui.<Simulator>get("s").getCompletedPercentage(), 0);

        gui.click("runSimulation");
        // Resuming is confirmed by the completed percentage moving past its paused value.
        while (gui.<Simulator>get("s").getCompletedPercentage() == paused) {
            Thread.sleep(50);
        }

        gui.click("stopSimulation");
        assertEquals("The simulation process has been prematurely stopped.", closeMessage());
        gui.<Thread>get("simulationThread").join();
        Thread progressThread = gui.get("progressThread");
        // The progress thread gets at most 10 seconds to end after the stop.
        progressThread.join(10000);
        assertFalse(progressThread.isAlive());
        XYDataset plot = plotted();
        assertEquals(VARIABLES.size(), plot.getSeriesCount());
        double last = plot.getXValue(0, plot.getItemCount(0) - 1);
        // A stopped run plots only part of the time span, so its last time is above 0 and below
        // tMax.
        assertTrue(last > 0 && last < 1000000);
        assertTrue(gui.<JButton>get("runSimulation").isEnabled());
    }

    @Test
    public void bufferFrameEstimatesTheRemainingTime() throws Exception {
        final String[] shown = new String[1];
        final BufferFrame[] buffer = new BufferFrame[1];
        // The first read reports 25 percent; the second records the remaining-time text and
        // reports 100, which ends the frame's loop.
        Simulator quarterDone = new Simulator(new Model(GuiDriver.example()), 1) {
            private int reads;

            @Override
            public double getCompletedPercentage() {
                if (reads++ == 0) {
                    return 25;
                }
                shown[0] = buffer[0].getRemTimeString();
                return 100;
            }
        };
        buffer[0] = new BufferFrame(quarterDone);
        // Runs the buffer frame's loop on the test thread, so it returns only after the second
        // percentage read.
        buffer[0].run();
        quarterDone.shutDown();
        // about one second for a quarter leaves about three
        assertTrue(shown[0], shown[0].matches("025% \\(00:00\\.0[34] remaining\\)"));
    }

    @Test
    public void showPlotDoubleClickAndLogScale() throws Exception {
        gui.click("dmBtn");
        runToCompletion();
        gui.click("showPlot");
        ChartFrame shown = GuiDriver.window(ChartFrame.class);
        assertEquals("Unknown model (Gillespie DM)", shown.getTitle());
        onEdt(shown::dispose);

        gui.click("logScaleOption");
        // The log scale turns the first value of A@cell, 1000, into 3, so it is a base-10
        // logarithm.
        assertEquals(3, plotted().getYValue(0, 0), 1e-12);
        assertTrue(gui.<ChartPanel>get("chPanel").getChart().getTitle().getText().endsWith("log scale)"));
        gui.click("nonLogScaleOption");
        assertEquals(1000, plotted().getYValue(0, 0), 0);

        ChartPanel panel = gui.get("chPanel");
        // Sends a single click and then a double click; the double click opens a chart window,
        // which is disposed below.
        for (int click = 1; click <= 2; click++) {
            MouseEvent e = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 10, 10, click, false);
            onEdt(() -> panel.dispatchEvent(e));
        }
        onEdt(GuiDriver.window(ChartFrame.class)::dispose);
    }

    @Test
    public void printPlotReachesTheHostPrinting() throws Exception {
        gui.click("dmBtn");
        runToCompletion();
        gui.click("printPlot");
        onEdt(GuiDriver.window(JDialog.class)::dispose);
    }

    @Test
    public void saveResultsAsTxtAndXls() throws Exception {
        gui.click("dmBtn");
        runToCompletion();
        SimulatedTS ts = gui.get("ts");
        double[][] states = ts.getDynamicsTs();
        double[] times = ts.getTimeTs();

        gui.click("saveResults");
        // The filter is picked by its description, and the name without an extension is saved as
        // "results.txt".
        choose(new File(folder.getRoot(), "results"), "Tab-separated file");
        List<String> lines = Files.readAllLines(new File(folder.getRoot(), "results.txt").toPath());
        assertEquals("Time (sec)\tA@cell\tB@cell\tC@nucleus", lines.get(0));
        assertEquals(times.length + 1, lines.size());
        String[] last = lines.get(times.length).split("\t");
        assertEquals(times[times.length - 1], Double.parseDouble(last[0]), 0);
        // Column 0 holds the time, so species j is in column j + 1; column 3 is C@nucleus.
        assertEquals(states[times.length - 1][2], Double.parseDouble(last[3]), 0);

        gui.click("saveResults");
        choose(new File(folder.getRoot(), "results"), "Microsoft Excel (.xls) files");
        Workbook workbook = Workbook.getWorkbook(new File(folder.getRoot(), "results.xls"));
        Sheet sheet = workbook.getSheet(0);
        assertEquals("C@nucleus", sheet.getCell(3, 0).getContents());
        assertEquals(times.length + 1, sheet.getRows());
        // In the sheet, column 2 holds B@cell, state index 1, and row times.length is the last
        // sample.
        assertEquals(states[times.length - 1][1], ((jxl.NumberCell) sheet.getCell(2, times.length)).getValue(), 0);
        workbook.close();
    }

    @Test
    public void resultsTooLongForXlsAreSavedAsTxt() throws Exception {
        JTextField tsSampling = gui.get("tsSampling");
        // A sampling step of 0.00001 up to time 1 gives about 100000 samples, above the 65536 rows
        // an .xls sheet can hold.
        onEdt(() -> tsSampling.setText("0.00001"));
        gui.click("eulerBtn");
        try {
            confirm(openOptions(), "0.00001");
            runToCompletion();
        } finally {
            confirm(openOptions(), "0.001");
        }
        gui.click("saveResults");
        choose(new File(folder.getRoot(), "long.xls"), "Microsoft Excel (.xls) files");
        // The .xls choice is refused with a message, and the results go to "long.txt" instead.
        assertTrue(GuiDriver.answer(JOptionPane.OK_OPTION).endsWith("It will be save in a .txt file"));
        int rows = gui.<SimulatedTS>get("ts").size();
        assertTrue(rows > 65536);
        // The text file has one line per sample plus the header.
        assertEquals(rows + 1, Files.readAllLines(new File(folder.getRoot(), "long.txt").toPath()).size());
    }
}
