/*
 * Runs one simulation task for a reaction model and returns one SimulatedTS per independent run,
 * using forward Euler, adaptive Runge-Kutta-Fehlberg 4(5), Gillespie's direct method, the
 * rejection-based SSA (RSSA) or a hybrid that integrates fast reactions with Euler steps and fires
 * slow ones with RSSA. The constructor precomputes per-reaction reactant and modified-variable
 * lists, per-variable dependency lists, scaled rate constants and the initial state, and the
 * algorithms read these shared structures. The caller sets the protected configuration fields
 * before call(). pause, resume and stop change volatile flags that every algorithm polls once per
 * step. Progress goes to the Simulator after each recorded point.
 */
package norriLia.library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Implementing Callable lets the engine run on another thread, for example through an
 * ExecutorService. call() returns nSim series, or throws SimulationStoppedException holding the
 * partly filled array when stop() is called.
 */
public class SimulationEngine implements Callable<SimulatedTS[]>
{
    /**
     * Supplies the stoichiometric matrices (rows are variables, columns are reactions), the rate
     * constants, the per-reaction volumes rVolumes and numMoleculesInAMole. It is assigned only in
     * the constructor.
     */
    private Model model;
    private final Simulator simulator;
    /**
     * Identifies this engine when completion percentages are reported to the simulator.
     */
    private final int iTask;
    /**
     * Caps the number of steps written per run. Every loop stops once numSimSteps reaches it, even
     * if currentTime is still below tMax.
     */
    protected int maxStepN;
    /**
     * Must hold one of the constants below. call() throws UnsupportedOperationException for any
     * other value.
     */
    protected int simulationAlgorithm;
    //algos available for simulating models
    protected static final int EULER = 1;
    protected static final int RK45 = 2;
    protected static final int DM = 3;
    protected static final int RSSA = 4;
    protected static final int HRSSA = 5;
    /**
     * This class never assigns the configuration fields from here down, so they must be set before
     * call(). Otherwise they keep Java defaults, and for example nSim 0 yields an empty result
     * array.
     */
    protected List<String> varsToBeSaved;
    /**
     * The final time is an int, while currentTime is a double compared against it. Runs that end
     * early are closed with a point at exactly tMax.
     */
    protected int tMax;
    /**
     * The fixed step of the Euler method. In the hybrid algorithms it is also the default
     * integration step and the time window of the fast/slow test aLow*dT < theta.
     */
    protected double dT;
    /**
     * Used as the step of the first RK45 attempt in each run. Later attempts rescale the previous
     * step.
     */
    protected double RK45InitialDStep;
    /**
     * The largest accepted per-unit-step difference between the fourth- and fifth-order RK45
     * estimates. It is also the tolerance for clamping small negative values to zero.
     */
    protected double RK45MaxErr;
    protected double tsSampling;
    /**
     * Relative half-width of the RSSA bounds, indexed by variable. For example, 0.1 gives bounds
     * of roughly X plus or minus 10%.
     */
    protected double[] delta;
    /**
     * Minimum absolute width of the bounds. It is an int, so epsilon/2 is integer division, and
     * epsilon 5 gives a half-width of 2.
     */
    protected int epsilon;
    /**
     * In the hybrid algorithms a reaction stays slow when a variable's lower bound is below gamma
     * times that variable's coefficient in the reaction.
     */
    protected int gamma;
    /**
     * Threshold on aLow*dT. A reaction below it is treated as slow, that is, stochastic.
     */
    protected int theta;
    protected int nSim;

    /**
     * Volatile so that writes from stop(), pause() or resume() on another thread are seen by the
     * running loop without further synchronisation.
     */
    private volatile boolean isPrematurelyStopped;
    private volatile boolean isPaused;

    //data structures for storing pre-computed values
    private double[] diffTermVett;                       //reactions
    /**
     * Each int[] holds {variable index, factorial of its reactant coefficient}, so propensity code
     * can divide by g! without recomputing it.
     */
    private ArrayList<LinkedList<int[]>> reactList;             //for each reaction, the list of variables that are reactants
    private ArrayList<LinkedList<Integer>> modList;             //for each reaction, the list of variables that are changed by the reaction
    /**
     * Lists only reactions in which the variable is a reactant, because only those propensities
     * change with its abundance.
     */
    private ArrayList<LinkedList<Integer>> depList;             //for each variable, the list of reactions that depend on their abundance
    private double[] iState;                       //initial state

    //counters
    private int numSimSteps;
    private int numStochasticSteps;
    private int numStateCalculation;
    private int numQuickAccept;
    private int numSlowAccept;
    private int numReject;

    /**
     * Builds the precomputed structures right away, so the model's matrices and rates must be
     * complete before construction. The simulation settings can be set afterwards.
     */
    protected SimulationEngine(Model model, Simulator simulator, int iTask)
    {
        this.model = model;
        this.simulator = simulator;
        this.iTask = iTask;
        buildDS();
    }

    /**
     * Makes one pass over every (variable, reaction) cell. A nonzero reactant coefficient adds the
     * variable to reactList, modList and depList, and a product-only coefficient adds it to
     * modList alone. For 2A + B -> C with A, B, C in rows 0 to 2, reactList gets {0,2} and {1,1},
     * modList gets 0, 1 and 2, the dependency lists of A and B gain the reaction, and diffTermVett
     * is rate*(V*NA)^2.
     */
    private void buildDS()
    {
        //arraylist definition and initialization
        diffTermVett = new double[model.rates.length];
        reactList = new ArrayList<LinkedList<int[]>>(model.rates.length);
        modList = new ArrayList<LinkedList<Integer>>(model.rates.length);
        // The list is sized by variable count, and its entries are created during the first
        // reaction's pass. With no reactions it stays empty.
        depList = new ArrayList<LinkedList<Integer>>(model.stoichiometricRMatrix.length);

        for (int iReact=0; iReact<model.rates.length; iReact++){

            //linkedlist definition and initialization
            reactList.add(iReact,new LinkedList<int[]>());
            modList.add(iReact,new LinkedList<Integer>());

            for (int iVar=0; iVar<model.stoichiometricRMatrix.length; iVar++){

                //linkedlist definition and initialization
                if (iReact==0){
                    depList.add(iVar,new LinkedList<Integer>());
                }

                //put the variables involved in react[w] in list reactList.get(w) and the
                //ones modified by the react[w] in modList.get(w)
                if (model.stoichiometricRMatrix[iVar][iReact]!=0){
                    int[] preCompValues = new int[2];
                    preCompValues[0] = iVar;
                    // For example, a reactant coefficient of 2 stores 2, and a coefficient of 3
                    // stores 6.
                    preCompValues[1] = factorial(model.stoichiometricRMatrix[iVar][iReact]);
                    reactList.get(iReact).add(preCompValues);
                    modList.get(iReact).add(iVar);
                    depList.get(iVar).add(iReact);
                }
                //get the variables modified only by the react[w]
                else if (model.stoichiometricPMatrix[iVar][iReact]!=0){
                    modList.get(iReact).add(iVar);
                }
            }
            // For a first-order reaction the power is 0, so the value equals the rate. For a
            // reaction with no reactants the order is 0, so the rate is divided by V*NA, and the
            // later multiplication by V*NA restores it.
            diffTermVett[iReact] = model.rates[iReact]*Math.pow(model.rVolumes[iReact]*model.numMoleculesInAMole, getReactionOrder(iReact)-1);

        }

        //for each model variable, get the current initial concentration
        //and put it in the iState vector
        iState = new double[model.getVariables().size()];
        // Positions in iState follow the key iteration order of mapAbundances. The algorithms
        // index iState by stoichiometric row, so that order decides which row each abundance
        // belongs to.
        Iterator<String> vIt = model.mapAbundances.keySet().iterator();
        int index = 0;
        while (vIt.hasNext()){
            iState[index] = model.mapAbundances.get(vIt.next());
            index++;
        }

    }


    /**
     * Get the order of the variation reaction iReact in the matrix stoichiometricRMatrix
     * @param iReact    the index of the variation reaction
     * @return  the order of iReact
     */
    private int getReactionOrder(int iReact)
    {
        int order = 0;
        for (int[] stoichiometricRMatrix : model.stoichiometricRMatrix) {
            order += stoichiometricRMatrix[iReact];
        }
        return order;
    }


    /**
     * Recursive algorithm to calculate the factorial of n
     * @param n the integer to be calculated, with n>0
     * @return  an integer representing the factorial of n
     */
    private int factorial(int n)
    {
        if (n <=1 ){
            return 1;
        }
        else {
            return n*(factorial(n-1));
        }
    }


