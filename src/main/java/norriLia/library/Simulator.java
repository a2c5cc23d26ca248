package norriLia.library;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Simulator is the class responsible for managing the simulation of a model.
 * Simulator allows to control both deterministic and stochastic processes, and 
 * parallelizes as much as possible the efforts in order to sample as many 
 * statistical samples as possible.
 * Starting an instance of Simulator require the container to be provided, and 
 * in fact there is no default constructor.
 */
public class Simulator {
    /**
     * Shared by every engine; each engine gets the same model instance at construction.
     */
    private final Model model;

    /**
     * Copied into the engines when a simulation starts, so a change only affects the next run.
     */
    private int maxStepN;

    // Multi-thread initializers
    private final int nThreads; // total number of threads
    /** minimum number of simulations per thread to prevent idle threads */
    private final int MIN_SIMULATION_NUMBER_FOR_THREAD = 10;
    /**
     * Engines are built once and reused by every run. Each sim method overwrites their settings,
     * so only one simulation should run on this Simulator at a time.
     */
    private final SimulationEngine[] threadList;
    /**
     * One slot per active task of the current run, written by the engines and averaged for
     * progress.
     */
    private double[] donePercentage;
    private final ExecutorService eservice;
    private final CompletionService<SimulatedTS[]> cservice;

    /**
     * Constructor for the Simulator class.
     * @param m model to be simulated
     */
    public Simulator(Model m) {
        // The first thread count is taken from the number of available processors.
        model = m;
        maxStepN = Integer.MAX_VALUE;
        // Start with one zeroed slot so that progress read before any run is 0 rather than the NaN
        // an empty array would give.
        resetCompletedPercentage(1);
        nThreads = Runtime.getRuntime().availableProcessors();
        eservice = Executors.newFixedThreadPool(nThreads);
        cservice = new ExecutorCompletionService<>(eservice);
        threadList = new SimulationEngine[nThreads];
        for (int iThread = 0; iThread < nThreads; iThread++) {
            threadList[iThread] = new SimulationEngine(m, this, iThread);
        }
    }

    /**
     * Constructor for the Simulator class, with user-specified number of
     * threads.
     * @param m model to be simulated
     * @param nThreads number of threads used for the simulations
     */
    public Simulator(Model m, int nThreads) {
        model = m;
        maxStepN = Integer.MAX_VALUE;
        resetCompletedPercentage(1);
        this.nThreads = nThreads;
        // newFixedThreadPool rejects a thread count of zero or less, so nThreads must be at least
        // 1.
        eservice = Executors.newFixedThreadPool(nThreads);
        cservice = new ExecutorCompletionService<>(eservice);
        threadList = new SimulationEngine[nThreads];
        for (int iThread = 0; iThread < nThreads; iThread++) {
            threadList[iThread] = new SimulationEngine(m, this, iThread);
        }
    }

    /**
     * Makes a call to the internal executor to shut down the thread pool.
     */
    public void shutDown() {
        // Pool threads are not daemon threads, so the JVM keeps running until this is called. Any
        // later simulation call is rejected by the executor.
        eservice.shutdown();
    }

    public void setMaxNumberOfSteps(int maxN) {
        maxStepN = maxN;
    }

    public int getMaxNumberOfSteps() {
        return maxStepN;
    }

    /**
     * Returns the string representation of the simulated model.
     * @return string representation of the model
     */
    @Override
    public String toString() {
        return model.toString();
    }

    /**
     * Returns the amount of simulations already performed, in percentage over
     * the total number of simulations to be performed, as a  value in [0,100].
     * The returned value is not related to the production of output, but to the
     * amount of computational effort, therefore the actual amount of results
     * may lag behind this indicator.
     * @return the average completed percentage of the active tasks
     */
    public double getCompletedPercentage() {
        // This is the plain mean over active tasks, which weighs each task equally even when their
        // simulation counts differ by one. The result is capped at 100, so callers polling for
        // completion can test for exactly 100.
        double avgPerc;
        
        avgPerc = 0;
        for (int iSim = 0; iSim < donePercentage.length; iSim++) {
            avgPerc +=  donePercentage[iSim];
        }
        avgPerc /= donePercentage.length;
        if (avgPerc < 100) {
            return avgPerc;
        } else {
            return 100;
        }
    }

