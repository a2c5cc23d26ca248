package norriLia.simulator.gui;

/**
 * The Advanced Options window of the Euler method.
 */
public class OptionsEuler extends OptionsFrame {

    /** the values confirmed last, in the order of the fields */
    private static final String[] VALUES = {"0.001"};

    public OptionsEuler() {
        super("Euler", new String[] {"Integration step (dT):"}, "d", VALUES);
    }

    public String getDTEuler() {
        return VALUES[0];
    }
}