    @Override
    public SimulatedTS[] call() throws Exception
    {
        // Both flags are cleared so that an engine stopped or paused earlier starts running when
        // called again.
        isPaused=false;
        isPrematurelyStopped=false;

        // Rows of stoichiometricMatrix are variables. With none there is no state to simulate.
        if (this.model.stoichiometricMatrix.length==0){
            throw new RuntimeException("The model contains no variables.");
        }

        // With no reaction columns the state cannot change. Each run is just the initial state at
        // time 0 plus a separate copy at tMax, reported as 100% complete with zero computation
        // time.
        if (this.model.stoichiometricMatrix[0].length==0){
            SimulatedTS[] dynamics = new SimulatedTS[nSim];
            for (int iSim=0; iSim<dynamics.length; iSim++){
                dynamics[iSim] = new SimulatedTS(model, varsToBeSaved, tMax, tsSampling);
                dynamics[iSim].put(0.0,iState);
                dynamics[iSim].put(tMax,Arrays.copyOf(iState,iState.length));
                dynamics[iSim].setComputationTime(0.0);
            }
            simulator.setCompletedPercentage(iTask, 100.0);
            return dynamics;
        }

        // Dispatches on simulationAlgorithm. The chosen method runs all nSim runs in turn and
        // returns their series.
        if (this.simulationAlgorithm==EULER){
            return simEuler();
        }
        else if (this.simulationAlgorithm==RK45){
            return simRK45();
        }
        else if (this.simulationAlgorithm==DM){
            return simDM();
        }
        else if (this.simulationAlgorithm==RSSA){
            return simRSSA();
        }
        else if (this.simulationAlgorithm==HRSSA){
            return simHRSSA();
        }
        else{
            throw new UnsupportedOperationException("The requested simulation algorithm is not yet supported.");
        }
    }


    /**
     * Pause current simulation
     */
    protected void pause()
    {
        isPaused=true;
    }


    /**
     * Verify if the simulator has been paused
     * @return  true, if the simulator is paused; false otherwise
     */
    protected boolean isPaused()
    {
        return isPaused;
    }


    /**
     * Resume current paused simulation
     */
    protected void resume()
    {
        isPaused=false;
    }


    /**
     * Stop running simulation
     */
    protected void stop()
    {
        isPrematurelyStopped=true;
        isPaused=false;
    }


    /**
     * Reset all the counters used to calculate statistics
     */
    private void resetCounters()
    {
        numSimSteps=0;
        numStochasticSteps=0;
        numStateCalculation=0;
        numQuickAccept=0;
        numSlowAccept=0;
        numReject=0;
    }


    /**
     * The Euler method (forward difference)
     * @return  TimeSeries representing model dynamics (more simulations)
     */
    private SimulatedTS[] simEuler() throws SimulationStoppedException
    {

        //set time rounding threshold (if needed)
        int timeDecimalDigits = 0;
        // Finds how many decimal digits dT needs so recorded times can be rounded. For dT 0.1,
        // 0.1*10 is exactly 1, so 1 digit. For 0.25 the loop tests 0.25 and 2.5, stops at 25, and
        // returns 2.
        while (dT*Math.pow(10,timeDecimalDigits) != Math.round(dT*Math.pow(10,timeDecimalDigits))){
            timeDecimalDigits += 1;
        }

        SimulatedTS[] dynamics = new SimulatedTS[nSim];
        for (int iSim=0; iSim<nSim; iSim++){
            dynamics[iSim] = new SimulatedTS(model, varsToBeSaved, tMax, tsSampling);
            Double currentTime = 0.0;
            dynamics[iSim].put(currentTime,iState);
            // X starts as iState itself. It is never written, because each step writes into the
            // copy newX, so every run starts from the same values.
            double[] X = iState;

            resetCounters();

            double cTime = System.nanoTime();

            while (currentTime < tMax  &&  numSimSteps < maxStepN){

                //check if the simulation is paused
                while (isPaused && !isPrematurelyStopped){
                    try{
                        Thread.sleep(1000L);
                    } catch (InterruptedException e){}
                }

                //check if the simulation is prematurely stopped
                if (isPrematurelyStopped){
                    // Only the elapsed time of the current run is stored before the partial series
                    // are handed to the exception.
                    dynamics[iSim].setComputationTime((System.nanoTime()-cTime)/Math.pow(10, 9));
                    throw new SimulationStoppedException("The simulation process has been prematurely stopped.", dynamics);
                }

                // Every reaction in this step reads the unchanged X and writes into newX, so the
                // update uses only the state at the start of the step.
                double[] newX = Arrays.copyOf(X,X.length);

                //for each react depending on X
                for (int iReact=0; iReact<diffTermVett.length; iReact++){

                    //calculate diffTerm
                    double diffTerm = diffTermVett[iReact];

                    //add (x[i]/V)^g/g! for each x[i] being a reactant of iReact
                    Iterator<int[]> varIterator2 = reactList.get(iReact).iterator();
                    while (varIterator2.hasNext()){
                        int[] preCompValues = varIterator2.next();
                        // For each reactant, multiplies by (x/(V*NA))^g/g!, which turns the
                        // precomputed constant into the reaction rate at X.
                        diffTerm *= Math.pow(X[preCompValues[0]]/(model.rVolumes[iReact]*model.numMoleculesInAMole),model.stoichiometricRMatrix[preCompValues[0]][iReact])/preCompValues[1];
                    }

                    //for each variable modified by iReact
                    Iterator<Integer> varIterator = modList.get(iReact).iterator();
                    while (varIterator.hasNext()){
                        int iVar = varIterator.next();

                        //add the variation due to the specific iReact to the abundance of iVar
                        newX[iVar] += (model.stoichiometricPMatrix[iVar][iReact]-model.stoichiometricRMatrix[iVar][iReact])*diffTerm*dT*(model.rVolumes[iReact]*model.numMoleculesInAMole);

                    }
                }

                //if the abundance of a model variables is negative, throw an exception
                for (int iVar=0; iVar<newX.length; iVar++){
                    if (newX[iVar]<0.0){
                        throw new RuntimeException("A model variable reached a negative value during the simulation.\n" +
                                                   "This problem is usually solved by reducing the size of the discretization step.");
                    }
                }

                //update counters
                numSimSteps += 1;
                numStateCalculation += 1;

                //update current time of simulation
                currentTime = dT*numSimSteps;
                currentTime = Math.round(currentTime*Math.pow(10,timeDecimalDigits))/Math.pow(10,timeDecimalDigits);

                //save the newX in the TimeSeries object
                dynamics[iSim].put(currentTime, newX);
                // Progress counts finished runs plus the fraction of the current one. With nSim 4,
                // in run 1 at half of tMax, this gives 1.5/4*100 = 37.5.
                simulator.setCompletedPercentage(iTask, (iSim+currentTime/tMax)/nSim*100);

                //update X
                X = newX;
            }

            //give cTime the total time needed for computing the simulation
            dynamics[iSim].setComputationTime((System.nanoTime()-cTime)/Math.pow(10, 9));
        }

        return dynamics;
    }