    /**
     * iTask must be below the number of active tasks of the current run, because the array is
     * resized to that count before tasks are submitted.
     */
    protected void setCompletedPercentage(int iTask, double p) {
        donePercentage[iTask] = p;
    }

    private void resetCompletedPercentage(int nActiveSimTasks) {
        // A new array per run, so progress from a previous run never leaks into the average.
        donePercentage = new double[nActiveSimTasks];
    }

    /**
     * Performs a simulation with forward Euler method on the given model. The 
     * model is integrated with a fixed time step dT, and samples of simulation
     * are check against a sampling time as soon as possible.
     * 
     * @param tMax maximum integration time
     * @param dT integration step
     * @param tsSampling period for sampling trajectory
     * @return the simulated time-series
     * @throws ExecutionException in case that one of the concurrent simulations
     * has generated an exception during its execution
     * @throws SimulationStoppedException 
     */
    public SimulatedTS simEuler(int tMax, double dT, double tsSampling) 
            throws ExecutionException, SimulationStoppedException {
        return simEuler(model.getVariables(), tMax, dT, tsSampling);
    }

    /**
     * Performs a simulation with forward Euler method on the given model. The 
     * model is integrated with a fixed time step dT, and only a subset of 
     * defined variables are returned by the simulation. Samples of simulation
     * are check against a sampling time as soon as possible.
     * 
     * @param varsToBeSaved the list of variable names to be returned by the 
     * simulation
     * @param tMax maximum integration time
     * @param dT integration step
     * @param tsSampling period for sampling trajectory
     * @return the simulated time-series
     * @throws ExecutionException in case that one of the concurrent simulations
     * has generated an exception during its execution
     * @throws SimulationStoppedException 
     */
    public SimulatedTS simEuler(List<String> varsToBeSaved, int tMax, double dT,
            double tsSampling) 
            throws ExecutionException, SimulationStoppedException {
        // Deterministic methods run one simulation on engine 0 only; the other engines stay idle.
        int nSim = 1;
        int nActiveSimTasks, nSimForTask;
        
        nActiveSimTasks = 1;
        nSimForTask =nSim;
        threadList[0].simulationAlgorithm = SimulationEngine.EULER;
        threadList[0].maxStepN = maxStepN;
        threadList[0].varsToBeSaved = varsToBeSaved;
        threadList[0].tMax = tMax;
        threadList[0].dT = dT;
        threadList[0].tsSampling = tsSampling;
        threadList[0].nSim = nSimForTask;
        
        // executeSimulations returns exactly nSim series here, so index 0 is the only result.
        return executeSimulations(nSim, nActiveSimTasks)[0];
    }

    /**
     * Performs a simulation with Runge-Kutta-45 algorithm on the given model. 
     * The model is integrated with an adaptive time step based on the required
     * error margin for the computation of integrals.
     * Samples of simulation are check against a sampling time as soon as 
     * possible.
     * 
     * @param tMax maximum integration time
     * @param initialDT starting integration step
     * @param maxErr the maximum allowed error between intermediate functions' 
     * estimates
     * @param tsSampling period for sampling trajectory
     * @return the simulated time-series
     * @throws ExecutionException in case that one of the concurrent simulations
     * has generated an exception during its execution
     * @throws SimulationStoppedException 
     */
    public SimulatedTS simRK45(int tMax, double initialDT, double maxErr,
            double tsSampling) 
            throws ExecutionException, SimulationStoppedException {
        return simRK45(model.getVariables(), tMax, initialDT, maxErr,
                       tsSampling);
    }

