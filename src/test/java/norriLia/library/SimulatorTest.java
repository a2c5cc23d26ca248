/*
 * Runs every Simulator algorithm on one model and checks conservation and the equilibrium. It also
 * covers saving a subset of variables, an unknown variable, the step limit, an Euler step too
 * large to stay positive, and stopping, pausing and resuming a run on another thread. JUnit builds
 * a new instance, and so a new Simulator, for each test.
 */
package norriLia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;

/**
 * Each algorithm on A <-> B (A to B at rate 2, back at rate 1): A + B stays 1000 and A nears its
 * equilibrium of 1000/3.
 */
public class SimulatorTest {

    private final Simulator s;

    public SimulatorTest() throws Exception {
        s = new Simulator(new Model("c\nvolume = L, time = s\nc\nvolume = 1\nabundances A = 1000, B = 0\n"
                + "A -> B rate 2\nB -> A rate 1\n"));
    }

    @After
    public void shutDown() {
        // Shuts the simulator down after each test so its pool threads do not outlive the test.
        s.shutDown();
    }

    private static void assertNearsEquilibrium(SimulatedTS ts, double tolerance) {
        for (double[] state : ts.getDynamicsTs()) {
            // an averaged stochastic series rounds each variable on its own, so the sum may be off by one
            assertEquals(1000, state[0] + state[1], 1);
        }
        // Deterministic runs must come within 0.5, and averages of 20 stochastic runs within 25.
        // The last sample must reach tMax 5.
        assertEquals(1000 / 3.0, ts.getLastState()[0], tolerance);
        assertTrue(ts.getLastTimeInstant() >= 5);
    }

    @Test
    public void everyAlgorithmConservesAndNearsTheEquilibrium() throws Exception {
        assertNearsEquilibrium(s.simEuler(5, 0.001, 0.1), 0.5);
        assertNearsEquilibrium(s.simRK45(5, 0.001, 0.001, 0.1), 0.5);
        // The order is the number of simulations, then tMax, then the algorithm's parameters (for
        // RSSA delta and epsilon, for HRSSA also gamma, theta and dT), then the sampling period.
        assertNearsEquilibrium(s.simDM(20, 5, 0.1), 25);
        assertNearsEquilibrium(s.simRSSA(20, 5, 0.1, 10, 0.1), 25);
        assertNearsEquilibrium(s.simHRSSA(20, 5, 0.1, 10, 10, 10, 0.01, 0.1), 25);
    }

    @Test
    public void subsetOfVariablesAndAnUnknownOne() throws Exception {
        // The overload that takes a variable list stores only B@c, so each state holds one value.
        SimulatedTS ts = s.simDM(5, Arrays.asList("B@c"), 1, 0.1);
        assertEquals(Arrays.asList("B@c"), ts.getSavedVariables());
        assertEquals(1, ts.stateSize());
        try {
            // The unknown variable fails inside the run, so its message arrives as the cause of an
            // ExecutionException.
            s.simEuler(Arrays.asList("Q@c"), 1, 0.01, 0.1);
            fail();
        } catch (ExecutionException ex) {
            assertTrue(ex.getCause().getMessage().contains("the variable \"Q@c\" is not defined in the model"));
        }
        // the failures of a run's other engines are not left behind for the next run
        Simulator twoThreads = new Simulator(new Model(s.toString()), 2);
        try {
            twoThreads.simDM(20, Arrays.asList("Q@c"), 1, 0.1);
            fail();
        } catch (ExecutionException ex) {
            // Waits so that the other engines have failed before the next run, which must then
            // finish with both variables.
            Thread.sleep(500);
            assertEquals(2, twoThreads.simDM(20, 1, 0.1).stateSize());
        } finally {
            twoThreads.shutDown();
        }
    }

    @Test
    public void maxNumberOfStepsEndsTheRunEarly() throws Exception {
        s.setMaxNumberOfSteps(10);
        // Ten Euler steps of 0.001 end the run at time 0.01 instead of tMax 1.
        assertEquals(0.01, s.simEuler(1, 0.001, 0.001).getLastTimeInstant(), 1e-12);
    }

    @Test
    public void eulerWithTooLargeAStepFails() throws Exception {
        try {
            // With mass action, dA/dt starts at -2 * 1000, so one step of 1 takes A from 1000 to
            // 1000 - 2000 = -1000.
            s.simEuler(1, 1, 0.1);
            fail();
        } catch (ExecutionException ex) {
            assertTrue(ex.getCause().getMessage().startsWith("A model variable reached a negative value during the simulation."));
        }
    }

    /** Starts a long Euler run on a thread of its own and waits until it has stored some samples. */
    private FutureTask<SimulatedTS> startLongRun(int tMax) throws Exception {
        // A step of 0.001 with a sampling period of 10 gives a long run. Polling until the
        // percentage passes 0.01 makes sure the run is under way before the caller stops or pauses
        // it.
        FutureTask<SimulatedTS> run = new FutureTask<SimulatedTS>(() -> s.simEuler(tMax, 0.001, 10));
        new Thread(run).start();
        while (s.getCompletedPercentage() < 0.01) {
            Thread.sleep(1);
        }
        return run;
    }

    @Test
    public void stopGivesThePartialResults() throws Exception {
        // tMax 1000000 keeps the run from finishing first. The stop surfaces as a
        // SimulationStoppedException whose partial series ends strictly between 0 and tMax.
        FutureTask<SimulatedTS> run = startLongRun(1000000);
        s.stopSimulation();
        try {
            run.get();
            fail();
        } catch (ExecutionException ex) {
            SimulatedTS partial = ((SimulationStoppedException) ex.getCause()).getPartialResults();
            assertTrue(partial.getLastTimeInstant() > 0 && partial.getLastTimeInstant() < 1000000);
        }
    }

    @Test
    public void pauseThenResumeCompletes() throws Exception {
        FutureTask<SimulatedTS> run = startLongRun(5000);
        s.pauseSimulation();
        assertTrue(s.isSimulationPaused());
        // The first wait gives the pause time to take hold before the percentage is read. The
        // second wait must then leave that percentage unchanged.
        Thread.sleep(100);
        double paused = s.getCompletedPercentage();
        Thread.sleep(300);
        assertEquals(paused, s.getCompletedPercentage(), 0);
        s.resumeSimulation();
        // After resuming, the run finishes at tMax 5000 and reports 100%.
        assertEquals(5000, run.get().getLastTimeInstant(), 0);
        assertEquals(100, s.getCompletedPercentage(), 0);
    }
}