    /**
     * The Runge-Kutta-Fehlberg 4(5) method for simulations
     * @return  TimeSeries representing model dynamics (more simulations)
     */
    private SimulatedTS[] simRK45() throws SimulationStoppedException
    {

        SimulatedTS[] dynamics = new SimulatedTS[nSim];
        for (int iSim=0; iSim<nSim; iSim++){
            dynamics[iSim] = new SimulatedTS(model, varsToBeSaved, tMax, tsSampling);
            Double currentTime = 0.0;
            dynamics[iSim].put(currentTime,iState);
            double[] X = iState;

            resetCounters();

            // Starting at 1 makes the first attempt use RK45InitialDStep. dStep then carries over
            // between steps of one run and is reset for the next run.
            double rkfDelta = 1;
            double dStep = RK45InitialDStep;

            double cTime = System.nanoTime();

            while (currentTime < tMax  &&  numSimSteps < maxStepN){

                //check if the simulation is paused
                while (isPaused && !isPrematurelyStopped){
                    try{
                        Thread.sleep(1000L);
                    } catch (InterruptedException e){}
                }

                //check if the simulation is prematurely stopped
                if (isPrematurelyStopped){
                    dynamics[iSim].setComputationTime((System.nanoTime()-cTime)/Math.pow(10, 9));
                    throw new SimulationStoppedException("The simulation process has been prematurely stopped.", dynamics);
                }

                //repeat the step, rescaling dStep, until the error of the new point is <= RK45MaxErr
                double[] currentX = X;
                double[][] newState;
                double maxRes;
                do {
                    //reset X
                    //new try for the simulation of the next dStep
                    X = Arrays.copyOf(currentX, currentX.length);
                    //rescale the dStep for the next step
                    dStep = dStep*rkfDelta;

                    //one step of RKF45 method

                    double[][] k = new double[model.stoichiometricRMatrix.length][6];

                    //CALCULATION OF k
                    for (int iK=0; iK<6; iK++){

                        //adjust X to concentration evolved by rates as many times as the iK iteration
                        if (iK>0){
                            for (int iVar=0; iVar<model.stoichiometricRMatrix.length; iVar++){

                                switch (iK) {
                                    case 1:
                                        X[iVar] = currentX[iVar] + k[iVar][0]/4;
                                        break;
                                    case 2:
                                        X[iVar] = currentX[iVar] + 3*k[iVar][0]/32 + 9*k[iVar][1]/32;
                                        break;
                                    case 3:
                                        X[iVar] = currentX[iVar] + 1932*k[iVar][0]/2197 - 7200*k[iVar][1]/2197 + 7296*k[iVar][2]/2197;
                                        break;
                                    case 4:
                                        X[iVar] = currentX[iVar] + 439*k[iVar][0]/216 - 8*k[iVar][1] + 3680*k[iVar][2]/513 - 845*k[iVar][3]/4104;
                                        break;
                                    case 5:
                                        X[iVar] = currentX[iVar] - 8*k[iVar][0]/27 + 2*k[iVar][1] - 3544*k[iVar][2]/2565 + 1859*k[iVar][3]/4104 - 11*k[iVar][4]/40;
                                        break;
                                    default:
                                        throw new RuntimeException("Fatal error during RK45 k calculation.");
                                }
                            }
                        }

                        //for each react depending on X
                        for (int iReact=0; iReact<diffTermVett.length; iReact++){

                            double diffTerm = diffTermVett[iReact];

                            //add (x[i]/V)^g/g! for each x[i] being a reactant of iReact
                            Iterator<int[]> varIterator2 = reactList.get(iReact).iterator();
                            while (varIterator2.hasNext()){
                                int[] preCompValues = varIterator2.next();
                                diffTerm *= Math.pow(X[preCompValues[0]]/(model.rVolumes[iReact]*model.numMoleculesInAMole), model.stoichiometricRMatrix[preCompValues[0]][iReact])/preCompValues[1];
                            }

                            //for each variable modified by iReact
                            Iterator<Integer> varIterator = modList.get(iReact).iterator();
                            while (varIterator.hasNext()){
                                int iVar = varIterator.next();

                                //add the variation due to the specific iReact to the rate of iVar
                                k[iVar][iK] += (model.stoichiometricPMatrix[iVar][iReact]-model.stoichiometricRMatrix[iVar][iReact])*diffTerm*dStep*(model.rVolumes[iReact]*model.numMoleculesInAMole);
                            }
                        }
                        this.numStateCalculation += 1;
                    }

                    //CALCULATION OF X_(n+1) difference
                    newState = new double[model.stoichiometricRMatrix.length][2];
                    maxRes = 0;
                    for (int iVar=0; iVar<model.stoichiometricRMatrix.length; iVar++){

                        // 1/4 order
                        newState[iVar][0] = currentX[iVar] + 25*k[iVar][0]/216 + 1408*k[iVar][2]/2565 + 2197*k[iVar][3]/4104 - k[iVar][4]/5;

                        // 1/5 order
                        newState[iVar][1] = currentX[iVar] + 16*k[iVar][0]/135 + 6656*k[iVar][2]/12825 + 28561*k[iVar][3]/56430 - 9*k[iVar][4]/50 + 2*k[iVar][5]/55;

                        if (maxRes < Math.abs(newState[iVar][1]-newState[iVar][0])/dStep){
                            maxRes = Math.abs(newState[iVar][1]-newState[iVar][0])/dStep;
                        }
                    }

                    // When the step is accepted, the fourth-order estimate is kept. numSimSteps
                    // counts only accepted attempts.
                    if (maxRes <= RK45MaxErr){
                        if (maxRes > 0){
                            currentTime = currentTime + dStep;

                            //update the newX
                            X = new double[X.length];
                            for (int iVar=0; iVar<X.length; iVar++){
                                // Small negatives within the tolerance are set to 0. With
                                // tolerance 1e-4, -5e-5 becomes 0, while -1e-3 throws a
                                // RuntimeException.
                                if (newState[iVar][0]<0.0){
                                    if (Math.abs(newState[iVar][0]) <= RK45MaxErr){
                                        X[iVar] = 0.0;
                                    }
                                    else{
                                        throw new RuntimeException("A model variable reached a negative value during the simulation.\n" +
                                                                   "This problem is usually solved by reducing the size of the initial discretization step or the value of the error threshold.");
                                    }
                                }
                                else{
                                    X[iVar] = newState[iVar][0];
                                }
                            }

                            dynamics[iSim].put(currentTime, X);
                        }
                        else{
                            //the state does not change any more:
                            //put the tMax point and leave the cycle
                            currentTime = (double)tMax;
                            dynamics[iSim].put(currentTime, X);
                        }

                        simulator.setCompletedPercentage(iTask, (iSim+currentTime/tMax)/nSim*100);
                        numSimSteps += 1;
                    }
                    // The factor is 0.84 times the fourth root of tolerance over error. With
                    // tolerance 1e-4 and error 1e-6 it is about 2.66, so the step grows. With
                    // error 1e-2 it is about 0.27, so the retry uses roughly a quarter of the
                    // step.
                    rkfDelta = 0.84*Math.pow((RK45MaxErr/maxRes),0.25);
                } while (maxRes > RK45MaxErr);
            }

            //give cTime the total time needed for computing the simulation
            dynamics[iSim].setComputationTime((System.nanoTime()-cTime)/Math.pow(10, 9));
        }

        return dynamics;
    }


    /**
     * The Direct Method (DM) for simulating chemically reacting systems
     * @return  TimeSeries representing model dynamics (more simulations)
     */
    private SimulatedTS[] simDM() throws SimulationStoppedException
    {

        // A single unseeded generator serves all runs of this call, so successive runs draw
        // different random sequences.
        Random rndGenerator = new Random();

        SimulatedTS[] dynamics = new SimulatedTS[nSim];
        for (int iSim=0; iSim<nSim; iSim++){
            dynamics[iSim] = new SimulatedTS(model, varsToBeSaved, tMax, tsSampling);
            Double currentTime = 0.0;
            dynamics[iSim].put(currentTime,iState);
            double[] X = iState;

            resetCounters();

            //propensities of the reactions
            double[] a = new double[model.stoichiometricRMatrix[0].length];
            double a_zero = 0;

            for (int iReact=0; iReact<a.length; iReact++){

                // h is the number of distinct reactant combinations: for each reactant,
                // x(x-1)...(x-g+1)/g!. With X 5 and g 2 it is 5*4/2 = 10. With X 1 and g 2 a
                // factor is 0, so the reaction cannot fire.
                double h = 1;

                //calculate h based on the number of possible combination of reactants involved in each react[j]
                Iterator<int[]> varIterator = reactList.get(iReact).iterator();
                while (varIterator.hasNext()){
                    int[] preCompValues = varIterator.next();
                    for (int mult=0; mult<model.stoichiometricRMatrix[preCompValues[0]][iReact]; mult++){
                        h *= (X[preCompValues[0]] - mult);
                    }
                    h /= preCompValues[1];
                }
                a[iReact] = model.rates[iReact]*h;

                //calculate a_zero
                a_zero += a[iReact];
            }
            // Counts the initial propensity evaluation, which happens once per run before timing
            // starts.
            this.numStateCalculation += 1;

            double cTime = System.nanoTime();

            while (currentTime < tMax  &&  numSimSteps < maxStepN){

                //check if the simulation is paused
                while (isPaused && !isPrematurelyStopped){
                    try{
                        Thread.sleep(1000L);
                    } catch (InterruptedException e){}
                }

                //check if the simulation is prematurely stopped
                if (isPrematurelyStopped){
                    dynamics[iSim].setComputationTime((System.nanoTime()-cTime)/Math.pow(10, 9));
                    throw new SimulationStoppedException("The simulation process has been prematurely stopped.", dynamics);
                }

                // r1 selects which reaction fires, and r2 selects when it fires.
                double r1 = rndGenerator.nextDouble();
                double r2 = rndGenerator.nextDouble();

                // partialASum is the sum of a[0..iReact-1]. The loop stops at the reaction whose
                // interval holds r1*a_zero, and if none matches before the last index it ends on
                // the last reaction. For a = {2,3,5} and r1 0.4 the target is 4, which lies in
                // (2,5], so reaction 1 fires.
                double partialASum = 0.0;
                int iReact=0;
                for (iReact=0; iReact<a.length-1; iReact++){
                    if (iReact>0){
                        partialASum += a[iReact-1];
                    }

                    if (r1*a_zero > partialASum && r1*a_zero <= partialASum+a[iReact]){
                        break;
                    }
                }

                // The waiting time is exponential with mean 1/a_zero. When a_zero is 0, 1/a_zero
                // is infinite, so tau is infinite and the else branch closes the run at tMax.
                double tau = -(1/a_zero)*Math.log(r2);
                currentTime = currentTime+tau;

                // The update goes into a fresh copy, so the array already recorded for the
                // previous point keeps its values.
                X = Arrays.copyOf(X,X.length);

                if (currentTime <= tMax){

                    //for each species involved in the chosen react[j], update the population
                    Iterator<Integer> varIterator = modList.get(iReact).iterator();
                    while (varIterator.hasNext()){
                        int iVar = varIterator.next();

                        // Reactant coefficients are removed and product coefficients added, so a
                        // variable that is both changes by the net difference.
                        X[iVar] -= model.stoichiometricRMatrix[iVar][iReact];
                        X[iVar] += model.stoichiometricPMatrix[iVar][iReact];
                    }

                    dynamics[iSim].put(currentTime, X);
                    simulator.setCompletedPercentage(iTask, (iSim+currentTime/tMax)/nSim*100);
                    numSimSteps += 1;

                    //recalculation of a constant and a_zero
                    varIterator = modList.get(iReact).iterator();
                    this.numStateCalculation += 1;
                    //only for reactions depending on those involved in the chosen react[j]
                    while (varIterator.hasNext()){
                        int iVar = varIterator.next();
                        Iterator<Integer> reactIterator = depList.get(iVar).iterator();
                        while (reactIterator.hasNext()){
                            iReact = reactIterator.next();

                            double h = 1;

                            Iterator<int[]> varIterator2 = reactList.get(iReact).iterator();
                            while (varIterator2.hasNext()){
                                int[] preCompValues = varIterator2.next();
                                for (int mult=0; mult<model.stoichiometricRMatrix[preCompValues[0]][iReact]; mult++){
                                    h *= (X[preCompValues[0]] - mult);
                                }
                                h /= preCompValues[1];
                            }
                            // a_zero is updated incrementally by removing the old propensity and
                            // adding the new one. A reaction reached through several changed
                            // variables is simply recomputed again, which leaves the same sum.
                            a_zero -= a[iReact];
                            a[iReact] = model.rates[iReact]*h;
                            a_zero += a[iReact];

                            //to correct rounding errors on double
                            if (a_zero < Double.MIN_VALUE){
                                a_zero = 0.0;
                            }
                        }
                    }
                }
                else{
                    // the next reaction would occur after tMax:
                    // put the tMax point in the chronoSeries and leave the cycle
                    currentTime = (double)tMax;
                    dynamics[iSim].put(currentTime, X);
                    simulator.setCompletedPercentage(iTask, (iSim+currentTime/tMax)/nSim*100);
                    numSimSteps += 1;
                }
            }

            //give cTime the total time needed for computing the simulation
            dynamics[iSim].setComputationTime((System.nanoTime()-cTime)/Math.pow(10, 9));
        }

        return dynamics;
    }