    /**
     * Performs a simulation with Runge-Kutta-45 algorithm on the given model. 
     * The model is integrated with an adaptive time step based on the required
     * error margin for the computation of integrals, and only a subset of 
     * defined variables are returned by the simulation. Samples of simulation
     * are check against a sampling time as soon as possible.
     * 
     * @param varsToBeSaved the list of variable names to be returned by the 
     * simulation
     * @param tMax maximum integration time
     * @param initialDT starting integration step
     * @param maxErr the maximum allowed error between intermediate functions' 
     * estimates
     * @param tsSampling period for sampling trajectory
     * @return the simulated time-series
     * @throws ExecutionException in case that one of the concurrent simulations
     * has generated an exception during its execution
     * @throws SimulationStoppedException 
     */
    public SimulatedTS simRK45(List<String> varsToBeSaved, int tMax, 
            double initialDT, double maxErr, double tsSampling) 
            throws ExecutionException, SimulationStoppedException {
        int nSim = 1;
        int nActiveSimTasks, nSimForTask;
        
        nActiveSimTasks = 1;
        nSimForTask = nSim;
        threadList[0].simulationAlgorithm = SimulationEngine.RK45;
        threadList[0].maxStepN = maxStepN;
        threadList[0].varsToBeSaved = varsToBeSaved;
        threadList[0].tMax = tMax;
        threadList[0].RK45InitialDStep = initialDT;
        threadList[0].RK45MaxErr = maxErr;
        threadList[0].tsSampling = tsSampling;
        threadList[0].nSim  = nSimForTask;
        
        return executeSimulations(nSim, nActiveSimTasks)[0];
    }

    /**
     * Performs multiple realizations of the processes of the given model with a
     * Gillespie-Direct-Method algorithm. Each simulation is performed by a 
     * different thread until all simulations are completed. The results are 
     * then summed and averaged. Samples of simulation are check against a 
     * sampling time as soon as possible.
     * 
     * @param nSim number of Gillespie realizations to be performed
     * @param tMax maximum simulation time
     * @param tsSampling period for sampling trajectory
     * @return the simulated time-series, averaged among all realizations
     * @throws ExecutionException in case that one of the concurrent simulations
     * has generated an exception during its execution
     * @throws SimulationStoppedException 
     */
    public SimulatedTS simDM(int nSim, int tMax, double tsSampling) 
            throws ExecutionException, SimulationStoppedException {
        return simDM(nSim, model.getVariables(), tMax, tsSampling);
    }

    /**
     * Performs multiple realizations of the processes of the given model with a
     * Gillespie-Direct-Method algorithm. Each simulation is performed by a 
     * different thread until all simulations are completed. The results are 
     * then summed and averaged, and only a subset of defined variables are 
     * returned by each simulation. Samples of simulation are check against a 
     * sampling time as soon as possible.
     * 
     * @param nSim number of Gillespie realizations to be performed
     * @param varsToBeSaved the list of variable names to be returned by the 
     * simulation
     * @param tMax maximum simulation time
     * @param tsSampling period for sampling trajectory
     * @return the simulated time-series, averaged among all realizations
     * @throws ExecutionException in case that one of the concurrent simulations
     * has generated an exception during its execution
     * @throws SimulationStoppedException 
     */
    public SimulatedTS simDM(int nSim, List<String> varsToBeSaved, int tMax,
            double tsSampling) 
            throws ExecutionException, SimulationStoppedException {
        SimulatedTS[] timeSeries;
        int nActiveSimTasks, residualSimulations, nSimForTask;
        
        // About one task per 10 simulations, plus one so that at least one task always runs. For
        // example, nSim = 25 gives 3 tasks and nSim = 5 gives 1. The count is capped by the thread
        // count.
        nActiveSimTasks = nSim / MIN_SIMULATION_NUMBER_FOR_THREAD + 1;
        if (nActiveSimTasks > nThreads) {
            nActiveSimTasks = nThreads;
        }
        
        // The remainder goes one extra simulation each to the first tasks. For example, 25 over 3
        // tasks gives 9, 8, 8. The per-task counts always sum to nSim, which sizes the result
        // array. nSim = 0 still starts one task with no simulations.
        nSimForTask = nSim / nActiveSimTasks;
        residualSimulations = nSim % nActiveSimTasks;
        for (int iTask = 0; iTask < nActiveSimTasks; iTask++) {
            // set all parameters for each simulator
            threadList[iTask].simulationAlgorithm = SimulationEngine.DM;
            threadList[iTask].maxStepN = maxStepN;
            threadList[iTask].varsToBeSaved = varsToBeSaved;
            threadList[iTask].tMax = tMax;
            threadList[iTask].tsSampling = tsSampling;

            if (iTask < residualSimulations) {
                threadList[iTask].nSim = nSimForTask + 1;
            } else {
                threadList[iTask].nSim = nSimForTask;
            }
        }

        timeSeries = executeSimulations(nSim, nActiveSimTasks);
        
        // compute the final average of time series
        return SimulatedTS.getAveragedDynamics(timeSeries, true);
    }

