/*
 * Advanced Options window of the HRSSA, with seven fields whose confirmed values stay in the
 * static VALUES array and are read back by index through the getters.
 */
package norriLia.simulator.gui;

/**
 * The Advanced Options window of the HRSSA.
 */
public class OptionsHRSSA extends OptionsFrame {

    /** the values confirmed last, in the order of the fields */
    private static final String[] VALUES = {"10", "0.1", "10", "10", "10", "0.01", Integer.toString(Runtime.getRuntime().availableProcessors())};

    public OptionsHRSSA() {
        // "ndiiidn" pairs by index with the labels and VALUES: the simulation and thread counts
        // must be ints of at least 1, Delta and dT doubles, and Epsilon, Gamma and Theta any int.
        super("HRSSA", new String[] {"Number of simulations:", "Delta:", "Epsilon:", "Gamma:", "Theta:", "Integration step (dT):", "Number of threads:"}, "ndiiidn", VALUES);
    }

    public String getNSim() {
        return VALUES[0];
    }

    public String getDelta() {
        return VALUES[1];
    }

    public String getEpsilon() {
        return VALUES[2];
    }

    public String getGamma() {
        return VALUES[3];
    }

    public String getTheta() {
        return VALUES[4];
    }

    public String getDt() {
        return VALUES[5];
    }

    public String getNThread() {
        return VALUES[6];
    }
}
