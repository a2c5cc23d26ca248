package norriLia.library;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains all the knowledge required to parse a model specification.
 *
 */
public class ModelSpecParser
  {
  /**************************************************************************************/
  /*                                                                                    */
  /*                               PARSER SETTINGS                                      */
  /*                                                                                    */
  /**************************************************************************************/
  /**
   * The string used by the parser to identify a comment (and all the characters following it
   * as comments).
   */
  public static final String commentDelimiter = "#";
  
  
  /**
   * The sequence of characters used to separate reactants from products.
   */
  public static final String arrowSymbol = "->";
  
  
  /**
   * All the characters that are allowed to be used in names.
   */
  public static final String legalCharSequenceForNames = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789:_";
  
  
  /**
   * The character used to separate reactants/products variables from their position in the
   * volume tree. 
   */
  public static final String variableCompartmentSeparator = "@";
  
  
  /**
   * The character used to separate compartments in the model specification.
   */
  public static final String compartmentSeparator = ",";
  
  
  /**
   * The character used to delimit a set of children.
   */
  public static final String compartmentTreeLeftParanthesis = "(";
  public static final String compartmentTreeRightParanthesis = ")";
  
  
  /**
   * The string used to specify the unit of measurement for volumes.
   */
  public static final String volumeUMKeyword = "volume";
  
  
  /**
   * The string used to specify the unit of measurement for time.
   */
  public static final String timeUMKeyword = "time";
  
  
  /**
   * The string used to specify an abundance for a variable.
   */
  public static final String abundancesKeyword = "abundances";
  
  
  /**
   * The string used to specify a reaction rate for a compartment.
   */
  public static final String reactionRatesKeyword = "rate";
  
  
  /**
   * The string used to separate abundances in the line starting with the 
   * keyword specified by abundancesKeyword.
   */
  public static final String abundancesSeparator = ",";
  
  
  /**
   * The string used to separate the time and the volume unit of measurement
   * in the line starting with the keywords specified by volumeUMKeyword and
   * timeUMKeyword.
   */
  public static final String unitsMSeparator = ",";
  
  
  
  
  
  
  /**
   * Fill the data structures of the Model m with the content of the model specification.
   * 
   * @param m The Model m to initialize.
   * @param spec The string to parse.
   * @throws ParseException If the parsing of the model specification fails.
   */
  protected static void initializeModel(Model m, String spec) throws ParseException
    {
    // The specification is read line by line in a fixed order. The first non-blank line is the
    // compartment tree and the second holds the volume and time units. Every later line is a
    // compartment name, a volume, an abundances list or a reaction. A compartment-name line
    // selects the compartment that the following lines apply to.
    int lineNumber = 0;
    boolean compTreeCompleted = false;
    boolean unitsMCompleted = false;
    String currentCompartment = "";
    List<String> leftMultisets = new LinkedList<String>();
    List<String> rightMultisets = new LinkedList<String>();
    List<Double> rates = new LinkedList<Double>();
    List<Double> rVolumes = new LinkedList<Double>();
    m.mapCompartmentVolumes = new HashMap<String, Double>();
    // A LinkedHashMap keeps variables in first-seen order. That order gives each variable its row
    // in the stoichiometric matrices, so both buildStMatrix calls see the same rows.
    m.mapAbundances = new LinkedHashMap<String, Double>();
    // The extra newline makes every line, including the last, end with "\n", so indexOf("\n") in
    // the loop never returns -1. A trailing blank line produced this way is skipped as blank.
    spec += "\n";
    while (!spec.isEmpty())
      {
      String line = spec.substring(0, spec.indexOf("\n"));
      lineNumber++;
      
      line = removeComments(line);
      if (!isBlankLine(line))
        {
        if (!compTreeCompleted)
          {
          Set<String> setOfCompartments = parseCompartmentTree(line, lineNumber);
          Iterator<String> itComp = setOfCompartments.iterator();
          while (itComp.hasNext())
            {
            String compartment = itComp.next();
            // Every compartment starts with volume 0.0 and keeps it unless a later "volume=" line
            // sets it.
            m.mapCompartmentVolumes.put(compartment, 0.0);
            }
          compTreeCompleted = true;
          }
        else
          {
          if (!unitsMCompleted)
            {
            m.volumeUM = parseVolumeUnitM(line, lineNumber);
            m.timeUM = parseTimeUnitM(line, lineNumber);
            unitsMCompleted = true;
            }
          else
            {
            // Lines are tested in this order: exact compartment name, then a "volume=" prefix,
            // then an "abundances" prefix, then an arrow. A line starting with "abundances" is
            // therefore never read as a reaction, even if it contains "->".
            if (m.mapCompartmentVolumes.keySet().contains(removeSpaces(line)))
              currentCompartment = (removeSpaces(line));
            else
              {
              if (removeSpaces(line).indexOf(volumeUMKeyword + "=") == 0)
                m.mapCompartmentVolumes.put(currentCompartment, parseVolume(line, lineNumber)); 
              else
                {
                if (removeSpaces(line).indexOf(abundancesKeyword) == 0)
                  parseAbundances(currentCompartment, line, lineNumber, m.mapAbundances);
                else
                  {
                  if (removeSpaces(line).contains(arrowSymbol))
                    parseReaction(currentCompartment, line, lineNumber,
                                  leftMultisets, rightMultisets, rates, rVolumes,
                                  m.mapAbundances, m.mapCompartmentVolumes);
                  else
                    {
                    throw new ParseException("Parse error at line " + lineNumber + ": unrecognized specification.", 0);
                    }
                  } 
                }
              }
            }
          }
        
        }
      spec = spec.substring(spec.indexOf("\n") + 1);
      } // end while iterating on the model specification lines
    
    // Each column is one reaction and each row is one variable. Example: with variables A@c, B@c
    // and the single reaction "2*A@c->B@c", the reactant matrix has A=2 and the product matrix has
    // B=1, so the net column is A=-2, B=+1.
    m.stoichiometricRMatrix = buildStMatrix(m.mapAbundances, leftMultisets);
    m.stoichiometricPMatrix = buildStMatrix(m.mapAbundances, rightMultisets);
    m.stoichiometricMatrix = new int[m.mapAbundances.size()][rates.size()];
    for (int v = 0; v < m.mapAbundances.size(); v++)
      for (int r = 0; r < rates.size(); r++)
        m.stoichiometricMatrix[v][r] = m.stoichiometricPMatrix[v][r] - m.stoichiometricRMatrix[v][r];
    // rates and rVolumes share the column index of the matrices: entry r belongs to the r-th
    // reaction line read.
    m.rates = new double[rates.size()];
    m.rVolumes = new double[rates.size()];
    for (int r = 0; r < rates.size(); r++)
      {
      m.rates[r] = rates.get(r).doubleValue();
      m.rVolumes[r] = rVolumes.get(r).doubleValue();
      }
    }
  
  /**
   * Remove from a string the comment delimiter and everything following it.
   * @param line The string to elaborate.
   * @return A new string obtained from line without comments.
   */
  private static String removeComments(String line)
    {
    // Everything from the first "#" on is dropped; a "#" cannot be escaped.
    if (line.contains(commentDelimiter))
      return line.substring(0, line.indexOf(commentDelimiter));
    else
      return line;
    }
  
  
  /**
   * Replace all the occurrences of " " and "\t" in a string with an empty character "".
   * The string line is scanned twice, once for " " and once for "\t".
   * 
   * @param line The string to elaborate.
   * @return A new string generated from line without spaces.
   */
  private static String removeSpaces(String line)
    {
    // Spaces and tabs inside the text are removed too, so "my comp" becomes "mycomp". Other
    // whitespace, such as a carriage return, is kept.
    while(line.contains(" "))
      line = line.substring(0, line.indexOf(" ")) + line.substring(line.indexOf(" ") + 1);
    while(line.contains("\t"))
      line = line.substring(0, line.indexOf("\t")) + line.substring(line.indexOf("\t") + 1);
    return line;
    }
  
  
  /**
   * Remove only those spaces " " and tabs "\t" that are at the beginning
   * or at the end of a string. All the other spaces and tabs will not be removed.
   * This method is used for volume and time units of measurement.
   * 
   * @param line The string to elaborate.
   * @return A new string generated from line without spaces at the beginning
   *         and at the end of line.
   */
  private static String removeBESpaces(String line)
    {
    // A leading mix of spaces and tabs is stripped because each pass checks both characters.
    while(line.indexOf(" ") == 0 || line.indexOf("\t") == 0)
      line = line.substring(1);
    // The isEmpty check is needed: on an empty string lastIndexOf gives -1, which equals
    // length()-1, and substring(0, -1) would throw.
    while(!line.isEmpty() && (line.lastIndexOf(" ") == line.length() - 1 || line.lastIndexOf("\t") == line.length() - 1))
      line = line.substring(0, line.length() - 1);
    return line;
    }
  
  
  /**
   * Check if a string is empty or contains only spaces and tabs.
   * 
   * @param line The string to verify.
   * @return A boolean value that indicates if a string is empty or not.
   */
  private static boolean isBlankLine(String line)
    {
    return removeSpaces(line).isEmpty();
    }
  
  
  /**
   * Check if a string is not empty, does not start with a digit and is made only of
   * the characters in legalCharSequenceForNames.
   * 
   * @param name The string to verify.
   * @return A boolean value that indicates if a string is a valid name or not.
   */
  private static boolean isLegalName(String name)
    {
    if (name.isEmpty())
      return false;
    
    for (int c = 0; c < name.length(); c++)
      {
      // Only the first character may not be a digit: "A2" is legal, "2A" is not. This keeps names
      // apart from the numeric coefficients of reaction terms.
      if (c == 0 && name.charAt(c) >= '0' && name.charAt(c) <= '9')
        return false;
      if (legalCharSequenceForNames.indexOf(name.charAt(c)) < 0)
        return false;
      }
    return true;
    }
  
  
  /**
   * Parse the definition of the compartments of the model.
   * 
   * @param line The line to parse.
   * @param lineNumber Used to print information for humans in case of error.
   * @return The set of the names of the compartments parsed.
   * @throws ParseException In case of parsing error.
   */
  private static Set<String> parseCompartmentTree(String line, int lineNumber) throws ParseException
    {
    String initialLine = line;
    String name;
    Set<String> setOfCompartments = new HashSet<String>();
    
    line = removeSpaces(line);
    
    // A line without parentheses is a single compartment. Otherwise it is a tree such as
    // "root(a,b(c,d))", from which only the set of names is kept.
    if (!line.contains(compartmentTreeLeftParanthesis))
      {
      if (!isLegalName(line))
        throw new ParseException("Parse error at line " + lineNumber + ": the compartment name \"" + line + "\" contains illegal characters.", initialLine.length());
      setOfCompartments.add(line);
      return setOfCompartments;
      }
    else
      {
      if (!checkParentheses(line))
        throw new ParseException("Parse error at line " + lineNumber + ": parentheses are not balanced.", initialLine.length());
      if (line.indexOf(compartmentTreeLeftParanthesis) == 0)
        throw new ParseException("Parse error at line " + lineNumber + ": the specification cannot start with a left parenthesis.", 0);
      // Ending with a right parenthesis guarantees that every name is followed by a delimiter, so
      // substring(c+1) below never goes past the end.
      if (line.lastIndexOf(compartmentTreeRightParanthesis) != line.length()-1)
        throw new ParseException("Parse error at line " + lineNumber + ": the specification has to end with a right parenthesis.", initialLine.length());

      while (!line.isEmpty())
        {
        int c = 0;
        
        // Each delimiter constant is one character, so indexOf(ch) != 0 just means ch is not that
        // delimiter. The scan stops at the next separator or parenthesis.
        while (c < line.length() && compartmentSeparator.indexOf(line.charAt(c)) != 0 &&
                                    compartmentTreeLeftParanthesis.indexOf(line.charAt(c)) != 0 &&
                                    compartmentTreeRightParanthesis.indexOf(line.charAt(c)) != 0 )
          c++;
        name = line.substring(0, c);
        if (!isLegalName(name))
          throw new ParseException("Parse error at line " + lineNumber + ": the compartment name \"" + name + "\" contains illegal characters.", initialLine.length());
        // Names must be unique across the whole tree, not only among siblings.
        if (setOfCompartments.contains(name))
          throw new ParseException("Parse error at line " + lineNumber + ": the compartment \"" + name + "\" has been defined more than one time.", initialLine.length());
        setOfCompartments.add(name);
        line = line.substring(c+1);
        // Runs of delimiters such as "))" or ")," are skipped so the next pass starts on a name.
        // An empty pair like "a()" therefore adds no name.
        while(line.indexOf(compartmentSeparator) == 0 || line.indexOf(compartmentTreeLeftParanthesis) == 0 || line.indexOf(compartmentTreeRightParanthesis) == 0)
          line = line.substring(1);
        } 
      }
    return setOfCompartments;
    }
  
  
  /**
   * Check if the parentheses in the string are balanced.
   * @param line The string to check.
   * @return True if the string has balanced parentheses, false otherwise.
   */
  private static boolean checkParentheses(String line)
    {
    int p = 0;
    
    for (int c = 0; c < line.length(); c++)
      {
      if (compartmentTreeLeftParanthesis.indexOf(line.charAt(c)) == 0)
        p++;
      if (compartmentTreeRightParanthesis.indexOf(line.charAt(c)) == 0)
        p--;
      // A running count below zero means a right parenthesis came first, so ")(" is rejected even
      // though its counts match.
      if (p < 0)
        return false;
      }
    if (p == 0)
      return true;
    else return false;
    }
  
  
  /**
   * Parse the unit of measurement for the volume from the parsed model specification.
   * @param line The line to parse.
   * @param lineNumber Used to print information for humans in case of error.
   * @return The unit of measurement for the volume.
   * @throws ParseException In case of parsing error.
   */
  private static String parseVolumeUnitM(String line, int lineNumber) throws ParseException
    {
    String initialLine = line;
    
    // Expected form: "volume = <unit>, time = <unit>". The volume unit is the text between the
    // first "=" and the first "," after the keyword, so volume must come before time; "volume = l,
    // time = s" gives "l". Spaces inside a unit are kept.
    if (!line.contains(volumeUMKeyword))
      throw new ParseException("Parse error at line " + lineNumber + ": no unit of measurement for volume has been provided.", initialLine.length());
    line = line.substring(line.indexOf(volumeUMKeyword) + volumeUMKeyword.length());
    
    if (!line.contains("=") || !line.contains(unitsMSeparator))
      throw new ParseException("Parse error at line " + lineNumber + ": the unit of measurement for volume is not well formatted.", initialLine.indexOf(volumeUMKeyword) + volumeUMKeyword.length());

    return removeBESpaces(line.substring(line.indexOf("=") + 1, line.indexOf(unitsMSeparator)));
    }
  
  
  /**
   * Parse the volume of a compartment from the parsed model specification.
   * @param line The line to parse.
   * @param lineNumber Used to print information for humans in case of error.
   * @return The volume of a compartment.
   * @throws ParseException In case of parsing error.
   */
  private static double parseVolume(String line, int lineNumber) throws ParseException
    {
    String initialLine = line;
    double volume;
    line = removeSpaces(line);
    // The caller already checked that the space-free line starts with "volume="; the +1 skips the
    // "=".
    line = line.substring(line.indexOf(volumeUMKeyword) + volumeUMKeyword.length() + 1);
    
    try
      {
      // Any form Double.parseDouble accepts is taken, such as "1e-3".
      volume = Double.parseDouble(line);
      }
    catch (NumberFormatException e)
      {
      throw new ParseException("Parse error at line " + lineNumber + ": the volume is not well formatted.", initialLine.length());
      } 
    return volume;
    }
  
  
  /**
   * Parse the unit of measurement for the time from the parsed model specification.
   * @param line The line to parse.
   * @param lineNumber Used to print information for humans in case of error.
   * @return The unit of measurement for the time.
   * @throws ParseException In case of parsing error.
   */
  private static String parseTimeUnitM(String line, int lineNumber) throws ParseException
    {
    String initialLine = line;
    
    if (!line.contains(timeUMKeyword))
      throw new ParseException("Parse error at line " + lineNumber + ": no unit of measurement for time has been provided.", initialLine.length());
    // The time unit is everything after the first "=" following the keyword, up to the end of the
    // line.
    line = line.substring(line.indexOf(timeUMKeyword) + timeUMKeyword.length());
    
    if (!line.contains("="))
      throw new ParseException("Parse error at line " + lineNumber + ": the unit of measurement for time is not well formatted.", initialLine.indexOf(timeUMKeyword) + timeUMKeyword.length());

    return removeBESpaces(line.substring(line.indexOf("=") + 1));
    }
  
  
  /**
   * Parse the initial abundances of the variables in a compartment of the model.
   * The map mapAbundances is filled at the end of this method with the variables in a compartment
   * and their initial abundance. The abundance of variables that will appear only in the multisets
   * of reactants/products is set to zero. 
   * 
   * @param currentCompartment The compartment of the current line. Used to discriminate variables
   *                           with the same name but belonging to different compartments.
   * @param line The line to parse.
   * @param lineNumber Used to print information for humans in case of error.
   * @param mapAbundances The list of all the model variables and their associated compartments.
   * @throws ParseException In case of parsing error.
   */
  private static void parseAbundances(String currentCompartment, String line, int lineNumber,
                                      LinkedHashMap<String, Double> mapAbundances) throws ParseException
    {
    String initialLine = line, assignment;
    
    // Example: "abundances A = 10, B = 0" becomes "A=10,B=0" and yields A@c=10 and B@c=0 for
    // compartment c. A trailing comma simply ends the list. An empty entry between two commas has
    // no "=" and is rejected.
    line = line.substring(line.indexOf(abundancesKeyword) + abundancesKeyword.length());
    line = removeSpaces(line);
    try
      {
      while (!line.isEmpty())
        {
        if (line.contains(abundancesSeparator))
          {
          assignment = line.substring(0, line.indexOf(abundancesSeparator));
          line = line.substring(assignment.length() + 1);
          }
        else
          {
          assignment = line;
          line = "";
          }
        if (!assignment.contains("="))
          throw new ParseException("Parse error at line " + lineNumber + ": abundances are not well formatted.", initialLine.length());
        
        String variable = assignment.substring(0, assignment.indexOf("="));
        if (!isLegalName(variable))
          throw new ParseException("Parse error at line " + lineNumber + ": the variable name \"" + variable + "\" contains illegal characters.", initialLine.length());
        
        Double value = Double.valueOf(assignment.substring(assignment.indexOf("=") + 1));
        // Values above Long.MAX_VALUE, including infinity, are rejected before the integer check.
        if (value > Long.MAX_VALUE)
          throw new ParseException("Parse error at line " + lineNumber + ": abundances must be integer "
                                   + "numbers less than " + Long.MAX_VALUE + ".", initialLine.length());
        // NaN also fails here, since Math.round(NaN) is 0 and NaN never compares equal.
        if (value != Math.round(value) || value < 0)
          throw new ParseException("Parse error at line " + lineNumber + ": abundances must be integer"
                                   + " numbers greater than or equal to zero.", initialLine.length());
        // A second assignment to the same variable in the same compartment replaces the value but
        // keeps its first position in the map.
        mapAbundances.put(variable+variableCompartmentSeparator+currentCompartment, value);
        } 
      }
    catch (NumberFormatException e)
      {
      throw new ParseException("Parse error at line " + lineNumber + ": abundances are not well formatted.", initialLine.length());
      } 
    }
  
  
  /**
   * Parse a reaction and fill the data structures used by the solvers accordingly.
   * This method fills the lists of multisets of reactants and product, the list
   * of reaction rates, the list of volumes of rates, and the map of all the
   * variables in the model with their associated compartment.
   * 
   * @param currentCompartment The compartment of the current line. Used to discriminate variables
   *                           with the same name but belonging to different compartments.
   * @param line The line to parse.
   * @param lineNumber Used to print information for humans in case of error.
   * @param leftMultisets The List of all the multisets of reactants.
   * @param rightMultisets The List of all the multisets of products.
   * @param rates The List of all the reaction rates.
   * @param rVolumes The List of all the volumes of reaction rates.
   * @param mapAbundances The Map of all the variables of the model and their associated
   *                      compartment.
   * @param mapCompartmentVolumes The Map of all the compartments and their volumes.
   * @throws ParseException In case of parsing error.
   */
  private static void parseReaction(String currentCompartment, String line, int lineNumber,
                                    List<String> leftMultisets, List<String> rightMultisets,
                                    List<Double> rates, List<Double> rVolumes,
                                    Map<String, Double> mapAbundances,
                                    Map<String, Double> mapCompartmentVolumes) throws ParseException
    {
    String initialLine = line;
    
    if (!mapCompartmentVolumes.containsKey(currentCompartment))
      throw new ParseException("Parse error at line " + lineNumber + ": no compartment has been selected for the reaction.", 0);
    try
      {
      if (!line.contains(reactionRatesKeyword))
        throw new ParseException("Parse error at line " + lineNumber + ": missing reaction rate.", initialLine.length());
      
      // The last "rate" on the line splits the reaction from its rate, so a variable name
      // containing "rate" before it stays in the reaction. The text after the keyword, with spaces
      // removed, must be a plain number, as in "A -> B rate 0.5".
      String reaction = removeSpaces(line.substring(0, line.lastIndexOf(reactionRatesKeyword)));
      double rate = Double.parseDouble(removeSpaces(line.substring(line.lastIndexOf(reactionRatesKeyword) + reactionRatesKeyword.length())));
      if (rate < 0)
        throw new ParseException("Parse error at line " + lineNumber + ": reaction rate is negative.", initialLine.length());
      
      if (!reaction.contains(arrowSymbol))
        throw new ParseException("Parse error at line " + lineNumber + ": the reaction is not well formatted.", initialLine.length());
      
      String leftReaction = reaction.substring(0, reaction.indexOf(arrowSymbol));
      String rightReaction = reaction.substring(reaction.indexOf(arrowSymbol) + arrowSymbol.length());
      
      
      /*************************** LEFT REACTION (REACTANTS) ****************************/
      String term, opSymbol, formattedLeftReaction = "";
      
      if (!leftReaction.isEmpty())
        {
        while (!leftReaction.isEmpty())
          {
          // Terms are split at whichever of "+" or "-" comes first. The arrow has already been cut
          // out, so any remaining "-" is a separator. The separator is kept in opSymbol so
          // buildStMatrix can split the formatted string the same way.
          if (leftReaction.contains("+") && leftReaction.contains("-"))
            {
            if (leftReaction.indexOf("+") < leftReaction.indexOf("-"))
              opSymbol = "+";
            else
              opSymbol = "-";
            term = leftReaction.substring(0, leftReaction.indexOf(opSymbol));
            leftReaction = leftReaction.substring(term.length() + 1);
            }
          else if (leftReaction.contains("+"))
            {
            opSymbol = "+";
            term = leftReaction.substring(0, leftReaction.indexOf(opSymbol));
            leftReaction = leftReaction.substring(term.length() + 1);
            }
          else if (leftReaction.contains("-"))
            {
            opSymbol = "-";
            term = leftReaction.substring(0, leftReaction.indexOf(opSymbol));
            leftReaction = leftReaction.substring(term.length() + 1);
            }
          else
            {
            opSymbol = "";
            term = leftReaction;
            leftReaction = "";
            }
          // A leading coefficient is normalised to the "n*name" form: "2A" becomes "2*A", and
          // "2*A" stays as it is. A term made only of digits is left unchanged and then fails the
          // name check. A term not starting with a digit may not contain "*".
          if (Character.isDigit(term.charAt(0)))
            {
            for (int i = 1; i < term.length(); i++)
              if (!Character.isDigit(term.charAt(i)))
                {
                if (!term.substring(i).startsWith("*"))
                  term = term.substring(0, i) + "*" + term.substring(i);
                break;
                }
            }
          else // the term does not start with a digit
            if (term.contains("*"))
              throw new ParseException("Parse error at line " + lineNumber + ": the term \"" + term + "\" contains illegal characters.", initialLine.length());
          
          // Reactants without "@" are placed in the current compartment. An explicit "@" must name
          // that same compartment.
          if (term.contains(variableCompartmentSeparator))
            {
            String crntComp = term.substring(term.indexOf(variableCompartmentSeparator) + variableCompartmentSeparator.length());
            if (!crntComp.equals(currentCompartment))
              throw new ParseException("Parse error at line " + lineNumber + ": reaction reactants have to be all placed in the compartment"
                                        + currentCompartment + ".", initialLine.length());
            }
          else
            term = term + variableCompartmentSeparator + currentCompartment;
          
          String name, completeName;
          if (term.contains("*"))
            {
            name = term.substring(term.indexOf("*")+1, term.indexOf(variableCompartmentSeparator));
            completeName = term.substring(term.indexOf("*")+1);
            }
          else
            {
            name = term.substring(0, term.indexOf(variableCompartmentSeparator));
            completeName = term;
            }
          
          if (!isLegalName(name))
            throw new ParseException("Parse error at line " + lineNumber + ": the variable name \"" + name + "\" contains illegal characters.", initialLine.length());
          
          // A variable first seen in a reaction gets abundance 0 and is appended to the map,
          // taking the next row of the matrices.
          if (!mapAbundances.keySet().contains(completeName))
            mapAbundances.put(completeName, 0.0);
          // The stored multiset holds terms as "[n*]name@compartment" joined by their original
          // separators, e.g. "2*A@c+B@c".
          formattedLeftReaction = formattedLeftReaction + term + opSymbol;
          }
        }
      
      
      /************************ RIGHT REACTION (PRODUCTS) *******************************/
      String formattedRightReaction = "";
      
      if (!rightReaction.isEmpty())
        {
        while (!rightReaction.isEmpty())
          {
          if (rightReaction.contains("+") && rightReaction.contains("-"))
            {
            if (rightReaction.indexOf("+") < rightReaction.indexOf("-"))
              opSymbol = "+";
            else
              opSymbol = "-";
            term = rightReaction.substring(0, rightReaction.indexOf(opSymbol));
            rightReaction = rightReaction.substring(term.length() + 1);
            }
          else if (rightReaction.contains("+"))
            {
            opSymbol = "+";
            term = rightReaction.substring(0, rightReaction.indexOf(opSymbol));
            rightReaction = rightReaction.substring(term.length() + 1);
            }
          else if (rightReaction.contains("-"))
            {
            opSymbol = "-";
            term = rightReaction.substring(0, rightReaction.indexOf(opSymbol));
            rightReaction = rightReaction.substring(term.length() + 1);
            }
          else
            {
            opSymbol = "";
            term = rightReaction;
            rightReaction = "";
            }
          
          if (Character.isDigit(term.charAt(0)))
            {
            for (int i = 1; i < term.length(); i++)
              if (!Character.isDigit(term.charAt(i)))
                {
                if (!term.substring(i).startsWith("*"))
                  term = term.substring(0, i) + "*" + term.substring(i);
                break;
                }
            }
          else // the term does not start with a digit
            if (term.contains("*"))
              throw new ParseException("Parse error at line " + lineNumber + ": the term \"" + term + "\" contains illegal characters.", initialLine.length());
          
          // Unlike a reactant, a product may name another compartment after "@"; only a missing
          // suffix defaults to the current one.
          if (!term.contains(variableCompartmentSeparator))
            term += variableCompartmentSeparator + currentCompartment;
          
          String name, completeName;
          if (term.contains("*"))
            {
            name = term.substring(term.indexOf("*")+1, term.indexOf(variableCompartmentSeparator));
            completeName = term.substring(term.indexOf("*")+1);
            }
          else
            {
            name = term.substring(0, term.indexOf(variableCompartmentSeparator));
            completeName = term;
            }
          
          if (!isLegalName(name))
            throw new ParseException("Parse error at line " + lineNumber + ": the variable name \"" + name + "\" contains illegal characters.", initialLine.length());
          
          if (!mapAbundances.keySet().contains(completeName))
            mapAbundances.put(completeName, 0.0);
          formattedRightReaction = formattedRightReaction + term + opSymbol;
          }
        }
      
      // Everything went fine, store multisets of reactants, products and rate.
      leftMultisets.add(formattedLeftReaction);
      rightMultisets.add(formattedRightReaction);
      rates.add(rate);
      // The volume is read now, so a "volume=" line that comes after this reaction does not affect
      // it.
      rVolumes.add(mapCompartmentVolumes.get(currentCompartment));
      } // end try
    catch (NumberFormatException e)
      {
      throw new ParseException("Parse error at line " + lineNumber + ": reaction rate is not well formatted.", initialLine.length());
      } 
    }
  
  
  /** Build the stoichiometric matrix that indicates how many units of each
   * variable are consumed (or produced) by reactions.
   * 
   * For all the reactions rN (the elements at position rN in the List multisets),
   * if some variable xM appears n times in the multiset of reaction rN, then
   * the element at position xM, rN in the matrix will be n; otherwise this
   * element is zero. The same logic is used for both reactants and products.
   * 
   * @param mapAbundances The Map of all the variables of the model.
   * @param multisets The List of all the multisets of reactants or products.
   * @return The stoichiometric matrix.
   */
  private static int[][] buildStMatrix(Map<String, Double> mapAbundances, List<String> multisets)
    {
    String mSet, term, variable, opSymbol;
    int coeff;
    // An empty multiset, as in "->A" or "A->", leaves its column all zeros.
    int sMatrix[][] = new int[mapAbundances.size()][multisets.size()];
    
    for (int m = 0; m < multisets.size(); m++)
      {
      mSet = multisets.get(m);
      while (!mSet.isEmpty())
        {
        if (mSet.contains("+") && mSet.contains("-"))
          {
          if (mSet.indexOf("+") < mSet.indexOf("-"))
            opSymbol = "+";
          else
            opSymbol = "-";
          term = mSet.substring(0, mSet.indexOf(opSymbol));
          mSet = mSet.substring(term.length() + 1);
          }
        else if (mSet.contains("+"))
          {
          term = mSet.substring(0, mSet.indexOf("+"));
          mSet = mSet.substring(term.length() + 1);
          }
        else if (mSet.contains("-"))
          {
          term = mSet.substring(0, mSet.indexOf("-"));
          mSet = mSet.substring(term.length() + 1);
          }
        else
          {
          term = mSet;
          mSet = "";
          }
        
        // We want only the variable name with its compartment label,
        // without a possible coefficient.
        variable = term;
        coeff = 1;
        if (variable.contains("*"))
          {
          // The text before "*" is digits only, because parseReaction inserted the "*" right after
          // the leading digits.
          coeff = Integer.parseInt(variable.substring(0, variable.indexOf("*")));
          variable = variable.substring(variable.indexOf("*") + 1);
          }
        // The row index is the position of the variable in the map's iteration order, found by a
        // linear scan. This is the same order that sized the matrix.
        Iterator<String> itV = mapAbundances.keySet().iterator();
        int v = 0;
        while (itV.hasNext())
          {
          if (itV.next().equals(variable))
            {
            sMatrix[v][m] += coeff;
            break;
            }
          v++;
          }
        }
      }
    return sMatrix;
    }
  }