    /**
     * Performs multiple realizations of the processes of the given model with a
     * random Sequential Search Algorithm. Each simulation is performed by a 
     * different thread until all simulations are completed. The results are 
     * then summed and averaged. Samples of simulation are check against a 
     * sampling time as soon as possible.
     * 
     * @param nSim number of SSA realizations to be performed
     * @param tMax maximum simulation time
     * @param delta time-scale separation index: minimum number of firings that
     * makes an event be considered as a fast process
     * @param epsilon maximum relative change index: maximum change tolerated in
     * the number of firings of a slow process when the model is re-evaluated
     * @param tsSampling period for sampling trajectory
     * @return the simulated time-series, averaged among all realizations
     * @throws ExecutionException in case that one of the concurrent simulations
     * has generated an exception during its execution
     * @throws SimulationStoppedException 
     */
    public SimulatedTS simRSSA(int nSim, int tMax, double delta, int epsilon, 
            double tsSampling) 
            throws ExecutionException, SimulationStoppedException {
        return simRSSA(nSim, model.getVariables(), tMax, delta, epsilon, 
                       tsSampling);
    }

    /**
     * Performs multiple realizations of the processes of the given model with a
     * random Sequential Search Algorithm. Each simulation is performed by a 
     * different thread until all simulations are completed. The results are 
     * then summed and averaged, and only a subset of defined variables are 
     * returned by each simulation. Samples of simulation are check against a 
     * sampling time as soon as possible.
     * 
     * @param nSim number of SSA realizations to be performed
     * @param varsToBeSaved the list of variable names to be returned by the 
     * simulation
     * @param tMax maximum simulation time
     * @param delta time-scale separation index: minimum number of firings that
     * makes an event be considered as a fast process
     * @param epsilon maximum relative change index: maximum change tolerated in
     * the number of firings of a slow process when the model is re-evaluated
     * @param tsSampling period for sampling trajectory
     * @return the simulated time-series, averaged among all realizations
     * @throws ExecutionException in case that one of the concurrent simulations
     * has generated an exception during its execution
     * @throws SimulationStoppedException 
     */
    public SimulatedTS simRSSA(int nSim, List<String> varsToBeSaved, int tMax, 
            double delta, int epsilon, double tsSampling) 
            throws ExecutionException, SimulationStoppedException {
        SimulatedTS[] timeSeries;
        double[] deltaV;
        int nActiveSimTasks, residualSimulations, nSimForTask;
        
        // Same split rule as simDM.
        nActiveSimTasks = nSim / MIN_SIMULATION_NUMBER_FOR_THREAD + 1;
        if (nActiveSimTasks > nThreads) {
            nActiveSimTasks = nThreads;
        }
        
        nSimForTask = nSim / nActiveSimTasks;
        residualSimulations = nSim % nActiveSimTasks;
        // Sized to every model variable, not just varsToBeSaved, with the same delta for each.
        deltaV = new double[model.getVariables().size()];
        Arrays.fill(deltaV, delta);
        // TODO here we should run a pilot simulation to decide on parameters
        for (int iTask = 0; iTask < nActiveSimTasks; iTask++) {
            // set all parameters for each simulator
            threadList[iTask].simulationAlgorithm = SimulationEngine.RSSA;
            threadList[iTask].maxStepN = maxStepN;
            threadList[iTask].varsToBeSaved = varsToBeSaved;
            threadList[iTask].tMax = tMax;
            // Every task gets the same array instance.
            threadList[iTask].delta = deltaV;
            threadList[iTask].epsilon = epsilon;
            threadList[iTask].tsSampling = tsSampling;

            if (iTask < residualSimulations) {
                threadList[iTask].nSim = nSimForTask + 1;
            } else {
                threadList[iTask].nSim = nSimForTask;
            }
        }

        timeSeries = executeSimulations(nSim, nActiveSimTasks);

        // compute the final average of time series
        return SimulatedTS.getAveragedDynamics(timeSeries, true);
    }

