package norriLia.library;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartFrame;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RefineryUtilities;

/**
 * A Time Series of the state of the system, resulting from the simulation phase.
 */
public class SimulatedTS implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    private double timeSampling;
    private double filledTime;//the time to which the ts is filled with data, given the timeSampling interval
    private int filledTimeDecimalDigits;//keeps trace of the number of decimal digits of filledTime (used to round it in the update of the filledTime data member)
    private String timeUM;//time unit of measure
    //instants of the time when the different variable values were estimated
    private List<Double> timeList;
    //values of the variables sampled in the time series
    private List<double[]> stateList;
    private int[] savedVarsIndex;//the indexes of the variables saved in the time series
    private List<String> savedVars;//the identifiers of the variables saved in the time series
    private double computationTime;//computation time needed to compute the state
    private int optimizedSize;//the expected number of istances saved in the time series
    private double lastStateTime;
    private double[] lastState;
    private boolean isLastStateFiltered;
    private boolean wasLastStateInserted;

    /**
     * Initializes all the data structures for storing the time series with a
     * time sampling specified by timeSampling and storing for each instant the
     * state of all the variables in @param model. CAUTION: This method
     * computes memory usage beforehand, whereas the later "add" instruction
     * results very quick.
     *
     * @param tMax the maximum stopping time of the simulation (useful for
     * optimization)
     * @param model the model that defines all the variables whose
     * concentration levels will be stored in the time series
     * @param timeSampling the time sampling for the simulated data
     */
    public SimulatedTS(Model model, int tMax, double timeSampling) {
        initializeAll(model, model.getVariables(), tMax, timeSampling);
    }

    /**
     * Initializes all the data structures for storing the time series with a
     * time sampling specified by timeSampling and storing for each instant the
     * state of all the variables specified by varsToBeSaved. CAUTION: This
     * method computes memory usage beforehand, whereas the later "add"
     * instruction results very quick.
     *
     * @param tMax the maximum stopping time of the simulation (useful for
     * optimization)
     * @param model the model that defines all the variables whose
     * concentration levels will be stored in the time series
     * @param varsToBeSaved the variable identifiers to be saved in the time
     * series
     * @param timeSampling the time sampling for the simulated data
     *
     * @throws RuntimeException this exception is raised whenever a variable id in
     * varsToBeSaved is not defined in the model
     */
    public SimulatedTS(Model model, List<String> varsToBeSaved,
            int tMax, double timeSampling) {
        //initializing the basic data structures
        initializeAll(model, varsToBeSaved, tMax, timeSampling);
    }

    /**
     * Internal constructor, used in the clone method
     */
    private SimulatedTS(double tSamp, double fTime, List<Double> tL,
            List<double[]> sL, int[] sVarIdx, List<String> sVars,
            double cTime, String timeUM, double lSTime, double[] lState, boolean isLStateFilt, boolean wasLSIns) {
        this.timeSampling = tSamp;
        this.filledTime = fTime;
        this.timeList = tL;
        this.stateList = sL;
        this.savedVarsIndex = sVarIdx;
        this.savedVars = sVars;
        this.computationTime = cTime;
        this.timeUM = timeUM;
        this.lastStateTime = lSTime;
        this.lastState = lState;
        this.isLastStateFiltered = isLStateFilt;
        this.wasLastStateInserted = wasLSIns;

        //calculate on the fly the decimal digits of filledTime
        this.filledTimeDecimalDigits = 0;
        while (tSamp * Math.pow(10, filledTimeDecimalDigits)
                != Math.round(tSamp * Math.pow(10, filledTimeDecimalDigits))) {
            this.filledTimeDecimalDigits++;
        }
    }

    //init (used by the constructors)
    private void initializeAll(Model model, List<String> varsToBeSaved, int tMax, double timeSampling) {
        this.timeSampling = timeSampling;
        this.timeUM = model.timeUM;
        //compute the expected maximum size of the two output lists (timeList and stateList)
        //(if timeSampling & tMax are correctly specified, the max possible size of the output is reached)
        int bestSize = (int) Math.ceil(tMax / timeSampling) + 1;
        //reserve a 10% more dimension of the list (if the best estimation fails)
        bestSize += (int) (bestSize * 0.1);

        this.timeList = new ArrayList<Double>(bestSize);
        this.stateList = new ArrayList<double[]>(bestSize);

        //initialize the variables to be stored in the time series
        this.savedVars = varsToBeSaved;
        this.savedVarsIndex = new int[varsToBeSaved.size()];
        List<String> vList = model.getVariables();
        for (int i = 0; i < this.savedVars.size(); i++) {
            String ID = this.savedVars.get(i);
            if (!vList.contains(ID)) {
                throw new RuntimeException("Fatal error occured during the creation of the SimulateTS object: the variable \"" + ID + "\" is not defined in the model.");
            }
            for (int v = 0; v < vList.size(); v++) {
                if (vList.get(v).equals(ID)) {
                    this.savedVarsIndex[i] = v;
                    break;
                }
            }
        }
        filledTime = 0f;

        computationTime = 0;

        this.lastStateTime = -1;
        this.lastState = null;
        isLastStateFiltered = false;
        wasLastStateInserted = true;
        
        //calculate on the fly the decimal digits of filledTime
        this.filledTimeDecimalDigits = 0;
        while (timeSampling * Math.pow(10, filledTimeDecimalDigits)
                != Math.round(timeSampling * Math.pow(10, filledTimeDecimalDigits))) {
            this.filledTimeDecimalDigits++;
        }
    }

    /**
     * Clears the simulated data in this
     */
    public void clear() {
        timeList.clear();
        stateList.clear();
        filledTime = 0f;
        computationTime = 0;
        this.lastStateTime = -1f;
        this.lastState = null;
        isLastStateFiltered = false;
        wasLastStateInserted = true;
    }

    @Override
    public SimulatedTS clone() throws CloneNotSupportedException {
        List<Double> tL = new ArrayList<Double>(optimizedSize);
        List<double[]> sL = new ArrayList<double[]>(optimizedSize);
        for (int i = 0; i < this.timeList.size(); i++) {
            tL.add(new Double(this.timeList.get(i)));
            double[] state = this.stateList.get(i);
            double[] s = new double[state.length];
            System.arraycopy(state, 0, s, 0, state.length);
            sL.add(s);
        }
        int[] sVarIdx = new int[this.savedVarsIndex.length];
        System.arraycopy(this.savedVarsIndex, 0, sVarIdx, 0, this.savedVarsIndex.length);
        List<String> sVars = new ArrayList<String>(this.savedVars.size());
        for (String savedVar : this.savedVars) {
            sVars.add(new String(savedVar));
        }
        double[] lState = null;
        if (this.lastState != null) {
            lState = new double[lastState.length];
            System.arraycopy(lastState, 0, lState, 0, lastState.length);
        }

        return new SimulatedTS(timeSampling, filledTime, tL, sL, sVarIdx, sVars,
                computationTime, new String(timeUM), lastStateTime, lState, isLastStateFiltered, wasLastStateInserted);
    }

    public double getTimeSampling() {
        return this.timeSampling;
    }

    public List<String> getSavedVariables() {
        return this.savedVars;
    }

    public double getComputationTime() {
        return this.computationTime;
    }

    protected void setComputationTime(double time) {
        this.computationTime = time;
    }

    /**
     * Returns the size of each state
     *
     * @return the size of each state
     */
    public int stateSize() {
        return stateList.get(0).length;
    }

    /**
     * Adds a snapshot of the system (state) at a given time instant. This
     * maintains a constant time sampling (specified when constructing the
     * SimulatedTS).
     *
     * @param time the time instant
     * @param state the state
     */
    public void put(Double time, double[] state) {
        put(time.doubleValue(), state);
    }

    /**
     * Adds a snapshot of the system (state) at a given time instant. This
     * maintains a constant time sampling (specified when constructing the
     * SimulatedTS).
     *
     * @param time the time instant
     * @param state the state
     */
    public void put(double time, double[] state) {
        put(time, state, false);
    }

    /**
     * Adds a snapshot of the system (state) at a given time instant. This
     * maintains a constant time sampling (specified when constructing the
     * SimulatedTS).
     *
     * @param time the time instant
     * @param state the state
     * @param isFilteredState true if state already holds only the saved variables
     */
    private void put(double time, double[] state, boolean isFilteredState) {
        if (time >= filledTime) {
            if (!wasLastStateInserted) {
                if ((time - filledTime) > timeSampling) {
                    performAddition(this.lastStateTime, this.lastState, this.isLastStateFiltered);
                }
            }
            performAddition(time, state, isFilteredState);
            wasLastStateInserted = true;
            double newFilledTime = ((long)(time / timeSampling) + 1) * timeSampling;
            //round to the sampling specified delta
            newFilledTime = (Math.round(newFilledTime * Math.pow(10, this.filledTimeDecimalDigits))) / Math.pow(10, filledTimeDecimalDigits);
            if (newFilledTime > filledTime) {
                filledTime = newFilledTime;
            } else {
                filledTime += timeSampling;
            }
        } else {
            wasLastStateInserted = false;
        }
        this.lastStateTime = time;
        this.lastState = state;
        this.isLastStateFiltered = isFilteredState;
    }

    private void performAddition(double time, double[] state, boolean isFilteredState) {
        timeList.add(time);
        if (!isFilteredState) {
            double[] savedState = new double[this.savedVarsIndex.length];
            for (int i = 0; i < savedVarsIndex.length; i++) {
                savedState[i] = state[savedVarsIndex[i]];
            }
            stateList.add(savedState);
        } else {
            stateList.add(state);
        }
    }

    /**
     * Returns the number of time instants included in this
     *
     * @return the number of time instants included in this
     */
    public int size() {
        return timeList.size();
    }

    /**
     * Returns true if this time series is empty (equal to having no time
     * instants)
     *
     * @return true if this time series is empty
     */
    public boolean isEmpty() {
        return timeList.isEmpty();
    }

    /**
     * Returns all time instants that this holds
     *
     * @return all time instants that this holds
     */
    public Iterator<Double> getTimeInstants() {
        return timeList.iterator();
    }

    /**
     * Returns all the states included in this time series.
     *
     * @return all states
     */
    public Iterator<double[]> getStates() {
        return stateList.iterator();
    }

    /**
     * Returns the last state of this
     *
     * @return the last state of this
     */
    public double[] getLastState() {
        if (!this.isEmpty()) {
            return stateList.get(stateList.size() - 1);
        }
        return null;
    }

    /**
     * Returns the first state (initial conditions) of this
     *
     * @return the first state of this
     */
    public double[] getInitialState() {
        if (!this.isEmpty()) {
            return stateList.get(0);
        }
        return null;
    }

    /**
     * Returns the specified state, given a time instant
     *
     * @param time the time instant
     * @return the specified state
     */
    public double[] getState(double time) {
        if (time < this.getFirstTimeInstant() || time > filledTime) {
            return null;
        } else if (this.getFirstTimeInstant() == time) {
            return this.getInitialState();
        } else if (this.getLastTimeInstant() == time) {
            return this.getLastState();
        }

        final int SEARCH_WINDOW_1 = 10000;
        final int SEARCH_WINDOW_2 = 100;
        int t = 0;

        int initialStep = 0;
        int lastStep = this.timeList.size() - 1;

        //search window equal to SEARCH_WINDOW_1
        for (t = initialStep + SEARCH_WINDOW_1; t <= lastStep; t += SEARCH_WINDOW_1) {
            if (this.timeList.get(t) == time) {
                return stateList.get(t);
            } else if (this.timeList.get(t) > time) {
                break;
            }
        }
        //if the new window if reduced w.r.t. the previous
        if (t < lastStep) {
            lastStep = t;
        }

        initialStep = t - SEARCH_WINDOW_1;
        //search window equal to SEARCH_WINDOW_2
        for (t = initialStep + SEARCH_WINDOW_2; t <= lastStep; t += SEARCH_WINDOW_2) {
            if (this.timeList.get(t) == time) {
                return stateList.get(t);
            } else if (this.timeList.get(t) > time) {
                break;
            }
        }
        //if the new window if reduced w.r.t. the previous
        if (t < lastStep) {
            lastStep = t;
        }

        initialStep = t - SEARCH_WINDOW_2;
        //search within the narrowest search window
        for (t = initialStep; t <= lastStep; t++) {
            if (this.timeList.get(t) == time) {
                return stateList.get(t);
            } else if (this.timeList.get(t) > time && t > 0) {
                //linear interpolation
                double delta;
                double[] computedState = new double[this.stateSize()];
                delta = (time - this.timeList.get(t - 1)) / (this.timeList.get(t) - this.timeList.get(t - 1));
                for (int s = 0; s < this.stateSize(); s++) {
                    computedState[s] = stateList.get(t - 1)[s] + (stateList.get(t)[s] - stateList.get(t - 1)[s]) * delta;
                }
                return computedState;
            }
        }
        return null;
    }

    /**
     * Returns the first time instant of this time series (equal to the initial
     * state)
     *
     * @return the first time instant of this time series
     */
    public double getFirstTimeInstant() {
        if (!this.isEmpty()) {
            return timeList.get(0).doubleValue();
        }
        return -1f;
    }

    /**
     * Returns the last time instant of this time series
     *
     * @return the last time instant of this time series
     */
    public double getLastTimeInstant() {
        if (!this.isEmpty()) {
            return timeList.get(timeList.size() - 1).doubleValue();
        }
        return -1f;
    }

    /**
     * Returns the times series, without any reference to the variable
     * abundances
     *
     * @return the times series, without any reference to the variable
     * abundances
     */
    public double[] getTimeTs() {
        if (!this.isEmpty()) {
            double[] timeTS = new double[this.size()];
            Iterator<Double> timeIt = getTimeInstants();
            int index = 0;
            while (timeIt.hasNext()) {
                Double time = timeIt.next();
                timeTS[index] = time;
                index++;
            }
            return timeTS;
        } else {
            return null;
        }
    }

    /**
     * Returns the dynamics time series matrix
     *
     * @return the dynamics time series matrix
     */
    public double[][] getDynamicsTs() {
        if (!this.isEmpty()) {
            double[][] dynamicsTS = new double[this.size()][this.stateSize()];
            Iterator<double[]> stateIt = getStates();
            int index = 0;
            while (stateIt.hasNext()) {
                double[] state = stateIt.next();
                dynamicsTS[index] = state;
                index++;
            }
            return dynamicsTS;
        } else {
            return null;
        }
    }

    /**
     * Returns the specified dynamics array of a variable
     *
     * @param varID the variable ID
     * @return the specified dynamics array
     */
    public double[] getDynamicsTs(String varID) {
        double[] dynamicsTS = null;
        if (!this.isEmpty() && this.savedVars.contains(varID)) {
            dynamicsTS = new double[this.size()];
            int vIndex;
            for (vIndex = 0; vIndex < this.savedVars.size(); vIndex++) {
                if (this.savedVars.get(vIndex).equals(varID)) {
                    break;
                }
            }
            Iterator<double[]> stateIt = getStates();
            int tIndex = 0;
            while (stateIt.hasNext()) {
                double[] state = stateIt.next();
                dynamicsTS[tIndex] = state[vIndex];
                tIndex++;
            }
        }
        return dynamicsTS;
    }

    /**
     * Returns a line chart with the dynamics of all the variables in this
     * time series
     *
     * @param plotTitle the title of the plot
     * @param logScale if true the log10 of the dynamics will be shown
     * @return the line chart
     */
    public JFreeChart getSimulationPlot(String plotTitle, boolean logScale) {
        double[] timeTS = this.getTimeTs();
        double[][] dynamicsTS = this.getDynamicsTs();
        //create the series
        XYSeriesCollection data_series = new XYSeriesCollection();
        //add a serie for each saved variable
        for (int s = 0; s < dynamicsTS[0].length; s++) {
            XYSeries series = new XYSeries(this.savedVars.get(s));
            for (int t = 0; t < timeTS.length; t++) {
                if (logScale) {
                    if (dynamicsTS[t][s] <= 0) {
                        series.add(timeTS[t], Double.NaN);
                    } else {
                        series.add(timeTS[t], Math.log10(dynamicsTS[t][s]));
                    }
                } else {
                    series.add(timeTS[t], dynamicsTS[t][s]);
                }
            }
            data_series.addSeries(series);
        }

        // create a line chart
        return ChartFactory.createXYLineChart(plotTitle,
                "Time (" + timeUM + ")", "Abundances", data_series,
                PlotOrientation.VERTICAL, true, true, false);
    }

    /**
     * Shows a plot window with the dynamics of all the variables in this
     * time series
     *
     * @param windowTitle the title of the window and the title of the plot
     * shown
     */
    public void plotSimulation(String windowTitle) {
        plotSimulation(windowTitle, false);
    }

    /**
     * Shows a plot window with the dynamics of all the variables in this
     * time series
     *
     * @param windowTitle the title of the window and the title of the plot
     * shown
     * @param logScale if true the log10 of the dynamics will be shown
     */
    public void plotSimulation(String windowTitle, boolean logScale) {
        JFreeChart XYLineChart = this.getSimulationPlot(windowTitle, logScale);
        final ChartFrame frame = new ChartFrame(windowTitle, XYLineChart);
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                frame.pack();
                RefineryUtilities.centerFrameOnScreen(frame);
                frame.setVisible(true);
            }
        });
    }

    /**
     * Saves the specified time series to the given path file.
     *
     * @param ts the time series to be saved
     * @param filePath the path file where ts will be saved
     * @throws FileNotFoundException occurs whenever the specified path is
     * invalid
     * @throws IOException occurs whenever the specified file path is not
     * available for writing operations
     */
    public static void saveTimeSeries(SimulatedTS ts, String filePath) throws FileNotFoundException, IOException {
        try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(filePath))) {
            output.writeObject(ts);
        }
    }

    /**
     * Returns the time series contained in the specified file.
     *
     * @param filePath the path file where the time series to be loaded is
     * located
     * @return the loaded time series
     * @throws FileNotFoundException occurs whenever the specified path is
     * invalid
     * @throws IOException occurs whenever the specified file path is not
     * available for reading operations
     * @throws ClassNotFoundException occurs whenever the specified file is
     * corrupted
     */
    public static SimulatedTS loadTimeSeries(String filePath) throws FileNotFoundException, IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(filePath))) {
            return (SimulatedTS) ois.readObject();
        }
    }

    /**
     * Compute the average dynamics among the ones specified in the input array
     * by interpolating all dynamics (with respect to the given time sampling)
     * and then performing the linear average at each time instant
     * 
     * @param dynamics the dynamics to be averaged
     * @param roundToInteger if true the averaged values are rounded to integers
     * @return the averaged dynamics
     */
    public static SimulatedTS getAveragedDynamics(SimulatedTS[] dynamics, boolean roundToInteger) {

        if (dynamics.length == 1) {
            return dynamics[0];
        }
        
        double tau = dynamics[0].getTimeSampling();
        
        //compute the decimal digits of tau
        int tauDecimalDigits = 0;
        {
            while (tau * Math.pow(10, tauDecimalDigits)
                    != Math.round(tau * Math.pow(10, tauDecimalDigits))) {
                tauDecimalDigits++;
            }
        }

        SimulatedTS averagedDynamics = null;
        try {
            averagedDynamics = dynamics[0].clone();
            averagedDynamics.clear();

            double firstTimeInstant, timeInstant;

            double tMax = dynamics[0].getLastTimeInstant();
            for (int d = 1; d < dynamics.length; d++) {
                if (tMax > dynamics[d].getLastTimeInstant()) {
                    tMax = dynamics[d].getLastTimeInstant();
                }
            }

            firstTimeInstant = dynamics[0].getFirstTimeInstant();
            averagedDynamics.put(firstTimeInstant, dynamics[0].getInitialState(), true);


            int step = 1;
            double[] averagedState;
            timeInstant = firstTimeInstant + (tau);
            //round timeInstant to the specified delta
            timeInstant = (Math.round(timeInstant * Math.pow(10, tauDecimalDigits))) / Math.pow(10, tauDecimalDigits);
            while (timeInstant <= tMax) {
                averagedState = new double[dynamics[0].getSavedVariables().size()];
                for (int d = 0; d < dynamics.length; d++) {
                    double[] state = dynamics[d].getState(timeInstant);
                    for (int v = 0; v < state.length; v++) {
                        averagedState[v] += state[v];
                    }
                }
                for (int v = 0; v < averagedState.length; v++) {
                    if (roundToInteger) {
                        averagedState[v] = Math.round((averagedState[v] / dynamics.length));
                    } else {
                        averagedState[v] = (averagedState[v] / dynamics.length);
                    }
                }
                averagedDynamics.put(timeInstant, averagedState, true);
                step++;
                timeInstant = firstTimeInstant + (step * tau);
                //round timeInstant to the specified delta
                timeInstant = (Math.round(timeInstant * Math.pow(10, tauDecimalDigits))) / Math.pow(10, tauDecimalDigits);
            }

            double[] compTime = new double[dynamics.length];
            for (int d = 0; d < dynamics.length; d++) {
                compTime[d] = dynamics[d].getComputationTime();
            }
            Arrays.sort(compTime);
            int middle = compTime.length / 2;

            if (compTime.length % 2 == 1) {
                averagedDynamics.setComputationTime(compTime[middle]);
            } else {
                averagedDynamics.setComputationTime((compTime[middle - 1] + compTime[middle]) / 2);
            }
        } catch (CloneNotSupportedException ex) {
            Logger.getLogger(SimulatedTS.class.getName()).log(Level.SEVERE, null, ex);
        }

        return averagedDynamics;
    }

    /**
     * Exports the simulation data to plain text.
     *
     * @param fileName the path file of the exported file
     *
     * @throws IOException occurs whenever the specified fileName is invalid or
     * unavailable for writing operations
     */
    public void exportToTxt(String fileName) throws IOException {
        FileOutputStream txtStream = new FileOutputStream(fileName);
        PrintStream fileTxt = new PrintStream(txtStream);
        fileTxt.print("Time (" + timeUM + ")");
        for (int iVar = 0; iVar < savedVars.size(); iVar++) {
            fileTxt.print("\t" + savedVars.get(iVar));
        }
        fileTxt.print("\n");
        for (int step = 0; step < timeList.size(); step++) {
            fileTxt.print(timeList.get(step));
            for (int iVar = 0; iVar < savedVars.size(); iVar++) {
                fileTxt.print("\t" + stateList.get(step)[iVar]);
            }
            fileTxt.print("\n");
        }
        fileTxt.close();
        txtStream.close();
        if (fileTxt.checkError()) {
            throw new IOException("I/O error while writing " + fileName);
        }
    }

    /**
     * Exports the simulation data to Microsoft Excel (xls).
     *
     * @param fileName the path file of the exported file
     *
     * @throws IOException occurs whenever the specified fileName is invalid or
     * unavailable for writing operations, or the excel file can not be written
     * for whatever reason
     */
    public void exportToExcel(String fileName) throws IOException {
        try {
            File file = new File(fileName);
            WorkbookSettings wbSettings = new WorkbookSettings();
            wbSettings.setLocale(new Locale("en", "EN"));

            WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
            workbook.createSheet("Report", 0);
            WritableSheet excelSheet = workbook.getSheet(0);
            WritableFont times12pt = new WritableFont(WritableFont.TIMES, 12);

            WritableCellFormat times = new WritableCellFormat(times12pt);
            times.setWrap(true);

            WritableFont times12ptBold = new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD, false,
                    UnderlineStyle.NO_UNDERLINE);
            WritableCellFormat timesBold = new WritableCellFormat(times12ptBold);
            timesBold.setWrap(true);

            CellView cv = new CellView();
            cv.setFormat(times);
            cv.setFormat(timesBold);
            cv.setAutosize(true);

            // Write a few headers, time header field
            Label label = new Label(0, 0, "Time (" + timeUM + ")", timesBold);
            excelSheet.addCell(label);
            //fill in the names of the saved variables
            for (int iVar = 0; iVar < savedVars.size(); iVar++) {
                label = new Label(iVar+1, 0, savedVars.get(iVar), timesBold);
                excelSheet.addCell(label);
            }
            for (int step = 0; step < timeList.size(); step++) {
                jxl.write.Number number = new jxl.write.Number(0, step + 1, timeList.get(step), times);
                excelSheet.addCell(number);
                
                for (int iVar = 0; iVar < savedVars.size(); iVar++) {
                    number = new jxl.write.Number(iVar+1, step + 1, stateList.get(step)[iVar], times);
                    excelSheet.addCell(number);
                }
            }
            workbook.write();
            workbook.close();
        } catch (WriteException e) {
            throw new IOException("I/O error during the creation of the excel document: " + e.getMessage());
        }
    }
}
