package norriLia.simulator.gui;

/**
 * The Advanced Options window of the Gillespie Direct Method.
 */
public class OptionDM extends OptionsFrame {

    /** the values confirmed last, in the order of the fields */
    private static final String[] VALUES = {"10", Integer.toString(Runtime.getRuntime().availableProcessors())};

    public OptionDM() {
        super("DM", new String[] {"Number of simulations:", "Number of threads:"}, "nn", VALUES);
    }

    public String getNSim() {
        return VALUES[0];
    }

    public String getNThread() {
        return VALUES[1];
    }
}