    /**
     * Performs multiple realizations of the processes of the given model with a
     * random Sequential Search Algorithm and fixed time steps for intermediate
     * evaluation. Each simulation is performed by a different thread until all
     * simulations are completed. The results are then summed and averaged. 
     * Samples of simulation are check against a sampling time as soon as 
     * possible.
     * 
     * @param nSim number of hybrid-SSA realizations to be performed
     * @param tMax maximum simulation time
     * @param delta time-scale separation index: minimum number of firings that
     * makes an event be considered as a fast process
     * @param epsilon maximum relative change index: maximum change tolerated in
     * the number of firings of a slow process when the model is re-evaluated
     * @param gamma
     * @param theta
     * @param dT
     * @param tsSampling period for sampling trajectory
     * @return the simulated time-series, averaged among all realizations
     * @throws ExecutionException in case that one of the concurrent simulations
     * has generated an exception during its execution
     * @throws SimulationStoppedException 
     */
    public SimulatedTS simHRSSA(int nSim, int tMax, double delta, int epsilon,
            int gamma, int theta, double dT, double tsSampling) 
            throws ExecutionException, SimulationStoppedException {
        return simHRSSA(nSim, model.getVariables(), tMax, delta, epsilon, gamma, 
                        theta, dT, tsSampling);
    }

    /**
     * Performs multiple realizations of the processes of the given model with a
     * random Sequential Search Algorithm and fixed time steps for intermediate
     * evaluation. Each simulation is performed by a different thread until all
     * simulations are completed. The results are then summed and averaged, and 
     * only a subset of defined variables are returned by each simulation. 
     * Samples of simulation are check against a sampling time as soon as 
     * possible.
     * 
     * @param nSim number of hybrid-SSA realizations to be performed
     * @param varsToBeSaved the list of variable names to be returned by the 
     * simulation
     * @param tMax maximum simulation time
     * @param delta time-scale separation index: minimum number of firings that
     * makes an event be considered as a fast process
     * @param epsilon maximum relative change index: maximum change tolerated in
     * the number of firings of a slow process when the model is re-evaluated
     * @param gamma
     * @param theta
     * @param dT
     * @param tsSampling period for sampling trajectory
     * @return the simulated time-series, averaged among all realizations
     * @throws ExecutionException in case that one of the concurrent simulations
     * has generated an exception during its execution
     * @throws SimulationStoppedException 
     */
    public SimulatedTS simHRSSA(int nSim, List<String> varsToBeSaved, int tMax, 
            double delta, int epsilon, int gamma, int theta, double dT, 
            double tsSampling) 
            throws ExecutionException, SimulationStoppedException {
        SimulatedTS[] timeSeries;
        double[] deltaV;
        int nActiveSimTasks, residualSimulations, nSimForTask;
        
        // Same split rule as simDM.
        nActiveSimTasks = nSim / MIN_SIMULATION_NUMBER_FOR_THREAD + 1;
        if (nActiveSimTasks > nThreads) {
            nActiveSimTasks = nThreads;
        }
        
        nSimForTask = nSim / nActiveSimTasks;
        residualSimulations = nSim % nActiveSimTasks;
        deltaV = new double[model.getVariables().size()];
        Arrays.fill(deltaV, delta);
        // TODO here we should run a pilot simulation to decide on parameters
        for (int iTask = 0; iTask < nActiveSimTasks; iTask++) {
            // set all parameters for each simulator
            threadList[iTask].simulationAlgorithm = SimulationEngine.HRSSA;
            threadList[iTask].maxStepN = maxStepN;
            threadList[iTask].varsToBeSaved = varsToBeSaved;
            threadList[iTask].tMax = tMax;
            threadList[iTask].delta = deltaV;
            threadList[iTask].epsilon = epsilon;
            threadList[iTask].gamma = gamma;
            threadList[iTask].theta = theta;
            threadList[iTask].dT = dT;
            threadList[iTask].tsSampling = tsSampling;

            if (iTask < residualSimulations) {
                threadList[iTask].nSim = nSimForTask + 1;
            } else {
                threadList[iTask].nSim = nSimForTask;
            }
        }

        timeSeries = executeSimulations(nSim, nActiveSimTasks);

        // compute the final average of time series
        return SimulatedTS.getAveragedDynamics(timeSeries, false);
    }

