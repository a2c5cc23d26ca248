/*
 * Signals a stopped simulation and may carry a partial time series; the array constructor keeps
 * the run whose first-to-last time span is longest, or null when none qualifies.
 */
package norriLia.library;

public class SimulationStoppedException extends Exception {

    private final SimulatedTS partialResults;

    protected SimulationStoppedException(String message) {
        super(message);
        this.partialResults = null;
    }

    protected SimulationStoppedException(String message, SimulatedTS pResults) {
        super(message);
        this.partialResults = pResults;
    }

    protected SimulationStoppedException(String message, SimulatedTS[] pResults) {
        super(message);
        if (pResults != null && pResults.length > 0) {
            // Starting from index -1 and span 0 means only a non-null run with a strictly positive
            // span can win; an empty series has span 0 (-1 minus -1), and on ties the earlier
            // index is kept.
            int longestSimIndex = -1;
            double longestSimTime = 0;
            for (int iSim = 0; iSim < pResults.length; iSim++) {
                if (pResults[iSim] != null
                        && longestSimTime < (pResults[iSim].getLastTimeInstant() - pResults[iSim].getFirstTimeInstant())) {
                    longestSimTime = pResults[iSim].getLastTimeInstant() - pResults[iSim].getFirstTimeInstant();
                    longestSimIndex = iSim;
                }
            }
            if (longestSimIndex >= 0) {
                this.partialResults = pResults[longestSimIndex];
            } else {
                this.partialResults = null;
            }
        } else {
            this.partialResults = null;
        }
    }

    /**
     * Gets the partially computed simulation results, useful for inspecting the partial results
     * 
     * @return the partially computed simulation results
     */
    public SimulatedTS getPartialResults() {
        // May be null when no partial results were given or none qualified.
        return this.partialResults;
    }
}
