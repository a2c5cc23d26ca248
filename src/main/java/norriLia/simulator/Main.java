package norriLia.simulator;

import norriLia.library.Model;
import norriLia.library.SimulatedTS;
import norriLia.library.SimulationStoppedException;
import norriLia.library.Simulator;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Console runner: simulates a model file with one algorithm, prints the progress with a
 * PercentageInspector and writes the time series to a file.
 */
public class Main {

    private static final String USAGE =
            "usage: java -cp <jar> norriLia.simulator.Main <model file> <output file> <algorithm> <tMax> <time sampling> [parameters]\n"
            + "  euler <dT>\n"
            + "  rk45  <initial dT> <max error>\n"
            + "  dm    <simulations>\n"
            + "  rssa  <simulations> <delta> <epsilon>\n"
            + "  hrssa <simulations> <delta> <epsilon> <gamma> <theta> <dT>\n"
            + "An output file ending in .xls is written as Excel, any other as tab-separated text.";

    /** the parameters of each algorithm, one character each: 'd' a double, 'i' an int */
    private static final Map<String, String> PARAMETERS =
            Map.of("euler", "d", "rk45", "dd", "dm", "i", "rssa", "idi", "hrssa", "idiiid");

    public static void main(String[] args) throws IOException, InterruptedException {
        String types = PARAMETERS.get(args.length < 5 ? "" : args[2]);
        if (types == null || args.length != 5 + types.length()) {
            exit(USAGE);
        }
        int tMax = 0;
        double tsSampling = 0;
        double[] p = new double[types.length()];
        try {
            tMax = Integer.parseInt(args[3]);
            tsSampling = Double.parseDouble(args[4]);
            for (int i = 0; i < p.length; i++) {
                p[i] = (types.charAt(i) == 'i') ? Integer.parseInt(args[5 + i]) : Double.parseDouble(args[5 + i]);
            }
        } catch (NumberFormatException ex) {
            exit(USAGE);
        }

        Model m = null;
        try {
            m = Model.createFromFile(args[0]);
        } catch (ParseException ex) {
            exit(ex.getMessage());
        } catch (IOException ex) {
            exit(ex.toString());
        }
        Simulator s = new Simulator(m);
        // a daemon, so that it keeps no failed run alive
        Thread inspector = new Thread(new PercentageInspector(s));
        inspector.setDaemon(true);
        inspector.start();

        SimulatedTS ts = null;
        try {
            switch (args[2]) {
                case "euler":
                    ts = s.simEuler(tMax, p[0], tsSampling);
                    break;
                case "rk45":
                    ts = s.simRK45(tMax, p[0], p[1], tsSampling);
                    break;
                case "dm":
                    ts = s.simDM((int) p[0], tMax, tsSampling);
                    break;
                case "rssa":
                    ts = s.simRSSA((int) p[0], tMax, p[1], (int) p[2], tsSampling);
                    break;
                default:
                    ts = s.simHRSSA((int) p[0], tMax, p[1], (int) p[2], (int) p[3], (int) p[4], p[5], tsSampling);
            }
        } catch (ExecutionException ex) {
            exit("\n" + ex.getCause().getMessage());
        } catch (SimulationStoppedException | RuntimeException ex) {
            exit("\n" + ex.getMessage());
        }
        // the inspector ends once it has printed 100%
        inspector.join();
        // before the export, so that a file that can't be written keeps no pool thread alive
        s.shutDown();

        if (args[1].endsWith(".xls")) {
            ts.exportToExcel(args[1]);
        } else {
            ts.exportToTxt(args[1]);
        }
    }

    /**
     * Prints the message to standard error and exits with status 1.
     */
    private static void exit(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
