package norriLia.library;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 
 * A class to represent a (stochastic) model along with descriptions of its compartments, 
 * species, parameters and rules. Models are read and parsed by the ModelSpecParser class.
 * 
 * @see ModelSpecParser
 */
public class Model implements Serializable, Cloneable {

	/**
	 * Saved model files carry this value; changing it makes loadModel reject files written with
	 * the old one.
	 */
	private static final long serialVersionUID = 1L;	
	
	/** classes that may appear in a serialized model file */
	private static final String MODEL_CLASS_FILTER = "norriLia.**;java.lang.*;java.util.*;!*";
	
	/** separator between the name of a model variable and the model compartment in which it resides */
	public static final String variableCompartmentSeparator = "@";
	
	/** conversion factor for counts to moles */
	public double numMoleculesInAMole = 6.02214129E23;
	
	/** description of the model used in creating the model, in model file format */
	protected String modelSpecification = "";

	/** dimension of the compartment volumes (L, m^3, etc.) */
	protected String volumeUM; 
	
	/** the time units of the model (sec, min, etc.) */
	protected String timeUM; 
	
	/** volumes of each compartment */
	protected Map<String, Double> mapCompartmentVolumes = null;
	
	/** amounts of each species (molecules or moles) */
	protected LinkedHashMap<String, Double> mapAbundances = null;
	
	/** stoichiometric matrix of reactants (i.e., substrates), molecules x reactions */
	protected int[][] stoichiometricRMatrix;
	
	/** stoichiometric matrix of products, molecules x reactions */
	protected int[][] stoichiometricPMatrix;
	
	/** net stoichiometry: stoichiometricPMatrix minus stoichiometricRMatrix */
	protected int[][] stoichiometricMatrix;
	
	/** rate constants for the reactions */
	protected double[] rates;
	
	/** the volumes in which the reactions occur (same units as the volume) */
	protected double[] rVolumes; 

	/**
	 * Constructor for Model class.
	 */
	public Model(String spec) throws ParseException {	
		this.modelSpecification = spec;
		
		
		// The parser receives this same model and fills in the remaining fields from the
		// specification text.
		ModelSpecParser.initializeModel(this, this.modelSpecification);
	}

	/**
	 * Constructor for Model clone method. 
	 * 
	 * @param volumeUM the volume units of the model
	 * @param timeUM the time units of the model
	 * @param volumes the volumes of each of the compartments in the model
	 * @param mapAbundances a map of the amount (abundance) of each species
	 * @param stoichiometricRMatrix a matrix of the reactant stoichiometries 
	 * @param stoichiometricPMatrix a matrix of the product stoichiometries
	 * @param rates the rates of the reactions 
	 * @param rVolumes the (optional) volumes of the compartments in which the reactions take place
	 */
	private Model(
			String volumeUM, String timeUM,
			Map<String, Double> volumes,
			LinkedHashMap<String, Double> mapAbundances,
			int [][] stoichiometricRMatrix, int [][] stoichiometricPMatrix,
			double [] rates, double [] rVolumes) {
		
		// clone replaces this placeholder with the original text right after construction.
		this.modelSpecification = "Textual description not provided";
		this.volumeUM = volumeUM;
		this.timeUM = timeUM;
		this.mapCompartmentVolumes = volumes;
		this.mapAbundances = mapAbundances;
		this.stoichiometricRMatrix = stoichiometricRMatrix;
		this.stoichiometricPMatrix = stoichiometricPMatrix;
		this.rates = rates;
		this.rVolumes = rVolumes;
		
		// Create the stoichiometryMatrix as a matrix of integers, 
		// where each element is the difference of its stoichiometricPMatrix
		// and stoichiometricRMatrix element.
		this.stoichiometricMatrix = new int[this.mapAbundances.size()][this.rates.length]; 				
		// Both input matrices need at least species-count rows and reaction-count columns, or this
		// throws ArrayIndexOutOfBoundsException. For example, product 2 and reactant 1 gives a net
		// entry of +1.
		for (int i = 0; i < this.mapAbundances.size(); i++) {
			for (int j = 0; j < this.rates.length; j++) {
				this.stoichiometricMatrix[i][j] = 
					this.stoichiometricPMatrix[i][j] -
					this.stoichiometricRMatrix[i][j];
			}
		}
	}
	
	/**
	 * Returns the textual model specification of this model.
	 * 
	 * @return a String representation of this model
	 */
	public String toString() {
		return this.modelSpecification;
	}

