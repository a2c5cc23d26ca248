package norriLia.simulator.gui;

/**
 * The Advanced Options window of the Runge-Kutta-Fehlberg (RK45) method.
 */
public class OptionRK45 extends OptionsFrame {

    /** the values confirmed last, in the order of the fields */
    private static final String[] VALUES = {"0.001", "0.001"};

    public OptionRK45() {
        super("RK45", new String[] {"Initial integration step (dT):", "Maximum error:"}, "dd", VALUES);
    }

    public String getInitialDt() {
        return VALUES[0];
    }

    public String getMaxErr() {
        return VALUES[1];
    }
}