    /**
     * Submits the first nActiveSimTasks engines and collects every series they produce into one
     * array of length nSim. If any task was stopped, the finished series are dropped and a
     * SimulationStoppedException is thrown carrying the partial series instead.
     */
    private SimulatedTS[] executeSimulations(int nSim, int nActiveSimTasks)
        throws ExecutionException, SimulationStoppedException {
        SimulatedTS[] timeSeries;
        SimulatedTS[] partialResults;
        ExecutionException failure = null;
        boolean interrupted = false;
        
        timeSeries = new SimulatedTS[nSim];
        partialResults = new SimulatedTS[nActiveSimTasks];
        // Must happen before submitting, so engines writing their progress index into the new
        // array.
        resetCompletedPercentage(nActiveSimTasks);

        // submit one task per active simulation engine
        for (int iTask = 0; iTask < nActiveSimTasks; iTask++) {
            cservice.submit(threadList[iTask]);
        }

        // wait for the termination and retrieve the results
        int tsIndex = 0;
        int partialResIndex = 0;
        // Results arrive in completion order, not task order, so series positions do not map to
        // engines.
        for (int iTask = 0; iTask < nActiveSimTasks; iTask++) {
            // take the first terminated simulation and saves the results
            try {
                // take() blocks until some task finishes; get() rethrows an engine failure wrapped
                // in ExecutionException.
                SimulatedTS[] ts = cservice.take().get();
                for (SimulatedTS t : ts) {
                    timeSeries[tsIndex] = t;
                    tsIndex++;
                }
            } catch (InterruptedException ex) {
                // The wait for this task is taken again, so no result is left queued for a later
                // run; the interrupt is restored once every task has been drained.
                ex.printStackTrace();
                interrupted = true;
                iTask--;
            } catch (ExecutionException ex) {
                // A stop request is not treated as a failure: its partial series are kept and
                // reported together after all tasks are drained. Any other cause stops the other
                // engines and is thrown once their results are drained too.
                if (ex.getCause() instanceof SimulationStoppedException) {
                    // Slots for tasks that completed normally stay null in partialResults.
                    partialResults[partialResIndex] = 
                            ((SimulationStoppedException)ex.getCause())
                            .getPartialResults();
                    partialResIndex++;
                } else if (failure == null) {
                    stopSimulation();
                    failure = ex;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (failure != null) {
            throw failure;
        }
        
        // A stop takes precedence over the count check, since stopped tasks contribute no full
        // series.
        if (partialResIndex > 0) {
            throw new SimulationStoppedException("The simulation process has "
                + "been prematurely stopped.", partialResults);
        } else if (tsIndex != nSim) {
            // Reached when fewer series came back than were requested.
            throw new RuntimeException("One or more simulations have been "
                    + "lost during the retrieval of results");
        }
        
        return timeSeries;
    }

    /**
     * Stops the simulation. Each simulation process will run until its last 
     * step is performed, then the whole simulation is stopped and a 
     * SimulationStoppedException is thrown, with the time-series computed up to
     * this moment.
     */
    public void stopSimulation() {
        // Applied to every engine, including ones not active in the current run.
        for (SimulationEngine engine: threadList) {
            engine.stop();
        }
    }

    /**
     * Pauses the simulation. Each simulation process will be interrupted after
     * finishing its last step, so the results up to this point are still
     * available from each engine.
     */
    public void pauseSimulation() {
        for (SimulationEngine engine: threadList) {
            engine.pause();
        }
    }

    /**
     * Returns a boolean value indicating whether the simulation has been 
     * effectively paused. All engines need to fully stop in order for this 
     * method to return "true".
     * @return true if every engine is paused
     */
    public boolean isSimulationPaused() {
        boolean isPaused = true;
        for (SimulationEngine engine: threadList) {
            // Short-circuits: once one engine reports not paused, the rest are not queried. Idle
            // engines count too.
            isPaused = isPaused && engine.isPaused();
        }
        return isPaused;
    }

    /**
     * Resumes a simulation that was paused. If there these are no paused 
     * engines, nothing happens.
     */
    public void resumeSimulation() {
        for (SimulationEngine engine: threadList) {
            engine.resume();
        }
    }
}