    /**
     * The Rejection based accelerated Stochastic Simulation Algorithm
     * @return  TimeSeries representing model dynamics (more simulations)
     */
    private SimulatedTS[] simRSSA() throws SimulationStoppedException
    {

        // Holds the variables whose bounds must be recomputed. It is filled with all variables at
        // the start of each run and refilled as firings push values out of bounds.
        ArrayList<Integer> updateList = new ArrayList<Integer>(model.stoichiometricRMatrix.length);
        Random rndGenerator = new Random();

        SimulatedTS[] dynamics = new SimulatedTS[nSim];
        for (int iSim=0; iSim<nSim; iSim++){
            dynamics[iSim] = new SimulatedTS(model, varsToBeSaved, tMax, tsSampling);
            Double currentTime = 0.0;
            dynamics[iSim].put(currentTime, iState);
            double[] X = iState;

            resetCounters();

            int[] XLow = new int[X.length];
            int[] XUp = new int[X.length];

            double[] aLow = new double[model.stoichiometricRMatrix[0].length];
            double[] aUp = new double[model.stoichiometricRMatrix[0].length];
            double aZeroUp = 0.0;

            //fill updateList with the set of all variables in the model
            updateList.clear();
            for (int iVar=0; iVar<X.length; iVar++){
                updateList.add(iVar);
            }

            // A reaction with no reactants has a constant propensity and appears in no dependency
            // list, so it is set here once. Because aLow equals aUp, such a reaction is always
            // quick-accepted.
            for (int iReact=0; iReact<model.stoichiometricRMatrix[0].length; iReact++){

                //some reactions have no reactant variables (they are usually added to model
                //to maintain the same concentration of a specific variable in time series)
                if (reactList.get(iReact).size()==0){
                    aLow[iReact] = model.rates[iReact];
                    aUp[iReact] = model.rates[iReact];
                    aZeroUp += aUp[iReact];
                }
            }

            double cTime = System.nanoTime();

            simulationLoop:
            while (currentTime < tMax  &&  numSimSteps < maxStepN){

                //update the lower and upper bounds for each reactants
                this.numStateCalculation += 2;
                Iterator<Integer> varIterator = updateList.iterator();
                while (varIterator.hasNext()){
                    int iVar = varIterator.next();
                    // Large abundances get relative bounds and small ones get at least epsilon/2
                    // either side. With delta 0.1 and epsilon 4, X 100 gives [90,110] and X 10
                    // gives [8,12]. X 1 gives [-1,3], which is shifted to [0,4] below. A zero
                    // abundance gets [0,0].
                    if (X[iVar]>0){
                        if (2*X[iVar]*delta[iVar]>=this.epsilon){
                            XLow[iVar] = (int)Math.floor(X[iVar] - X[iVar]*delta[iVar]);
                            XUp[iVar] = (int)Math.ceil((X[iVar] + X[iVar]*delta[iVar]));
                        }else{
                            XLow[iVar] = (int)Math.floor(X[iVar] - this.epsilon/2);
                            XUp[iVar] = (int)Math.ceil((X[iVar] + this.epsilon/2));
                        }
                        if (XLow[iVar]<0){
                            XUp[iVar] = XUp[iVar]+(-1*XLow[iVar]);
                            XLow[iVar] = 0;
                        }
                    }else{
                        XLow[iVar] = 0;
                        XUp[iVar] = 0;
                    }
                }

                //recalculation of constants and a_zero
                varIterator = updateList.iterator();
                while (varIterator.hasNext()){
                    int iVar = varIterator.next();
                    Iterator<Integer> reactIterator = depList.get(iVar).iterator();
                    while (reactIterator.hasNext()){
                        int iReact=reactIterator.next();

                        double hLow=1;
                        double hUp=1;

                        //calculate h based on the number of possible combination of reactants involved in each react(j)
                        Iterator<int[]> varIterator2 = reactList.get(iReact).iterator();
                        while (varIterator2.hasNext()){
                            int[] preCompValues = varIterator2.next();
                            for (int mult=0; mult<model.stoichiometricRMatrix[preCompValues[0]][iReact]; mult++){
                                hLow *= XLow[preCompValues[0]] - mult;
                                hUp *= XUp[preCompValues[0]] - mult;
                            }
                            hLow /= preCompValues[1];
                            hUp /= preCompValues[1];
                        }

                        // aZeroUp is kept incrementally as the sum of aUp over all reactions,
                        // replacing the reaction's old upper propensity with the new one.
                        aZeroUp -= aUp[iReact];
                        aLow[iReact] = model.rates[iReact]*hLow;
                        aUp[iReact] = model.rates[iReact]*hUp;
                        aZeroUp += aUp[iReact];

                        //to correct rounding errors on double
                        if (aZeroUp < Double.MIN_VALUE){
                            aZeroUp = 0.0;
                        }
                    }
                }
                // Emptied so the firing loop below can record only the variables that newly leave
                // their bounds.
                updateList.clear();

                if (aZeroUp>0){
                    while (true){

                        //check if the simulation is paused
                        while (isPaused && !isPrematurelyStopped){
                            try{
                                Thread.sleep(1000L);
                            } catch (InterruptedException e){}
                        }

                        //check if the simulation is prematurely stopped
                        if (isPrematurelyStopped){
                            dynamics[iSim].setComputationTime((System.nanoTime()-cTime)/Math.pow(10, 9));
                            throw new SimulationStoppedException("The simulation process has been prematurely stopped.", dynamics);
                        }

                        // u is the product of r3 over all trials since the last commit, so tau =
                        // -ln(u)/aZeroUp is the total waiting time of the rejected and accepted
                        // trials together. With two trials where r3 is 0.5, u is 0.25 and tau is
                        // about 1.386/aZeroUp.
                        boolean accepted = false;
                        double u = 1;

                        while (true){
                            
                            double r1 = rndGenerator.nextDouble();
                            double r2 = rndGenerator.nextDouble();
                            double r3 = rndGenerator.nextDouble();

                            double partialAUpSum = 0.0;
                            int iReact=0;
                            // The candidate is selected from aUp with the same cumulative-sum
                            // search as the direct method, over aZeroUp.
                            for (iReact=0; iReact<aUp.length-1; iReact++){
                                if (iReact>0){
                                    partialAUpSum += aUp[iReact-1];
                                }

                                if (r1*aZeroUp > partialAUpSum && r1*aZeroUp <= partialAUpSum+aUp[iReact]){
                                    break;
                                }
                            }
                            // While X lies within its bounds, the exact propensity lies between
                            // aLow and aUp. So r2 at or below aLow/aUp accepts without evaluating
                            // the exact propensity.
                            if (r2 <= aLow[iReact]/aUp[iReact]){
                                accepted = true;
                                this.numQuickAccept += 1;
                            }else{
                                double h = 1;
                                //calculate h based on the number of possible combination of reactants involved in each react(j)
                                Iterator<int[]> varIterator2 = reactList.get(iReact).iterator();
                                while (varIterator2.hasNext()){
                                    int[] preCompValues = varIterator2.next();
                                    for (int mult=0; mult<model.stoichiometricRMatrix[preCompValues[0]][iReact]; mult++){
                                        // The slow path computes the exact propensity from the
                                        // current X and accepts when r2 <= exact/aUp. Otherwise
                                        // the trial counts as a rejection but still adds to the
                                        // waiting time through u.
                                        h *= X[preCompValues[0]] - mult;
                                    }
                                    h /= preCompValues[1];
                                }
                                double ak = model.rates[iReact]*h;
                                if (r2<=ak/aUp[iReact]){
                                    accepted=true;
                                    this.numSlowAccept += 1;
                                }else{
                                    this.numReject += 1;
                                }
                            }

                            u *= r3;
                            double tau = -(1/aZeroUp)*Math.log(u);
                            // Time is committed on acceptance, or when the accumulated waiting
                            // time reaches tMax even without an accepted reaction.
                            if (accepted || (currentTime + tau)>=tMax){

                                //update X
                                X = Arrays.copyOf(X,X.length);

                                //update currentTime
                                currentTime = currentTime+tau;
                                // A time past tMax is clamped, and the accepted reaction, if any,
                                // is not applied.
                                if (currentTime>tMax){
                                    currentTime = (double)tMax;
                                }else{
                                    //update population: for each variable involved in the selected
                                    //reaction, update the population
                                    varIterator = modList.get(iReact).iterator();
                                    while (varIterator.hasNext()){
                                        int iVar = varIterator.next();

                                        X[iVar] = X[iVar] + (model.stoichiometricPMatrix[iVar][iReact]-model.stoichiometricRMatrix[iVar][iReact]);

                                        //if the variable population is out of the lower/upper bounds,
                                        //run a new check...
                                        if (X[iVar]<XLow[iVar] || X[iVar]>XUp[iVar]){
                                            updateList.add(iVar);
                                        }else if (X[iVar]==0 && XUp[iVar]>0){
                                            //...but if X[iVar] is equal to zero and its upper bound is greater
                                            //than zero, we must update variable lower and upper bounds
                                            updateList.add(iVar);
                                        }
                                    }
                                }

                                //put X in the TimeSeries object
                                dynamics[iSim].put(currentTime, X);
                                simulator.setCompletedPercentage(iTask, (iSim+currentTime/tMax)/nSim*100);
                                numSimSteps += 1;

                                //keep sampling with the current bounds, unless they must be
                                //updated or the simulation is over
                                if (updateList.isEmpty() && currentTime<tMax && numSimSteps<maxStepN){
                                    break;
                                }
                                continue simulationLoop;
                            }
                        }
                    }
                }
                else{
                    // no reaction can fire:
                    // put the tMax point in the chronoSeries and leave the cycle
                    currentTime = (double)tMax;
                    X = Arrays.copyOf(X,X.length);
                    dynamics[iSim].put(currentTime, X);
                    simulator.setCompletedPercentage(iTask, (iSim+currentTime/tMax)/nSim*100);
                    numSimSteps += 1;
                }
            }

            //give cTime the total time needed for computing the simulation
            dynamics[iSim].setComputationTime((System.nanoTime()-cTime)/Math.pow(10, 9));
        }

        return dynamics;
    }