	/**
	 * Gets the variables in the model.
	 * 
	 * @return the variables in the model
	 */
	public List<String> getVariables() {
		// The list is a new copy in insertion order, so changing it does not alter the model.
		List<String> vList = new ArrayList<String>(this.mapAbundances.size());
		for (Iterator<String> varsIter = this.mapAbundances.keySet().iterator(); varsIter.hasNext();) 
			vList.add(varsIter.next());
		return vList;
	}

	/**
	 * Clones a model object so we can produce separate models for different modeling efforts.
	 * 
	 * @return a clone of this object that is completely independent 
	 * 		   (for all further model modification purposes) from the "original" object 
	 */
	public Model clone() throws CloneNotSupportedException {
		// Copy the arrays
		int [][] stoichiometricRMatrix = new int[this.stoichiometricMatrix.length][this.stoichiometricMatrix[0].length];
		// Dimensions come from the net matrix, and reading row 0 requires at least one species.
		// rVolumes must hold at least one entry per reaction.
		int [][] stoichiometricPMatrix = new int[this.stoichiometricMatrix.length][this.stoichiometricMatrix[0].length];
		double [] rates = new double[this.stoichiometricMatrix[0].length];
		double [] rVolumes = new double[this.stoichiometricMatrix[0].length];
		for(int j = 0; j < this.stoichiometricMatrix[0].length; j++){
			rates[j] = this.rates[j];			
			rVolumes[j] = this.rVolumes[j];			
			for(int i = 0; i < this.stoichiometricMatrix.length; i++) {
				stoichiometricRMatrix[i][j] = this.stoichiometricRMatrix[i][j];
				stoichiometricPMatrix[i][j] = this.stoichiometricPMatrix[i][j];
			}
		}
		
		// Copy the maps
		LinkedHashMap<String, Double> mapAbundances = new LinkedHashMap<String, Double>();
		for (Iterator<String> mapAbundanceIter = this.mapAbundances.keySet().iterator(); mapAbundanceIter.hasNext();) {
			String key = new String(mapAbundanceIter.next());
			// A null abundance value would throw NullPointerException here when unboxed.
			Double value = new Double(this.mapAbundances.get(key).doubleValue());
			mapAbundances.put(key, value);
		}
		// Compartment volumes are looked up by name, so a plain HashMap is used and their order is
		// not kept.
		Map<String, Double> volumes = new HashMap<String, Double>();
		for (Iterator<String> volIter = this.mapCompartmentVolumes.keySet().iterator(); volIter.hasNext();) {
			String key = new String(volIter.next());
			Double value = new Double(this.mapCompartmentVolumes.get(key).doubleValue()); 
			volumes.put(key, value);
		}
		
		// Create the model object
		Model m = new Model(new String(this.volumeUM), new String(this.timeUM), 
				volumes,
				mapAbundances,
				stoichiometricRMatrix, stoichiometricPMatrix, 
				rates, rVolumes);
		
		// Copy the last elements
		m.modelSpecification = new String(this.modelSpecification);
		// This field is public and may have been changed after construction, so the current value
		// is carried over.
		m.numMoleculesInAMole = this.numMoleculesInAMole;

		return m;
	}
		
	/**
	 *  Serialize (i.e., save) a model to a file.
	 *  
	 *  @param m model
	 *  @param saveFilename save file name
	 */
	public static void saveModel(Model m, String saveFilename) throws FileNotFoundException, IOException {
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(saveFilename))) {
			oos.writeObject(m);
		}
	}
		
	/**
	 *  Deserialize (i.e, load) an existing model from a file.
	 *  
	 *  @param modelFilename model file name
	 */
	public static Model loadModel(String modelFilename) throws FileNotFoundException, IOException, ClassNotFoundException {
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(modelFilename))) {
			// The filter must be installed before readObject. Classes matching none of these patterns
			// make readObject throw InvalidClassException. "java.util.*" covers only that package, not
			// its subpackages, so a new field of another package's type will make saved models
			// unloadable.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(MODEL_CLASS_FILTER));
			// A file holding an object of another allowed class passes the filter but fails this cast
			// with ClassCastException.
			return (Model)ois.readObject();
		}
	}
	
	/**
	 *  Reads a model specification from a text file and builds a model from it.
	 *  
	 *  @param fileName model specification file name
	 */
	public static Model createFromFile(String fileName) throws FileNotFoundException, IOException, ParseException {
		String spec = "";
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
		    String s = reader.readLine();
		    while(s != null) {
		    	// readLine strips any line terminator, so every line, including the last, ends with a
		    	// single "\n".
		    	spec = spec + s + "\n";
		    	s = reader.readLine();
		    }
		    return new Model(spec);
		}
	}
}
