package norriLia.simulator.gui;

/**
 * The Advanced Options window of the RSSA.
 */
public class OptionsRSSA extends OptionsFrame {

    /** the values confirmed last, in the order of the fields */
    private static final String[] VALUES = {"10", "0.1", "10", Integer.toString(Runtime.getRuntime().availableProcessors())};

    public OptionsRSSA() {
        super("RSSA", new String[] {"Number of simulations:", "Delta:", "Epsilon:", "Number of threads:"}, "ndin", VALUES);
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

    public String getNThread() {
        return VALUES[3];
    }
}