    /**
     * The Hybrid Rejection based accelerated Stochastic Simulation Algorithm
     * @return  TimeSeries representing model dynamics (more simulations)
     */
    private SimulatedTS[] simHRSSA() throws SimulationStoppedException
    {

        ArrayList<Integer> updateList = new ArrayList<Integer>(model.stoichiometricRMatrix.length);
        // Created once per call and cleared for each run. The code queries it for slow, fast or
        // unknown status and moves reactions between the fast and slow sets with switchReaction.
        ReactionPartition reactPartition = new ReactionPartition(model.stoichiometricRMatrix[0].length);
        Random rndGenerator = new Random();

        SimulatedTS[] dynamics = new SimulatedTS[nSim];
        for (int iSim=0; iSim<nSim; iSim++){
            dynamics[iSim] = new SimulatedTS(model, varsToBeSaved, tMax, tsSampling);
            Double currentTime = 0.0;
            dynamics[iSim].put(currentTime, iState);
            double[] X = iState;

            resetCounters();

            int[] XLow = new int[X.length];
            int[] XUp = new int[X.length];

            double[] aLow = new double[model.stoichiometricRMatrix[0].length];
            double[] aUp = new double[model.stoichiometricRMatrix[0].length];
            // Holds only the upper propensities of reactions currently in the slow set. Every move
            // between sets below adjusts this sum.
            double aZeroUpSlow = 0.0;

            //fill updateList with the set of all variables in the model
            updateList.clear();
            for (int iVar=0; iVar<X.length; iVar++){
                updateList.add(iVar);
            }

            reactPartition.clear();

            for (int iReact=0; iReact<model.stoichiometricRMatrix[0].length; iReact++){

                //some reactions have no reactant variables (they are usually added to model
                //to maintain the same concentration of a specific variable in time series)
                if (reactList.get(iReact).size()==0){
                    aLow[iReact] = model.rates[iReact];
                    aUp[iReact] = model.rates[iReact];

                    // A constant-propensity reaction is slow if rate*dT < theta. For example, rate
                    // 2, dT 0.1 and theta 1 give 0.2, so the reaction is slow.
                    if (aLow[iReact]*dT < this.theta){
                        reactPartition.addSlowReaction(iReact);
                        aZeroUpSlow += aUp[iReact];
                    }else{
                        reactPartition.addFastReaction(iReact);
                    }
                }
            }

            double cTime = System.nanoTime();

            while (currentTime < tMax  &&  numSimSteps < maxStepN){

                //update the lower and upper bounds for each reactants
                this.numStateCalculation += 2;
                Iterator<Integer> varIterator = updateList.iterator();
                while (varIterator.hasNext()){
                    int iVar = varIterator.next();
                    if (X[iVar]>0){
                        if (2*X[iVar]*delta[iVar]>=this.epsilon){
                            XLow[iVar] = (int)Math.floor(X[iVar] - X[iVar]*delta[iVar]);
                            XUp[iVar] = (int)Math.ceil((X[iVar] + X[iVar]*delta[iVar]));
                        }else{
                            XLow[iVar] = (int)Math.floor(X[iVar] - this.epsilon/2);
                            XUp[iVar] = (int)Math.ceil((X[iVar] + this.epsilon/2));
                        }
                        // Unlike simRSSA, a lower bound at or below 0 is shifted up to 1. With
                        // epsilon 4, X 2 gives [0,4], which becomes [1,5].
                        if (XLow[iVar]<=0){
                            XUp[iVar] = XUp[iVar]+(-1*XLow[iVar])+1;
                            XLow[iVar] = 1;
                        }
                    }else{
                        XLow[iVar] = 0;
                        XUp[iVar] = 0;
                    }
                }

                //recalculation of constants and a_zero
                varIterator = updateList.iterator();
                while (varIterator.hasNext()){
                    int iVar = varIterator.next();
                    Iterator<Integer> reactIterator = depList.get(iVar).iterator();
                    while (reactIterator.hasNext()){
                        int iReact=reactIterator.next();

                        double hLow=1;
                        double hUp=1;

                        //calculate h based on the number of possible combination of reactants involved in each react(j)
                        Iterator<int[]> varIterator2 = reactList.get(iReact).iterator();
                        while (varIterator2.hasNext()){
                            int[] preCompValues = varIterator2.next();
                            for (int mult=0; mult<model.stoichiometricRMatrix[preCompValues[0]][iReact]; mult++){
                                hLow *= XLow[preCompValues[0]] - mult;
                                hUp *= XUp[preCompValues[0]] - mult;
                            }
                            hLow /= preCompValues[1];
                            hUp /= preCompValues[1];
                        }

                        // Removes the slow reaction's old upper propensity from the slow sum
                        // before aUp is replaced, and adds the new one afterwards, so the sum
                        // stays current.
                        if (reactPartition.isSlowReaction(iReact)){
                            aZeroUpSlow -= aUp[iReact];
                        }

                        aLow[iReact] = model.rates[iReact]*hLow;
                        aUp[iReact] = model.rates[iReact]*hUp;

                        if (reactPartition.isSlowReaction(iReact)){
                            aZeroUpSlow += aUp[iReact];
                        }

                        //on the basis of new upper and lower bounds, re-classify the reaction as fast or slow
                        if (aLow[iReact]*dT < theta){
                            if (reactPartition.isFastReaction(iReact)){
                                reactPartition.switchReaction(iReact);
                                aZeroUpSlow += aUp[iReact];
                            }
                            if (reactPartition.isUnknownReaction(iReact)){
                                reactPartition.addSlowReaction(iReact);
                                aZeroUpSlow += aUp[iReact];
                            }
                        }else{
                            // A reaction that is frequent enough still stays slow when any of its
                            // reactants or products could be too scarce. With gamma 10 and
                            // coefficient 2, a lower bound of 15 is below 20, so the reaction is
                            // slow.
                            Iterator<Integer> varIterator3 = modList.get(iReact).iterator();
                            boolean isAdded = false;
                            while (varIterator3.hasNext()){
                                int iVar2 = varIterator3.next();
                                if (model.stoichiometricRMatrix[iVar2][iReact]>0 && XLow[iVar2]<gamma*model.stoichiometricRMatrix[iVar2][iReact]
                                    || model.stoichiometricPMatrix[iVar2][iReact]>0 && XLow[iVar2]<gamma*model.stoichiometricPMatrix[iVar2][iReact]
                                    ){
                                    if (reactPartition.isFastReaction(iReact)){
                                        reactPartition.switchReaction(iReact);
                                        aZeroUpSlow += aUp[iReact];
                                    }
                                    if (reactPartition.isUnknownReaction(iReact)){
                                        reactPartition.addSlowReaction(iReact);
                                        aZeroUpSlow += aUp[iReact];
                                    }
                                    isAdded = true;
                                    break;
                                }
                            }
                            // Otherwise the reaction becomes fast, and its aUp leaves the slow sum
                            // so that slow candidates are drawn only from slow reactions.
                            if (!isAdded){
                                if (reactPartition.isSlowReaction(iReact)){
                                    aZeroUpSlow -= aUp[iReact];
                                    reactPartition.switchReaction(iReact);
                                }
                                if (reactPartition.isUnknownReaction(iReact)){
                                    reactPartition.addFastReaction(iReact);
                                }
                            }
                        }
                    }
                }

                //correct rounding errors on double
                if (aZeroUpSlow < Double.MIN_VALUE){
                    aZeroUpSlow = 0.0;
                }

                updateList.clear();

                // Measures the time integrated since the last bound refresh. At 0 it shows that a
                // violation happened in the very first step after a refresh.
                double simTime = 0.0;

                while (true){

                    //check if the simulation is paused
                    while (isPaused && !isPrematurelyStopped){
                        try{
                            Thread.sleep(1000L);
                        } catch (InterruptedException e){}
                    }

                    //check if the simulation is prematurely stopped
                    if (isPrematurelyStopped){
                        dynamics[iSim].setComputationTime((System.nanoTime()-cTime)/Math.pow(10, 9));
                        throw new SimulationStoppedException("The simulation process has been prematurely stopped.", dynamics);
                    }

                    if (aZeroUpSlow > 0.0 || reactPartition.getFastReactionNumber() > 0){

                        boolean rssaSelected;
                        double tau;

                        // Without slow propensity there is no candidate time, so the fast
                        // reactions are integrated toward tMax until a variable leaves its bounds.
                        if (!(reactPartition.getSlowReactionNumber() > 0 && aZeroUpSlow > 0)){
                            tau = tMax-currentTime;
                            rssaSelected = false;
                        }else{
                            // Otherwise the time to the next slow candidate is exponential with
                            // rate aZeroUpSlow. If it reaches past tMax it is capped there and no
                            // slow reaction will fire.
                            double r = rndGenerator.nextDouble();
                            tau = -Math.log(r)/aZeroUpSlow;
                            rssaSelected = true;

                            if (tau>tMax-currentTime){
                                tau = tMax-currentTime;
                                rssaSelected = false;
                            }
                        }

                        // Integrates until the candidate time is used up or a variable leaves its
                        // bounds. A non-empty updateList also ends the outer loop below, which
                        // triggers a refresh.
                        while (tau>0 && updateList.isEmpty()){

                            //calculation of the integration discretization step
                            double discStep;
                            // The last step takes the whole remainder, so tau lands on exactly 0.0
                            // and the slow reaction can fire. With no fast reactions the single
                            // step covers all of tau and newX stays equal to X.
                            if (tau>=dT && reactPartition.getFastReactionNumber()>0){
                                discStep = dT;
                            }else{
                                discStep = tau;
                            }

                            double[] newX;
                            boolean stateAccepted;

                            boolean integrationDone;
                            do{
                                // Each attempt restarts from X and applies the Euler update of the
                                // fast reactions only, as in simEuler, over discStep.
                                newX = Arrays.copyOf(X,X.length);

                                for (int iReact=0; iReact<reactPartition.getFastReactionNumber(); iReact++){

                                    int index = reactPartition.getFastReaction(iReact);

                                    //calculate diffTerm
                                    double diffTerm = diffTermVett[index];

                                    //add (x[i]/V)^g/g! for each x[i] being a reactant of iReact
                                    Iterator<int[]> varIterator2 = reactList.get(index).iterator();
                                    while (varIterator2.hasNext()){
                                        int[] preCompValues = varIterator2.next();
                                        diffTerm *= Math.pow(X[preCompValues[0]]/(model.rVolumes[index]*model.numMoleculesInAMole), model.stoichiometricRMatrix[preCompValues[0]][index])/preCompValues[1];
                                    }

                                    //for each variable modified by iReact
                                    varIterator = modList.get(index).iterator();
                                    while (varIterator.hasNext()){
                                        int iVar = varIterator.next();

                                        //add the variation due to the specific iReact to the abundance of iVar
                                        newX[iVar] += (model.stoichiometricPMatrix[iVar][index]-model.stoichiometricRMatrix[iVar][index])*diffTerm*discStep*(model.rVolumes[index]*model.numMoleculesInAMole);
                                    }
                                }

                                boolean negativeVariables = false;

                                //if the newX is not in the [xlow, xup] interval the state is rejected and added to the updateList
                                for (int iReact=0; iReact<reactPartition.getFastReactionNumber(); iReact++){
                                    int index = reactPartition.getFastReaction(iReact);
                                    varIterator = modList.get(index).iterator();
                                    while (varIterator.hasNext()){
                                        int iVar = varIterator.next();
                                        if (newX[iVar]<0.0){
                                            negativeVariables = true;
                                            break;
                                        }else if (newX[iVar]<XLow[iVar] || newX[iVar]>XUp[iVar]){
                                            updateList.add(iVar);
                                        }
                                    }
                                }

                                stateAccepted = updateList.isEmpty();

                                // A negative value, or leaving the bounds right after a refresh,
                                // divides the step by 10 and retries, for example 0.1, then 0.01,
                                // then 0.001. Leaving the bounds later ends the loop with
                                // stateAccepted false, so the step is discarded and the bounds are
                                // refreshed around the unchanged X.
                                if ((!stateAccepted && simTime==0.0) || negativeVariables){
                                    integrationDone = false;

                                    //adjustment of the discretization step
                                    discStep = discStep/10;
                                    // Cleared so the retry's bound check starts with no variables
                                    // queued.
                                    updateList.clear();
                                }else{
                                    integrationDone = true;
                                }

                            }while(!integrationDone);

                            // tau shrinks even for a discarded step. It is local and is drawn
                            // again after the refresh.
                            tau = tau-discStep;

                            // A slow reaction is tried only when the integration reached the drawn
                            // candidate time exactly, the time was not capped at tMax, and the
                            // last step was kept.
                            if (tau==0.0 && rssaSelected && stateAccepted && reactPartition.getSlowReactionNumber() > 0 && aZeroUpSlow > 0){
                                double r1 = rndGenerator.nextDouble();
                                double r2 = rndGenerator.nextDouble();

                                // Cumulative search over aUp restricted to the slow set. The final
                                // position is then mapped back to the reaction index.
                                double partialAUpSum = 0.0;
                                int iSelectedReact=0;
                                for (iSelectedReact=0; iSelectedReact<reactPartition.getSlowReactionNumber()-1; iSelectedReact++){
                                    if (iSelectedReact>0){
                                       partialAUpSum += aUp[reactPartition.getSlowReaction(iSelectedReact-1)];
                                    }

                                    if (r1*aZeroUpSlow > partialAUpSum && r1*aZeroUpSlow <= partialAUpSum+aUp[reactPartition.getSlowReaction(iSelectedReact)]){
                                        break;
                                    }
                                }
                                iSelectedReact = reactPartition.getSlowReaction(iSelectedReact);

                                boolean accepted = false;
                                if (r2 <= aLow[iSelectedReact]/aUp[iSelectedReact]){
                                    accepted = true;
                                    this.numQuickAccept += 1;
                                }else{
                                    double h = 1;

                                    //calculate h based on the number of possible combination of reactants involved in each react(j)
                                    Iterator<int[]> varIterator2 = reactList.get(iSelectedReact).iterator();
                                    while (varIterator2.hasNext()){
                                        int[] preCompValues = varIterator2.next();
                                        for (int mult=0; mult<model.stoichiometricRMatrix[preCompValues[0]][iSelectedReact]; mult++){
                                            // Abundances from fast integration can be fractional,
                                            // so the exact propensity uses whole molecules: 7.6
                                            // counts as 7.
                                            h *= Math.floor(newX[preCompValues[0]]) - mult;
                                        }
                                        h /= preCompValues[1];
                                    }

                                    double ak = model.rates[iSelectedReact]*h;
                                    if (r2<=ak/aUp[iSelectedReact]){
                                        accepted = true;
                                        this.numSlowAccept += 1;
                                    }else{
                                        this.numReject += 1;
                                    }
                                }

                                // A rejected candidate changes nothing. The time already
                                // integrated stands, and the next outer iteration draws a new
                                // waiting time without accumulating earlier trials.
                                if (accepted){

                                    this.numStochasticSteps += 1;

                                    //update newX and updateList: for each variable involved in the selected
                                    //reaction, update the population Xs and add the variable to the updateList
                                    varIterator = modList.get(iSelectedReact).iterator();
                                    while (varIterator.hasNext()){
                                        int iVar = varIterator.next();

                                        newX[iVar] = newX[iVar] + (model.stoichiometricPMatrix[iVar][iSelectedReact]-model.stoichiometricRMatrix[iVar][iSelectedReact]);

                                        // This sets a zero or negative result of the firing to 0
                                        // before the bound check.
                                        if (newX[iVar]<Double.MIN_VALUE){
                                            newX[iVar] = 0.0;
                                        }

                                        //if the variable population is out of the low/up bounds, run a new check for the variables
                                        if (newX[iVar]<XLow[iVar] || newX[iVar]>XUp[iVar]){
                                            updateList.add(iVar);
                                        }
                                    }
                                }
                            }

                            // newX is committed only when the step was kept. It already contains
                            // the fast integration and any accepted slow firing.
                            if (stateAccepted){

                                simTime += discStep;
                                currentTime = currentTime+discStep;

                                //update the X array with the final value of the ODE state
                                X = newX;

                                //put the ODE value in the collection TimeSeries
                                dynamics[iSim].put(currentTime, X);
                                simulator.setCompletedPercentage(iTask, (iSim+currentTime/tMax)/nSim*100);
                                numSimSteps += 1;
                            }
                        }
                    }else{
                        // With neither slow propensity nor fast reactions nothing can change, so
                        // the run jumps to tMax with the current state.
                        currentTime = (double)tMax;
                        X = Arrays.copyOf(X,X.length);
                        dynamics[iSim].put(currentTime, X);
                        simulator.setCompletedPercentage(iTask, (iSim+currentTime/tMax)/nSim*100);
                        numSimSteps += 1;
                    }

                    // Returns to the outer loop to refresh bounds and reclassify reactions when a
                    // variable left its bounds, or to end the run at tMax or maxStepN.
                    if (!updateList.isEmpty() || !(currentTime<tMax) || !(numSimSteps<maxStepN)){
                        break;
                    }
                }
            }

            //give cTime the total time needed for computing the simulation
            dynamics[iSim].setComputationTime((System.nanoTime()-cTime)/Math.pow(10, 9));
        }

        return dynamics;
    }


    /**
     * The Hybrid Rejection based accelerated Stochastic Simulation Algorithm
     * @return  TimeSeries representing model dynamics (more simulations)
     */
    private SimulatedTS[] simHRSSA_old() throws SimulationStoppedException
    {
        // Rejected trials keep adding waiting time through u until it reaches 0.1. That time is
        // then used for fast integration without a slow event.
        double MIN_DELTA_TIME = 1/10.0;

        ArrayList<Integer> updateList = new ArrayList<Integer>(model.stoichiometricRMatrix.length);
        ReactionPartition reactPartition = new ReactionPartition(model.stoichiometricRMatrix[0].length);

        SimulatedTS[] dynamics = new SimulatedTS[nSim];
        Random rndGenerator = new Random();

        for (int iSim=0; iSim<nSim; iSim++){
            dynamics[iSim] = new SimulatedTS(model, varsToBeSaved, tMax, tsSampling);
            Double currentTime = 0.0;
            dynamics[iSim].put(currentTime,iState);
            double[] X = iState;

            resetCounters();

            int[] XLow = new int[X.length];
            int[] XUp = new int[X.length];

            double[] aLow = new double[model.stoichiometricRMatrix[0].length];
            double[] aUp = new double[model.stoichiometricRMatrix[0].length];
            double aZeroUpSlow = 0.0;

            //fill updateList with the set of all variables in the model
            updateList.clear();
            for (int iVar=0; iVar<X.length; iVar++){
                updateList.add(iVar);
            }

            reactPartition.clear();

            for (int iReact=0; iReact<model.stoichiometricRMatrix[0].length; iReact++){

                //some reactions have no reactant variables (they are usually added to model
                //to maintain the same concentration of a specific variable in time series)
                if (reactList.get(iReact).size()==0){
                    aLow[iReact] = model.rates[iReact];
                    aUp[iReact] = model.rates[iReact];
                    // Constant-propensity reactions use the same theta test as in simHRSSA:
                    // rate*dT >= theta makes them fast.
                    if (aLow[iReact]*dT >= this.theta){
                        reactPartition.addFastReaction(iReact);
                    }else{
                        reactPartition.addSlowReaction(iReact);
                        aZeroUpSlow += aUp[iReact];
                    }
                }
            }

            double cTime = System.nanoTime();

            while (currentTime < tMax  &&  numSimSteps < maxStepN){

                //update the lower and upper bounds for each reactants
                this.numStateCalculation += 2;
                Iterator<Integer> varIterator = updateList.iterator();
                while (varIterator.hasNext()){
                    int iVar = varIterator.next();
                    if (X[iVar]>0){
                        if (2*X[iVar]*delta[iVar]>=this.epsilon){
                            XLow[iVar] = (int)Math.floor(X[iVar] - X[iVar]*delta[iVar]);
                            XUp[iVar] = (int)Math.ceil(X[iVar] + X[iVar]*delta[iVar]);
                        }else{
                            XLow[iVar] = (int)Math.floor(X[iVar] - this.epsilon/2);
                            XUp[iVar] = (int)Math.ceil(X[iVar] + this.epsilon/2);
                        }
                        // Here a negative lower bound is shifted to 0, not to 1 as in simHRSSA.
                        if (XLow[iVar]<0){
                            XUp[iVar] = XUp[iVar]+(-1*XLow[iVar]);
                            XLow[iVar] = 0;
                        }
                    }else{
                        XLow[iVar] = 0;
                        XUp[iVar] = 0;
                    }
                }

                //recalculation of constants and a_zero
                varIterator = updateList.iterator();
                while (varIterator.hasNext()){
                    int iVar = varIterator.next();
                    Iterator<Integer> reactIterator = depList.get(iVar).iterator();
                    while (reactIterator.hasNext()){
                        int iReact=reactIterator.next();

                        double hLow=1;
                        double hUp=1;

                        //calculate h based on the number of possible combination of reactants involved in each react(j)
                        Iterator<int[]> varIterator2 = reactList.get(iReact).iterator();
                        while (varIterator2.hasNext()){
                            int[] preCompValues = varIterator2.next();
                            for (int mult=0; mult<model.stoichiometricRMatrix[preCompValues[0]][iReact]; mult++){
                                hLow *= XLow[preCompValues[0]] - mult;
                                hUp *= XUp[preCompValues[0]] - mult;
                            }
                            hLow /= preCompValues[1];
                            hUp /= preCompValues[1];
                        }

                        if (reactPartition.isSlowReaction(iReact)){
                            aZeroUpSlow -= aUp[iReact];
                        }

                        aLow[iReact] = model.rates[iReact]*hLow;
                        aUp[iReact] = model.rates[iReact]*hUp;

                        if (reactPartition.isSlowReaction(iReact)){
                            aZeroUpSlow += aUp[iReact];
                        }
                    }
                }

                //on the basis of new upper and lower bounds, re-classify fast and slow reactions
                varIterator = updateList.iterator();
                while (varIterator.hasNext()){
                    int iVar = varIterator.next();
                    Iterator<Integer> reactIterator = depList.get(iVar).iterator();
                    while (reactIterator.hasNext()){
                        int iReact=reactIterator.next();

                        if (aLow[iReact]*dT < theta){
                            if (reactPartition.isFastReaction(iReact)){
                                reactPartition.switchReaction(iReact);
                                aZeroUpSlow += aUp[iReact];
                            }
                            if (reactPartition.isUnknownReaction(iReact)){
                                reactPartition.addSlowReaction(iReact);
                                aZeroUpSlow += aUp[iReact];
                            }
                        }else{
                            Iterator<int[]> varIterator2 = reactList.get(iReact).iterator();
                            boolean isAdded = false;
                            while (varIterator2.hasNext()){
                                int[] preCompValues = varIterator2.next();
                                // Only reactant lower bounds are compared with gamma times the
                                // reactant coefficient. Products do not affect the classification
                                // here.
                                if (XLow[preCompValues[0]]<gamma*model.stoichiometricRMatrix[preCompValues[0]][iReact]){
                                    if (reactPartition.isFastReaction(iReact)){
                                        reactPartition.switchReaction(iReact);
                                        aZeroUpSlow += aUp[iReact];
                                    }
                                    if (reactPartition.isUnknownReaction(iReact)){
                                        reactPartition.addSlowReaction(iReact);
                                        aZeroUpSlow += aUp[iReact];
                                    }
                                    isAdded = true;
                                    break;
                                }
                            }
                            if (!isAdded){
                                if (reactPartition.isSlowReaction(iReact)){
                                    aZeroUpSlow -= aUp[iReact];
                                    reactPartition.switchReaction(iReact);
                                }
                                if (reactPartition.isUnknownReaction(iReact)){
                                    reactPartition.addFastReaction(iReact);
                                }
                            }
                        }
                    }
                }

                updateList.clear();

                while (true){

                    //check if the simulation is paused
                    while (isPaused && !isPrematurelyStopped){
                        try{
                            Thread.sleep(1000L);
                        } catch (InterruptedException e){}
                    }

                    //check if the simulation is prematurely stopped
                    if (isPrematurelyStopped){
                        dynamics[iSim].setComputationTime((System.nanoTime()-cTime)/Math.pow(10, 9));
                        throw new SimulationStoppedException("The simulation process has been prematurely stopped.", dynamics);
                    }

                    // When there are no slow reactions, tau stays at dT, so each outer iteration
                    // integrates one fixed step and iSelectedReact stays unused.
                    int iSelectedReact = -1;
                    double tau = dT;
                    boolean accepted = false;

                    if (reactPartition.getSlowReactionNumber()>0 && aZeroUpSlow>0){
                        double u = 1;
                        while (true){

                            double r1 = rndGenerator.nextDouble();
                            double r2 = rndGenerator.nextDouble();
                            double r3 = rndGenerator.nextDouble();

                            double partialAUpSum = 0;
                            for (iSelectedReact=0; iSelectedReact<reactPartition.getSlowReactionNumber()-1; iSelectedReact++){
                                if (iSelectedReact>0){
                                   partialAUpSum += aUp[reactPartition.getSlowReaction(iSelectedReact-1)];
                                }

                                if (r1*aZeroUpSlow > partialAUpSum && r1*aZeroUpSlow <= partialAUpSum+aUp[reactPartition.getSlowReaction(iSelectedReact)]){
                                    break;
                                }
                            }
                            iSelectedReact = reactPartition.getSlowReaction(iSelectedReact);
                            if (r2<=aLow[iSelectedReact]/aUp[iSelectedReact]){
                                accepted=true;
                                this.numQuickAccept += 1;
                            }else{
                                double h = 1;
                                //calculate h based on the number of possible combination of reactants involved in each react(j)
                                Iterator<int[]> varIterator2 = reactList.get(iSelectedReact).iterator();
                                while (varIterator2.hasNext()){
                                    int[] preCompValues = varIterator2.next();
                                    for (int mult=0; mult<model.stoichiometricRMatrix[preCompValues[0]][iSelectedReact]; mult++){
                                        h *= Math.floor(X[preCompValues[0]]) - mult;
                                    }
                                    h /= preCompValues[1];
                                }
                                double ak = model.rates[iSelectedReact]*h;
                                if (r2<=ak/aUp[iSelectedReact]){
                                    accepted=true;
                                    this.numSlowAccept += 1;
                                }else{
                                    this.numReject += 1;
                                }
                            }

                            u = u*r3;
                            tau = -Math.log(u)/aZeroUpSlow;
                            // A trial is committed when accepted, or once the accumulated waiting
                            // time reaches MIN_DELTA_TIME, in which case only the fast reactions
                            // advance over it.
                            if (accepted || !(tau < MIN_DELTA_TIME)){
                                // A rejected waiting time is truncated down to whole dT steps when
                                // fast reactions exist. With dT 0.1 and tau 0.37, (int)3.7 is 3,
                                // so tau becomes about 0.3 and the integration uses full steps.
                                if (reactPartition.getFastReactionNumber()>0 && !accepted && (int)(tau/dT)>0 && tau/dT-(int)(tau/dT)!=0){
                                    tau = dT*(int)(tau/dT);
                                }
                                break;
                            }
                        }
                    }

                    // A waiting time past tMax is capped, and the accepted reaction is dropped so
                    // that it does not fire at the horizon.
                    if ((currentTime + tau)>tMax){
                        tau = tMax-currentTime;
                        accepted = false;
                    }

                    if (aZeroUpSlow>0 || (aZeroUpSlow==0 && reactPartition.getFastReactionNumber()>0)){
                        while (tau>0 && updateList.isEmpty()){

                            //calculation of the integration discretization step
                            double discStep;
                            if (tau>=dT && reactPartition.getFastReactionNumber()>0){
                                discStep = dT;
                            }else{
                                discStep = tau;
                            }

                            //integration of the differential part of the system
                            double[] newX = Arrays.copyOf(X,X.length);

                            for (int iReact=0; iReact<reactPartition.getFastReactionNumber(); iReact++){
                                int index = reactPartition.getFastReaction(iReact);

                                //calculate diffTerm
                                double diffTerm = diffTermVett[index];

                                //add (x[i]/V)^g/g! for each x[i] being a reactant of iReact
                                Iterator<int[]> varIterator2 = reactList.get(index).iterator();
                                while (varIterator2.hasNext()){
                                    int[] preCompValues = varIterator2.next();
                                    diffTerm *= Math.pow(X[preCompValues[0]]/(model.rVolumes[index]*model.numMoleculesInAMole), model.stoichiometricRMatrix[preCompValues[0]][index])/preCompValues[1];
                                }

                                //for each variable modified by iReact
                                varIterator = modList.get(index).iterator();
                                while (varIterator.hasNext()){
                                    int iVar = varIterator.next();

                                    //add the variation due to the specific iReact to the abundance of iVar
                                    newX[iVar] += (model.stoichiometricPMatrix[iVar][index]-model.stoichiometricRMatrix[iVar][index])*diffTerm*discStep*(model.rVolumes[index]*model.numMoleculesInAMole);
                                }
                            }

                            tau = tau-discStep;

                            //if tau = 0.0 the time of the selected slow reaction has been reached: if the flag
                            //accepted is true, update newX with the reaction just chosen
                            if (tau==0.0 && accepted){

                                this.numStochasticSteps += 1;

                                //update newX: for each variable involved in the selected
                                //reaction, update the population Xs
                                varIterator = modList.get(iSelectedReact).iterator();
                                while (varIterator.hasNext()){
                                    int iVar = varIterator.next();
                                    newX[iVar] = newX[iVar] + (model.stoichiometricPMatrix[iVar][iSelectedReact]-model.stoichiometricRMatrix[iVar][iSelectedReact]);
                                }
                            }

                            //check the bounds of the new state and put the ODE state in the TimeSeries vector
                            for (int iVar=0; iVar<newX.length; iVar++){

                                if (newX[iVar]<0.0){
                                    throw new RuntimeException("A model variable reached a negative value during the simulation.\n" +
                                                               "This problem is usually solved by reducing the size of the discretization step for simulating fast reactions.");
                                }else if (newX[iVar]<XLow[iVar] || newX[iVar]>XUp[iVar]){
                                    updateList.add(iVar);
                                }else if (newX[iVar]==0.0 && XUp[iVar]>0){
                                    updateList.add(iVar);
                                }
                            }

                            currentTime = currentTime+discStep;

                            //put the ODE value in the collection TimeSeries
                            dynamics[iSim].put(currentTime, newX);
                            simulator.setCompletedPercentage(iTask, (iSim+currentTime/tMax)/nSim*100);
                            X = newX;
                            numSimSteps += 1;
                        }
                    }else{
                        currentTime = (double)tMax;
                        X = Arrays.copyOf(X,X.length);
                        dynamics[iSim].put(currentTime, X);
                        simulator.setCompletedPercentage(iTask, (iSim+currentTime/tMax)/nSim*100);
                        numSimSteps += 1;
                    }

                    // Leaves the firing loop to refresh bounds and reclassify reactions when
                    // needed, or to end the run at tMax or maxStepN.
                    if (!updateList.isEmpty() || !(currentTime<tMax) || !(numSimSteps<maxStepN)){
                        break;
                    }
                }
            }

            //give cTime the total time needed for computing the simulation
            dynamics[iSim].setComputationTime((System.nanoTime()-cTime)/Math.pow(10, 9));
        }

        return dynamics;
    }


}
