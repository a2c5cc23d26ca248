/*
 * Builds the main window of a simulator front end, with an editor for a text model specification
 * on the left and simulation controls with an embedded chart on the right. Edits pass through
 * document listeners that mark the model unsaved, switch editor buttons on or off, and
 * re-highlight the names from the first uncommented line. Start parses the editor text into a
 * Model, then starts one thread that runs the selected algorithm and another that polls the shared
 * Simulator s for progress. When a run ends, its series in ts is charted. The shared fields
 * paused, alreadySaved, ts and chPanel tie the separate handlers together.
 */
package norriLia.simulator.gui;

import norriLia.library.Model;
import norriLia.library.SimulatedTS;
import norriLia.library.SimulationStoppedException;
import norriLia.library.Simulator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Highlighter;
import javax.swing.undo.UndoManager;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Main GUI application
 */
public class AppFrame extends JFrame {

    /**
     * The editor that holds the model specification, 20 rows by 60 columns. Every document
     * listener, undo hook and key binding set up in the constructor is attached to this one
     * component, and its text is what Check and Start parse.
     */
    RSyntaxTextArea textArea = new RSyntaxTextArea(20, 60);
    /**
     * Collects every undoable edit reported by the editor's document. The toolbar undo and redo
     * buttons call it, and updateUndoRedoButtons reads canUndo and canRedo from it to enable the
     * matching buttons and menu items.
     */
    protected UndoManager undoManager = new UndoManager();
    /**
     * Holds the text last read by openModel. Because the field is static, all AppFrame instances
     * share it.
     */
    static String spec;
    File f;                             // file to open
    /**
     * Absolute path of the file chosen in openModel. readSpecification reads from this field, so
     * it must be set before that call.
     */
    String filename;
    JFileChooser chooser;
    /**
     * Model built by the Check action. Runs build their own model into m1 instead.
     */
    Model m;
    String tMaxString;
    String tsSamplingString;
    String init;

    /**
     * Wires the editor, toolbar and simulation controls after initComponents has created them,
     * then maximizes the window. BadLocationException is declared here, and main logs it if it
     * escapes.
     */
    public AppFrame() throws BadLocationException {

        // This call must come first because it creates every Swing field that the rest of the
        // constructor dereferences. Any use of those fields above it would hit null.
        initComponents();

        // default selections
        hrssaBtn.setSelected(true);
        // This runs after initComponents, which selected logScaleOption. Both options share
        // scaleButtonGroup, so this deselects it, leaving the non-log option that matches
        // logScale = false.
        nonLogScaleOption.setSelected(true);

        // default disabled components
        undo.setEnabled(false);
        redo.setEnabled(false);
        // Cut and copy are enabled by the caret listener once a selection exists, and paste only
        // after a cut or copy. Undo and redo follow updateUndoRedoButtons.
        cut.setEnabled(false);
        copy.setEnabled(false);
        paste.setEnabled(false);
        // The menu items mirror the toolbar buttons above, and the same helper methods switch both
        // together.
        undoMenuItem.setEnabled(false);
        redoMenuItem.setEnabled(false);
        cutMenuItem.setEnabled(false);
        copyMenuItem.setEnabled(false);
        pasteMenuItem.setEnabled(false);

        // Pause and Stop act on s and updatePercentage, which stay null until
        // runSimulationActionPerformed starts a run. Enabling these buttons earlier would let a
        // click dereference null.
        pauseSimulation.setEnabled(false);
        stopSimulation.setEnabled(false);

        progressBar.setEnabled(false);
        // The font-size and Check controls are enabled by the editor's second document listener as
        // soon as the text is non-empty.
        incMenuItem.setEnabled(false);
        decMenuItem.setEnabled(false);
        increaseFontSize.setEnabled(false);
        decreaseFontSize.setEnabled(false);
        // printPlot and showPlot need a chart and results, so plotMethod or partialRes enables
        // them. saveResults is enabled by Simulation.run after a run returns normally.
        printPlot.setEnabled(false);
        showPlot.setEnabled(false);
        checkModel.setEnabled(false);
        saveResults.setEnabled(false);
        checkMenu.setEnabled(false);


        // disallow toolbar dragging
        jToolBar1.setFloatable(false);

        // set 0-100 progress bar
        progressBar.setMaximum(100);
        // The 0 to 100 range matches the whole-number percentage that UpdatePercentage reads from
        // the simulator and passes to setValue.
        progressBar.setMinimum(0);

        // Every chart built later is added at BorderLayout.CENTER, so it fills the whole panel.
        plotPanel.setLayout(new BorderLayout());

        // unbind the text area's own undo/redo (CTRL-Z, CTRL-Y) and copy/cut (CTRL-C, CTRL-X) key strokes,
        // so that the menu accelerators handle them
        int mod = textArea.getToolkit().getMenuShortcutKeyMask();
        InputMap im = textArea.getInputMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mod), "nothing");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, mod), "nothing");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, mod), "nothing");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, mod), "nothing");


        // Set tool tips
        rssaBtn.setToolTipText("Rejection-based Stochastic Simulation Algorithm.");
        hrssaBtn.setToolTipText("Hybrid Rejection-based Stochastic Simulation Algorithm.");
        eulerBtn.setToolTipText("Euler determinstic Algorithm.");
        rk45Btn.setToolTipText("Runge-Kutta-Fehlberg (RK45) deterministic Algorithm.");
        dmBtn.setToolTipText("Gillespie Direct Method (DM).");
        tMaxLabel.setToolTipText("Maximum time instant to simulate.");
        tsSamplingLabel.setToolTipText("Time sampling used for storing time series during the simulation.");

        runSimulation.setToolTipText("Click to start the simulation.");
        pauseSimulation.setToolTipText("Click to pause the simulation");
        stopSimulation.setToolTipText("Click to stop the simulation");


        // Customize syntax highlighting
        SyntaxScheme scheme = textArea.getSyntaxScheme();

        // Tokens of this type are painted black. The repaint and revalidate calls make the changed
        // style visible at once.
        scheme.getStyle(Token.MARKUP_CDATA_DELIMITER).foreground = Color.BLACK;
        textArea.repaint();
        textArea.revalidate();


        // parenthesis autocompletion
        Action openParenthesisAction = new AbstractAction() {
            // Typing '(' replaces any selection with an empty pair and puts the caret between the
            // two characters. For example, with the text 'f|' the result is 'f(|)'.
            public void actionPerformed(ActionEvent e) {
                int position = textArea.getSelectionStart();
                textArea.replaceSelection("()");
                textArea.setCaretPosition(position + 1);
            }
        };

        // close parenthesis check if typed character is ")"
        Action closeParenthesisAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    int position = textArea.getCaretPosition();
                    // If the character right after the caret is already ')', it is removed and
                    // inserted again at the caret, and the insert moves the caret past it. So
                    // typing ')' inside '(|)' steps over the closing parenthesis instead of
                    // producing '())'.
                    if (")".equals(textArea.getDocument().getText(position, 1))) {
                        textArea.getDocument().remove(position, 1);
                        textArea.getDocument().insertString(position, ")", null);
                    } else {
                        textArea.getDocument().insertString(position, ")", null);
                    }
                } catch (Exception ex) {
                }
            }
        };
        // create keys
        String openParenthesisKey = "typed (";
        // Each of these strings serves twice: as a KeyStroke description matching the typed
        // character, and as the action's name in the ActionMap.
        String closeParenthesisKey = "typed )";
        // put key and action
        textArea.getInputMap().put(KeyStroke.getKeyStroke(openParenthesisKey), openParenthesisKey);
        textArea.getActionMap().put(openParenthesisKey, openParenthesisAction);
        // put key and action for close parenthesis
        textArea.getInputMap().put(KeyStroke.getKeyStroke(closeParenthesisKey), closeParenthesisKey);
        textArea.getActionMap().put(closeParenthesisKey, closeParenthesisAction);



        // keyword highlighting
        textArea.getDocument().addDocumentListener(new DocumentListener() {

            // Every insert, removal or attribute change recomputes the keyword line and redraws
            // all highlights. Each recomputation scans the whole text.
            public void insertUpdate(DocumentEvent e) {
                try {
                    String keyWords = findKeyWord();
                    findOccurrences(keyWords);
                } catch (BadLocationException ex) {
                    Logger.getLogger(AppFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            public void removeUpdate(DocumentEvent e) {
                try {
                    String keyWords = findKeyWord();
                    findOccurrences(keyWords);
                } catch (BadLocationException ex) {
                    Logger.getLogger(AppFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            public void changedUpdate(DocumentEvent e) {
                try {
                    String keyWords = findKeyWord();
                    findOccurrences(keyWords);
                } catch (BadLocationException ex) {
                    Logger.getLogger(AppFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // keyword to be highlighted
            // returns the first uncommented token

            public String findKeyWord() throws BadLocationException {
                // Returns the text before any '#' on the first line that has non-blank text and
                // whose first character is not '#', trimmed. For '# header' followed by
                // 'species(A, B) # note' it returns 'species(A, B)'. If no line qualifies, it
                // returns an empty string.
                String keyWord = "";
                for (String line : textArea.getText().split("\n")) {
                    if ((line.trim().length() > 0) && (!line.startsWith("#"))) {
                        int keywordEndPosition = line.indexOf("#");
                        keyWord = line.substring(0, (keywordEndPosition == -1) ? line.length() : keywordEndPosition);
                        keyWord = keyWord.trim();
                        break;
                    }
                }
                return keyWord;
            }

            // handles highlighting

            public void findOccurrences(String keyWords) throws BadLocationException {
                // The painter is created once per pass. The call that follows removes every
                // existing highlight first, so no marks from the previous text remain.
                Highlighter highlighter = textArea.getHighlighter();
                DefaultHighlighter.DefaultHighlightPainter painter =
                        new DefaultHighlighter.DefaultHighlightPainter(Color.LIGHT_GRAY);
                // clear
                highlighter.removeAllHighlights();
                // create array containing keywords
                String[] keyArray = keyWords.split("[(,)]");
                // remove white spaces before and after
                for (int i = 0; i < keyArray.length; i++) {
                    // 'species(A, B)' splits on '(', ',' and ')' into 'species', 'A' and ' B',
                    // which are trimmed here to 'species', 'A' and 'B'. String.split drops the
                    // empty piece after the final ')'.
                    keyArray[i] = keyArray[i].trim();
                }
                // highlight
                for (String keyWord : keyArray) {
                    // if keyword empty do nothing
                    if (keyWord.isEmpty()) {
                        // An empty entry returns from the whole method, so entries after it get no
                        // highlights. An empty keyword string splits into a single empty entry,
                        // which leaves the text with no highlights after the clear.
                        return;
                    }
                    // Pattern.quote matches the keyword literally. The negative lookbehind rejects
                    // a match that has a '#' up to 1000 characters before it on the same line,
                    // since '.' does not cross line breaks, so occurrences inside trailing
                    // comments stay unmarked. Java needs a bounded lookbehind, hence the fixed
                    // limit.
                    Pattern pattern = Pattern.compile("(?<!#.{0,1000})" + Pattern.quote(keyWord));

                    Matcher matcher = pattern.matcher(textArea.getText());
                    while (matcher.find()) {
                        // Every non-overlapping occurrence is marked, including ones inside longer
                        // names, because the pattern has no word boundaries. For example, the
                        // keyword 'A' also marks the 'A' in 'AB'.
                        highlighter.addHighlight(matcher.start(), matcher.end(), painter);
                    }
                }
            }
        });


        // end keyword highlighting



        //UndoableEdits
        textArea.getDocument().addUndoableEditListener(new UndoableEditListener()
        {
            public void undoableEditHappened(UndoableEditEvent e)
            {
                // Remember the edit and update the menus
                undoManager.addEdit(e.getEdit());
                // Each edit is handed to undoManager before the buttons refresh, so canUndo
                // already counts the new edit.
                updateUndoRedoButtons();
            }
        });


        // implementations for undo/redo
        undo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try {
                    // Undoing changes the document, so the editor's other document listeners also
                    // run and mark the model unsaved.
                    undoManager.undo();
                } catch (javax.swing.undo.CannotRedoException cre) {
                    cre.printStackTrace();
                }
                // The buttons are refreshed after every undo because reaching the start of the
                // history disables Undo, and the undone edit makes Redo available.
                updateUndoRedoButtons();
            }
        });

        redo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try {
                    undoManager.redo();
                } catch (javax.swing.undo.CannotRedoException cre) {
                    cre.printStackTrace();
                }
                // The refresh after a redo likewise disables Redo once no further edit remains to
                // redo.
                updateUndoRedoButtons();
            }
        });


        RTextScrollPane sp = new RTextScrollPane(textArea);
        // putMapping is defined on AbstractTokenMakerFactory, hence the cast of the default
        // factory.
        AbstractTokenMakerFactory atmf = (AbstractTokenMakerFactory)TokenMakerFactory.getDefaultInstance();
        // Maps the style name 'CustomToken' to a token maker class given by its fully qualified
        // name. setSyntaxEditingStyle below looks the style up by this name, so the mapping must
        // be registered first.
        atmf.putMapping("CustomToken", "norriLia.simulator.gui.CustomToken");

        // add the token map to the global token maker factory
        TokenMakerFactory.setDefaultInstance(atmf);

        // The scroll pane, not the bare editor, goes into the panel, so the editor scrolls and has
        // a gutter.
        textPanel.add(sp);
        
        sp.getLineNumbersEnabled();
        textArea.setCodeFoldingEnabled(true);
        textArea.setSyntaxEditingStyle("CustomToken");
        textArea.setMarkOccurrences(true);
        textArea.setBracketMatchingEnabled(true);

        // mark the model as unsaved on every change;
        // enable font size and check buttons only if the text area is not empty
        
        textArea.getDocument().addDocumentListener(new DocumentListener() {
            // Any edit clears alreadySaved, including the setText calls in openModel and
            // newModelActionPerformed. Those methods set the flag back afterwards when the new
            // text counts as saved.
            public void insertUpdate(DocumentEvent e) {
                alreadySaved = false;
                // Emptying the editor disables the font-size and Check controls again, and any
                // non-empty text re-enables them on every change.
                if (textArea.getText().isEmpty()) {
                    disableButtons();
                } else {
                    enableButtons();
                }

            }

            public void removeUpdate(DocumentEvent e) {
                alreadySaved = false;               
                if (textArea.getText().isEmpty()) {
                    disableButtons();
                } else {
                    enableButtons();
                }
            }

            public void changedUpdate(DocumentEvent e) {
                //  Plain text components do not fire these events  
                alreadySaved = false;
                if (textArea.getText().isEmpty()) {
                    disableButtons();
                } else {
                    enableButtons();
                }
            }

            public void enableButtons() {
                    increaseFontSize.setEnabled(true);
                    decreaseFontSize.setEnabled(true);
                    incMenuItem.setEnabled(true);
                    decMenuItem.setEnabled(true);
                    checkModel.setEnabled(true);
                    checkMenu.setEnabled(true);
            }

            public void disableButtons() {
                    increaseFontSize.setEnabled(false);
                    decreaseFontSize.setEnabled(false);
                    incMenuItem.setEnabled(false);
                    decMenuItem.setEnabled(false);
                    checkModel.setEnabled(false);
                    checkMenu.setEnabled(false);
            }
        });


        textArea.addCaretListener(new CaretListener()
        {
            
            public void caretUpdate(CaretEvent e)
            {
                // enable cut/copy when some text is selected
                int dot = e.getDot();
                int mark = e.getMark();
                // Only a non-empty selection, where dot and mark differ, enables cut and copy.
                // When dot equals mark, this listener does nothing.
                if (dot != mark) {
                    updateCutCopyButtons();
                }
            }
        });



        // disable run if tMax not set
        tMax.getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                updateRunSimulation();
            }

            public void removeUpdate(DocumentEvent e) {
                updateRunSimulation();
            }

            public void changedUpdate(DocumentEvent e) {
                updateRunSimulation();
            }

            public void updateRunSimulation() {
                // Start is disabled when either field is empty, when tMax is all zeros such as
                // '000', or when tsSampling is only zeros and dots such as '0', '0.' or '0.00'.
                // '0.01' contains a non-zero digit and passes.
                if ((("".equals(tMax.getText()))||("".equals(tsSampling.getText()))||
                        (tsSampling.getText().matches("[0]+(\\.)*[0]*")) || (tMax.getText().matches("[0]+")))) {
                    runSimulation.setEnabled(false);
                }
                else {
                    runSimulation.setEnabled(true);
                }
            }
        });

        // disable run if tsSampling not set
        tsSampling.getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                updateRunSimulation();
            }

            public void removeUpdate(DocumentEvent e) {
                updateRunSimulation();
            }

            public void changedUpdate(DocumentEvent e) {
                updateRunSimulation();
            }

            public void updateRunSimulation() {
                // This is the same condition as in the tMax listener, so an edit in either field
                // re-checks both values.
                if ((("".equals(tMax.getText()))||("".equals(tsSampling.getText()))||
                        (tsSampling.getText().matches("[0]+(\\.)*[0]*")) || (tMax.getText().matches("[0]+")))) {
                    runSimulation.setEnabled(false);
                }
                else {
                    runSimulation.setEnabled(true);
                }
            }
        });




        // Centers the packed frame on screen, and the next call maximizes it in both directions.
        setLocationRelativeTo(null);    
        this.setExtendedState(MAXIMIZED_BOTH);

    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        algorithmButtonGroup = new javax.swing.ButtonGroup();
        jSeparator1 = new javax.swing.JSeparator();
        scaleButtonGroup = new javax.swing.ButtonGroup();
        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel1 = new javax.swing.JPanel();
        textPanel = new javax.swing.JPanel();
        jToolBar1 = new javax.swing.JToolBar();
        newModel = new javax.swing.JButton();
        openModel = new javax.swing.JButton();
        saveModel = new javax.swing.JButton();
        jSeparator3 = new javax.swing.JToolBar.Separator();
        undo = new javax.swing.JButton();
        redo = new javax.swing.JButton();
        cut = new javax.swing.JButton();
        copy = new javax.swing.JButton();
        paste = new javax.swing.JButton();
        jSeparator10 = new javax.swing.JToolBar.Separator();
        increaseFontSize = new javax.swing.JButton();
        decreaseFontSize = new javax.swing.JButton();
        jSeparator11 = new javax.swing.JToolBar.Separator();
        checkModel = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jPanel5 = new javax.swing.JPanel();
        tsSamplingLabel = new javax.swing.JLabel();
        tsSampling = new javax.swing.JTextField();
        tMaxLabel = new javax.swing.JLabel();
        tMax = new javax.swing.JTextField();
        plotPanel = new javax.swing.JPanel();
        progressBar = new javax.swing.JProgressBar();
        advancedOptions = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        dmBtn = new javax.swing.JRadioButton();
        rssaBtn = new javax.swing.JRadioButton();
        eulerBtn = new javax.swing.JRadioButton();
        rk45Btn = new javax.swing.JRadioButton();
        hrssaBtn = new javax.swing.JRadioButton();
        stopSimulation = new javax.swing.JButton();
        pauseSimulation = new javax.swing.JButton();
        runSimulation = new javax.swing.JButton();
        menuBar = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        newModelMenuItem = new javax.swing.JMenuItem();
        openModelMenuItem = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        saveModelMenu = new javax.swing.JMenuItem();
        saveModelAsMenu = new javax.swing.JMenuItem();
        saveResults = new javax.swing.JMenuItem();
        jSeparator5 = new javax.swing.JPopupMenu.Separator();
        printModelMenuItem = new javax.swing.JMenuItem();
        printPlot = new javax.swing.JMenuItem();
        jSeparator6 = new javax.swing.JPopupMenu.Separator();
        exitMenuItem = new javax.swing.JMenuItem();
        editMenu = new javax.swing.JMenu();
        undoMenuItem = new javax.swing.JMenuItem();
        redoMenuItem = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        cutMenuItem = new javax.swing.JMenuItem();
        copyMenuItem = new javax.swing.JMenuItem();
        pasteMenuItem = new javax.swing.JMenuItem();
        jSeparator7 = new javax.swing.JPopupMenu.Separator();
        incMenuItem = new javax.swing.JMenuItem();
        decMenuItem = new javax.swing.JMenuItem();
        viewMenu = new javax.swing.JMenu();
        checkMenu = new javax.swing.JMenuItem();
        jSeparator8 = new javax.swing.JPopupMenu.Separator();
        showPlot = new javax.swing.JMenuItem();
        jSeparator9 = new javax.swing.JPopupMenu.Separator();
        nonLogScaleOption = new javax.swing.JRadioButtonMenuItem();
        logScaleOption = new javax.swing.JRadioButtonMenuItem();
        helpMenu = new javax.swing.JMenu();
        aboutMenuItem = new javax.swing.JMenuItem();

        // Clicking the window's close button does nothing by itself. The windowClosing handler
        // below routes the click to formWindowClosing, which asks before exiting.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("NorriLiaGUI");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // The divider starts at 640 pixels, and the resize weight of 0.5 splits any later extra
        // width evenly between the editor and the simulation side.
        jSplitPane1.setDividerLocation(640);
        jSplitPane1.setResizeWeight(0.5);

        textPanel.setLayout(new java.awt.BorderLayout());

        jToolBar1.setRollover(true);

        newModel.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        newModel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/new-icon.png"))); // NOI18N
        newModel.setText(" New ");
        newModel.setBorder(null);
        newModel.setFocusable(false);
        newModel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        newModel.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        newModel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                newModelActionPerformed(evt);
            }
        });
        jToolBar1.add(newModel);

        openModel.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        openModel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/open-icon.png"))); // NOI18N
        openModel.setText(" Open ");
        openModel.setBorder(null);
        openModel.setFocusable(false);
        openModel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        openModel.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        openModel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openModelActionPerformed(evt);
            }
        });
        jToolBar1.add(openModel);

        saveModel.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        saveModel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Save-icon.png"))); // NOI18N
        saveModel.setText(" Save ");
        saveModel.setBorder(null);
        saveModel.setFocusable(false);
        saveModel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        saveModel.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        saveModel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveModelActionPerformed(evt);
            }
        });
        jToolBar1.add(saveModel);
        jToolBar1.add(jSeparator3);

        undo.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        undo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Undo-icon.png"))); // NOI18N
        undo.setText(" Undo ");
        undo.setBorder(null);
        undo.setFocusable(false);
        undo.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        undo.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(undo);

        redo.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        redo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Redo-icon.png"))); // NOI18N
        redo.setText(" Redo ");
        redo.setBorder(null);
        redo.setFocusable(false);
        redo.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        redo.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(redo);

        cut.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        cut.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/cut-icon.png"))); // NOI18N
        cut.setText(" Cut ");
        cut.setBorder(null);
        cut.setFocusable(false);
        cut.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        cut.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        cut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cutActionPerformed(evt);
            }
        });
        jToolBar1.add(cut);

        copy.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        copy.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Copy-icon.png"))); // NOI18N
        copy.setText(" Copy ");
        copy.setBorder(null);
        copy.setFocusable(false);
        copy.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        copy.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        copy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyActionPerformed(evt);
            }
        });
        jToolBar1.add(copy);

        paste.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        paste.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Paste-icon.png"))); // NOI18N
        paste.setText(" Paste ");
        paste.setBorder(null);
        paste.setFocusable(false);
        paste.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        paste.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        paste.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pasteActionPerformed(evt);
            }
        });
        jToolBar1.add(paste);
        jToolBar1.add(jSeparator10);

        increaseFontSize.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Editing-Increase-Font-icon.png"))); // NOI18N
        increaseFontSize.setBorder(null);
        increaseFontSize.setFocusable(false);
        increaseFontSize.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        increaseFontSize.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        increaseFontSize.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                increaseFontSizeActionPerformed(evt);
            }
        });
        jToolBar1.add(increaseFontSize);

        decreaseFontSize.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Editing-Decrease-Font-icon.png"))); // NOI18N
        decreaseFontSize.setBorder(null);
        decreaseFontSize.setFocusable(false);
        decreaseFontSize.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        decreaseFontSize.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        decreaseFontSize.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                decreaseFontSizeActionPerformed(evt);
            }
        });
        jToolBar1.add(decreaseFontSize);
        jToolBar1.add(jSeparator11);

        checkModel.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        checkModel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Accept-icon.png"))); // NOI18N
        checkModel.setText(" Check ");
        checkModel.setBorder(null);
        checkModel.setFocusable(false);
        checkModel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        checkModel.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        checkModel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkModelActionPerformed(evt);
            }
        });
        jToolBar1.add(checkModel);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(textPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(jToolBar1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(textPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 613, Short.MAX_VALUE)
                .addContainerGap())
        );

        jSplitPane1.setLeftComponent(jPanel1);

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Simulation"));

        tsSamplingLabel.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        tsSamplingLabel.setText("Time sampling:");

        tsSampling.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        // The default sampling step and the tMax default of '1' are set before the constructor
        // adds the listeners that can disable Start, so Start begins enabled.
        tsSampling.setText("0.01");
        tsSampling.addKeyListener(new java.awt.event.KeyAdapter() {
            // Each typed key reinstalls the digits-and-dot filter on this field's document through
            // onlyDigAndDots.
            public void keyTyped(java.awt.event.KeyEvent evt) {
                tsSamplingKeyTyped(evt);
            }
        });

        tMaxLabel.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        tMaxLabel.setText("Simulation length:");

        tMax.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        tMax.setText("1");
        tMax.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tMaxActionPerformed(evt);
            }
        });
        // tMaxKeyTyped lets only digits into this field, which matches the Integer.parseInt
        // applied to it when a run starts.
        tMax.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                tMaxKeyPressed(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                tMaxKeyTyped(evt);
            }
        });

        javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addComponent(tsSamplingLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 149, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tsSampling, javax.swing.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE))
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addComponent(tMaxLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 149, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tMax)))
                .addContainerGap())
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tMaxLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 41, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tMax, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(7, 7, 7)
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tsSampling, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tsSamplingLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 46, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        // Gives both input fields the same height.
        jPanel5Layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {tMax, tsSampling});

        plotPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                plotPanelMouseClicked(evt);
            }
        });
        plotPanel.setLayout(new java.awt.BorderLayout());

        advancedOptions.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        advancedOptions.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Settings-icon.png"))); // NOI18N
        advancedOptions.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                advancedOptionsActionPerformed(evt);
            }
        });
        // The HTML text lets the button label break over two lines.
        advancedOptions.setText("<html> Advanced<br /> Options</html>");

        jPanel3.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // One row with as many columns as there are components, so each radio button gets an equal
        // share of the width.
        jPanel3.setLayout(new java.awt.GridLayout(1, 0));

        // All five algorithm buttons share one group, so at most one is selected.
        // advancedOptionsActionPerformed, plotMethod and Simulation.run test them in turn.
        algorithmButtonGroup.add(dmBtn);
        dmBtn.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        dmBtn.setText("DM");
        jPanel3.add(dmBtn);

        algorithmButtonGroup.add(rssaBtn);
        rssaBtn.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        rssaBtn.setText("RSSA");
        jPanel3.add(rssaBtn);

        algorithmButtonGroup.add(eulerBtn);
        eulerBtn.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        eulerBtn.setText("Euler");
        jPanel3.add(eulerBtn);

        algorithmButtonGroup.add(rk45Btn);
        rk45Btn.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        rk45Btn.setText("RK45");
        jPanel3.add(rk45Btn);

        algorithmButtonGroup.add(hrssaBtn);
        hrssaBtn.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        hrssaBtn.setText("HRSSA");
        jPanel3.add(hrssaBtn);

        stopSimulation.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        stopSimulation.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Button-Stop-icon.png"))); // NOI18N
        stopSimulation.setText("Stop");
        stopSimulation.setBorder(null);
        stopSimulation.setFocusable(false);
        stopSimulation.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        stopSimulation.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        stopSimulation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stopSimulationActionPerformed(evt);
            }
        });

        pauseSimulation.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        pauseSimulation.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Button-Pause-icon.png"))); // NOI18N
        pauseSimulation.setText("Pause");
        pauseSimulation.setBorder(null);
        pauseSimulation.setFocusable(false);
        pauseSimulation.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        pauseSimulation.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        pauseSimulation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pauseSimulationActionPerformed(evt);
            }
        });

        runSimulation.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        runSimulation.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Button-Play-icon.png"))); // NOI18N
        runSimulation.setText("Start");
        runSimulation.setBorder(null);
        runSimulation.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        runSimulation.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        runSimulation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                runSimulationActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(plotPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addComponent(runSimulation, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(pauseSimulation, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(stopSimulation, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(progressBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addComponent(jPanel5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(advancedOptions, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, 61, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(9, 9, 9)
                        .addComponent(advancedOptions, javax.swing.GroupLayout.PREFERRED_SIZE, 74, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(18, 18, 18)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(runSimulation, javax.swing.GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE)
                    .addComponent(pauseSimulation, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(stopSimulation, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(progressBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(plotPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE))
        );

        jSplitPane1.setRightComponent(jPanel2);

        getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);

        fileMenu.setText("File");

        newModelMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N, java.awt.event.InputEvent.CTRL_MASK));
        newModelMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/new-icon.png"))); // NOI18N
        newModelMenuItem.setText("Create New Model");
        newModelMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                newModelMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(newModelMenuItem);

        openModelMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_MASK));
        openModelMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/open-icon.png"))); // NOI18N
        openModelMenuItem.setText("Open Model");
        openModelMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openModelMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(openModelMenuItem);
        fileMenu.add(jSeparator4);

        // Save Model uses Ctrl+Shift+S, while Save Model As below takes plain Ctrl+S.
        saveModelMenu.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.SHIFT_MASK | java.awt.event.InputEvent.CTRL_MASK));
        saveModelMenu.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Save-icon.png"))); // NOI18N
        saveModelMenu.setText("Save Model");
        saveModelMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveModelMenuActionPerformed(evt);
            }
        });
        fileMenu.add(saveModelMenu);

        saveModelAsMenu.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_MASK));
        saveModelAsMenu.setText("Save Model As...");
        saveModelAsMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveModelAsMenuActionPerformed(evt);
            }
        });
        fileMenu.add(saveModelAsMenu);

        saveResults.setText("Save Simulation Results...");
        saveResults.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveResultsActionPerformed(evt);
            }
        });
        fileMenu.add(saveResults);
        fileMenu.add(jSeparator5);

        printModelMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_P, java.awt.event.InputEvent.SHIFT_MASK | java.awt.event.InputEvent.CTRL_MASK));
        printModelMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/print-icon.png"))); // NOI18N
        printModelMenuItem.setText("Print Model Specification");
        printModelMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                printModelMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(printModelMenuItem);

        printPlot.setText("Print Model Simulation Plot");
        printPlot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                printPlotActionPerformed(evt);
            }
        });
        fileMenu.add(printPlot);
        fileMenu.add(jSeparator6);

        exitMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_E, java.awt.event.InputEvent.CTRL_MASK));
        exitMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/off-icon\u00f9.png"))); // NOI18N
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        editMenu.setText("Edit");
        editMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editMenuActionPerformed(evt);
            }
        });

        // Where the menu shortcut key is Ctrl, the constructor has unbound this stroke in the
        // editor's input map, which leaves it to this accelerator.
        undoMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Z, java.awt.event.InputEvent.CTRL_MASK));
        undoMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Undo-icon.png"))); // NOI18N
        undoMenuItem.setText("Undo");
        undoMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                undoMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(undoMenuItem);

        redoMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Y, java.awt.event.InputEvent.CTRL_MASK));
        redoMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Redo-icon.png"))); // NOI18N
        redoMenuItem.setText("Redo");
        redoMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                redoMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(redoMenuItem);
        editMenu.add(jSeparator2);

        cutMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.event.InputEvent.CTRL_MASK));
        cutMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/cut-icon.png"))); // NOI18N
        cutMenuItem.setText("Cut");
        cutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cutMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(cutMenuItem);

        copyMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.event.InputEvent.CTRL_MASK));
        copyMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Copy-icon.png"))); // NOI18N
        copyMenuItem.setText("Copy");
        copyMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(copyMenuItem);

        pasteMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.event.InputEvent.CTRL_MASK));
        pasteMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Paste-icon.png"))); // NOI18N
        pasteMenuItem.setText("Paste");
        pasteMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pasteMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(pasteMenuItem);
        editMenu.add(jSeparator7);

        incMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Editing-Increase-Font-icon.png"))); // NOI18N
        incMenuItem.setText("Increase Font Size");
        incMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                incMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(incMenuItem);

        decMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Editing-Decrease-Font-icon.png"))); // NOI18N
        decMenuItem.setText("Decrease Font Size");
        decMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                decMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(decMenuItem);

        menuBar.add(editMenu);

        viewMenu.setText("View");

        checkMenu.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_T, java.awt.event.InputEvent.CTRL_MASK));
        checkMenu.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Accept-icon.png"))); // NOI18N
        checkMenu.setText("Check Model");
        checkMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkMenuActionPerformed(evt);
            }
        });
        viewMenu.add(checkMenu);
        viewMenu.add(jSeparator8);

        showPlot.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/plot-icon.png"))); // NOI18N
        showPlot.setText("Show Plot");
        showPlot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showPlotActionPerformed(evt);
            }
        });
        viewMenu.add(showPlot);
        viewMenu.add(jSeparator9);

        scaleButtonGroup.add(nonLogScaleOption);
        nonLogScaleOption.setText("Non-Logarithmic Scale Plot");
        nonLogScaleOption.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nonLogScaleOptionActionPerformed(evt);
            }
        });
        viewMenu.add(nonLogScaleOption);

        scaleButtonGroup.add(logScaleOption);
        logScaleOption.setSelected(true);
        logScaleOption.setText("Logarithmic Scale Plot");
        logScaleOption.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                logScaleOptionActionPerformed(evt);
            }
        });
        viewMenu.add(logScaleOption);

        menuBar.add(viewMenu);

        helpMenu.setText("Help");

        aboutMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/norriLia/simulator/gui/icons/Info-icon.png"))); // NOI18N
        aboutMenuItem.setText("About");
        aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        // pack sizes the frame to the layouts' preferred sizes. The constructor later centers and
        // maximizes it.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void openModelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openModelActionPerformed

        // Unsaved edits bring up a three-way prompt. Cancel, or closing the dialog, leaves
        // everything unchanged.
        if (alreadySaved) {
            openModel();

        } else {
            int n = JOptionPane.showConfirmDialog(null, "Would you like to save changes before opening a new model?", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION);
            if (n == JOptionPane.YES_OPTION) {
                // Yes saves through the Save button, which may show its own file dialog. This
                // branch then marks the model saved and shows no open dialog.
                saveModel.doClick();    // Save
                alreadySaved = true;
            } // Do Not Save

            else if (n == JOptionPane.NO_OPTION) {
                openModel();
            }
        }
    }//GEN-LAST:event_openModelActionPerformed

    /**
     * Lets the user pick a file starting in workingDir, loads it into the editor, and resets the
     * plot and progress bar. Nothing changes if the chooser is cancelled.
     */
    public void openModel() {

        chooser = new JFileChooser(workingDir);
        FileNameExtensionFilter filter = new FileNameExtensionFilter(".txt model specification", "txt", "text");
        chooser.setFileFilter(filter);
        int option = chooser.showOpenDialog(null);

        if (option == JFileChooser.APPROVE_OPTION) {
            f = chooser.getSelectedFile();
            filename = f.getAbsolutePath();
            // filePath now names the opened file, so a later Save writes straight back to it
            // without a dialog.
            filePath =  filename;
            // readSpecification reads the path held in filename, so the assignment above must come
            // first.
            spec = readSpecification();
            // setText fires the document listener that clears alreadySaved, hence the reset to
            // true at the end of this block.
            textArea.setText(spec);
            modelName = f.getName();
            // Removes the chart from the previous model. The validate and repaint calls make the
            // empty panel show at once.
            plotPanel.removeAll();
            plotPanel.validate();
            plotPanel.repaint();
            progressBar.setValue(0);
            progressBar.setString("");
            alreadySaved = true;
        }
    }

    private void saveModelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveModelActionPerformed
        // An empty filePath means the model has never been opened or saved, so this branch acts as
        // Save As. Otherwise the known file is overwritten.
        if (("").equals(filePath)) {
            FileNameExtensionFilter extensionFilter = new FileNameExtensionFilter(".txt model specification", "txt");
            JFileChooser saveAsFileChooser = new JFileChooser(workingDir);
            saveAsFileChooser.setApproveButtonText("Save");
            saveAsFileChooser.setFileFilter(extensionFilter);
            // An open dialog whose approve button is relabelled 'Save' serves as the save dialog.
            int actionDialog = saveAsFileChooser.showOpenDialog(this);
            if (actionDialog != JFileChooser.APPROVE_OPTION) return;
            if (actionDialog == JFileChooser.APPROVE_OPTION) {

                modelFile = saveAsFileChooser.getSelectedFile();

                // Adds '.txt' unless the name already ends with it: 'model' becomes 'model.txt'.
                // The test is case-sensitive, so 'model.TXT' becomes 'model.TXT.txt'.
                if (!(modelFile.getName().endsWith(".txt"))) {
                    modelFile = new File(modelFile.getAbsolutePath() + ".txt");
                }
                filePath = modelFile.getAbsolutePath();
                modelName = modelFile.getName();
                BufferedWriter outFile = null;
                try {
                    outFile = new BufferedWriter(new FileWriter(modelFile));
                    // textArea.write sends the document text through the writer. alreadySaved
                    // becomes true only if the write did not throw.
                    textArea.write(outFile);
                    alreadySaved = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if (outFile != null) {
                        try {
                            outFile.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }
        } else {
            // try-with-resources closes the writer even on failure. On an IOException the method
            // returns early and alreadySaved stays false, so the exit and new-model handlers that
            // test it afterwards do not go ahead.
            try (BufferedWriter out = new BufferedWriter(new FileWriter(filePath))) {
                out.write(textArea.getText());
            } catch (IOException ex) {
                Logger.getLogger(AppFrame.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            alreadySaved = true;
        }
    }//GEN-LAST:event_saveModelActionPerformed

    

    private void checkModelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_checkModelActionPerformed

        int lineNum = 0;
        boolean abundancesFound = false;
        String modelSpec = textArea.getText();

        // Counts lines with non-blank text and notes whether any line contains 'abundances'. A
        // blank editor splits into one empty line, counts zero lines, and so is reported as having
        // no abundances.
        for (String line : modelSpec.split("\n")) {
            if (line.trim().length() > 0 || line.trim().startsWith("#")) {
                lineNum++;
            }
            if (line.contains("abundances")) {
                abundancesFound = true;
            }
        }
        // Exactly one non-blank line is reported as an empty model, while two or more lines go on
        // to the abundances check.
        if (lineNum == 1) {
            JOptionPane.showMessageDialog(null, "Error(s) found in the model specification.\n The model is empty", "Check Model Specification", JOptionPane.ERROR_MESSAGE);
        } else if (!abundancesFound) {
            JOptionPane.showMessageDialog(null, "Error(s) found in the model specification.\n Abundances not found", "Check Model Specification", JOptionPane.ERROR_MESSAGE);
        } else {
            try {
                // Building the Model and a Simulator is the actual check: a ParseException thrown
                // here carries the message shown to the user. The Model is kept in m, which runs
                // do not use.
                m = new Model(modelSpec);
                new Simulator(m);
                JOptionPane.showMessageDialog(null, "No errors found in the model specification.", "Check Model Specification", JOptionPane.INFORMATION_MESSAGE);
            } catch (ParseException ex) {
                JOptionPane.showMessageDialog(null, "Error(s) found in the model specification. \n" + ex.getMessage(), "Check Model Specification", JOptionPane.ERROR_MESSAGE);
            }
        }
    }//GEN-LAST:event_checkModelActionPerformed

    private void redoMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_redoMenuItemActionPerformed
        redo.doClick();
    }//GEN-LAST:event_redoMenuItemActionPerformed

    private void pasteMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pasteMenuItemActionPerformed
        pasteActionPerformed(evt);
    }//GEN-LAST:event_pasteMenuItemActionPerformed

    private void decMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_decMenuItemActionPerformed
        decreaseFontSize.doClick();
    }//GEN-LAST:event_decMenuItemActionPerformed

    private void cutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cutActionPerformed
        // After a cut or copy the clipboard holds text, so paste is enabled. Only the cut and copy
        // handlers ever enable paste.
        textArea.cut();
        paste.setEnabled(true);
        pasteMenuItem.setEnabled(true);

    }//GEN-LAST:event_cutActionPerformed

    private void copyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_copyActionPerformed
        textArea.copy();
        paste.setEnabled(true);
        pasteMenuItem.setEnabled(true);
    }//GEN-LAST:event_copyActionPerformed

    private void pasteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pasteActionPerformed
        textArea.paste();
    }//GEN-LAST:event_pasteActionPerformed

    private void tMaxKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_tMaxKeyPressed
    }//GEN-LAST:event_tMaxKeyPressed

    private void tsSamplingKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_tsSamplingKeyTyped
        onlyDigAndDots(tsSampling);
    }//GEN-LAST:event_tsSamplingKeyTyped

    private void tMaxKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_tMaxKeyTyped

        char c = evt.getKeyChar();
        // Only digits, backspace and delete pass. Anything else, including '.' or '-', beeps and
        // is consumed, so typed input leaves tMax as a string of digits.
        if (!(Character.isDigit(c) || (c == KeyEvent.VK_BACK_SPACE) || (c == KeyEvent.VK_DELETE))) {
            getToolkit().beep();
            evt.consume();
        }
    }

    private void advancedOptionsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_advancedOptionsActionPerformed

        // The button group keeps a single algorithm selected, so one options window opens, for the
        // current choice.
        if (rssaBtn.isSelected()) {
            new OptionsRSSA().setVisible(true);
        }
        if (hrssaBtn.isSelected()) {
            new OptionsHRSSA().setVisible(true);
        }
        if (dmBtn.isSelected()) {
            new OptionDM().setVisible(true);
        }
        if (eulerBtn.isSelected()) {
            new OptionsEuler().setVisible(true);
        }
        if (rk45Btn.isSelected()) {
            new OptionRK45().setVisible(true);
        }

    }//GEN-LAST:event_advancedOptionsActionPerformed

    private void runSimulationActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_runSimulationActionPerformed
        // If simulation paused, resume it
        if (paused) {
            // paused is true only between a pause and the next resume or stop, so this branch
            // makes Start act as Resume. updatePercentage.resume also sets paused back to false.
            s.resumeSimulation();
            updatePercentage.resume();
            runSimulation.setEnabled(false);
            pauseSimulation.setEnabled(true);
            stopSimulation.setEnabled(true);
            progressBar.setStringPainted(true);
            
        // else create a new simulator
        } else {
            try {
                // The model is parsed on the event thread before any thread starts, so a bad model
                // goes straight to the ParseException branch.
                m1 = new Model(textArea.getText());
                // s must exist before the progress thread starts, because UpdatePercentage polls
                // s.getCompletedPercentage. The RK45 branch of Simulation.run uses this simulator,
                // while the other branches replace s with a new one, which the poller then reads.
                s = new Simulator(m1);
                // Progress bar
                updatePercentage = new UpdatePercentage(s);
                // Each run gets a new UpdatePercentage, so its stopped flag starts false.
                progressThread = new Thread(updatePercentage);
                progressThread.start();
                // Run the simulation thread
                Simulation simul = new Simulation(ts);
                // The algorithm runs on its own thread, so the window keeps responding and Pause
                // or Stop can be clicked while it works.
                simulationThread = new Thread(simul);
                simulationThread.start();

                runSimulation.setEnabled(false);
                pauseSimulation.setEnabled(true);
                stopSimulation.setEnabled(true);
                progressBar.setStringPainted(true);
                // Derives a spreadsheet name from the model name. For example, 'enzyme.txt'
                // becomes 'enzyme.xls' and 'Unknown model' becomes 'Unknown model.xls'.
                modelNameXls = trimFileExtension(modelName);
                modelNameXls = modelNameXls + ".xls";
                
            } catch (ParseException e) {
                // Reuses the Check handler to show the parse error. s may still hold a simulator
                // from an earlier run, since s is assigned only after the model parses, and that
                // simulator is shut down.
                checkModelActionPerformed(evt);
                if (s != null) {
                    s.shutDown();
                }
            }
        }
    }//GEN-LAST:event_runSimulationActionPerformed

    private void editMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_editMenuActionPerformed
        // Routes the Edit menu's own action event to the cut handler.
        cutActionPerformed(evt);
    }//GEN-LAST:event_editMenuActionPerformed

    private void copyMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_copyMenuItemActionPerformed

        copy.doClick();
    }//GEN-LAST:event_copyMenuItemActionPerformed

    private void undoMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_undoMenuItemActionPerformed
        undo.doClick();
    }//GEN-LAST:event_undoMenuItemActionPerformed

    private void cutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cutMenuItemActionPerformed
        cut.doClick();
    }//GEN-LAST:event_cutMenuItemActionPerformed

    private void printModelMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_printModelMenuItemActionPerformed
        try {
            // print with no arguments shows the platform print dialog and prints the editor
            // contents. A PrinterException is only logged.
            textArea.print();
        } catch (PrinterException ex) {
            Logger.getLogger(AppFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_printModelMenuItemActionPerformed

    private void plotPanelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_plotPanelMouseClicked
    }//GEN-LAST:event_plotPanelMouseClicked

    private void printPlotActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_printPlotActionPerformed
        // chPanelToPrint is set only by plotMethod and partialRes, which are also the only places
        // that enable printPlot.
        chPanelToPrint.createChartPrintJob();

    }//GEN-LAST:event_printPlotActionPerformed

    private void openModelMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openModelMenuItemActionPerformed
        openModel.doClick();
    }//GEN-LAST:event_openModelMenuItemActionPerformed

    private void showPlotActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showPlotActionPerformed
        // The window title joins the model name without its extension and the algorithm label, so
        // 'enzyme.txt' with 'RSSA' gives 'enzyme (RSSA)'. ts must already hold results, which is
        // the case once showPlot is enabled.
        String name = trimFileExtension(modelName);
        ts.plotSimulation(name + " (" + modelAlgorithm + ")", logScale);

    }//GEN-LAST:event_showPlotActionPerformed

    private void saveModelAsMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveModelAsMenuActionPerformed

        FileNameExtensionFilter extensionFilter = new FileNameExtensionFilter(".txt model specification", "txt");
        JFileChooser saveAsFileChooser = new JFileChooser(workingDir);
        saveAsFileChooser.setApproveButtonText("Save");
        saveAsFileChooser.setFileFilter(extensionFilter);
        int actionDialog = saveAsFileChooser.showOpenDialog(this);
        if (actionDialog != JFileChooser.APPROVE_OPTION) return;
        if (actionDialog == JFileChooser.APPROVE_OPTION) {
            // The same case-sensitive '.txt' suffix rule as in saveModelActionPerformed applies
            // here.
            modelFile = saveAsFileChooser.getSelectedFile();
            if (!(modelFile.getName().endsWith(".txt"))) {
                modelFile = new File(modelFile.getAbsolutePath() + ".txt");
            }
            // filePath is updated so later plain Saves write to this file. This handler leaves
            // alreadySaved unchanged, unlike the Save As branch of saveModelActionPerformed.
            filePath = modelFile.getAbsolutePath();
            modelName = modelFile.getName();
            BufferedWriter outFile = null;
            try {
                outFile = new BufferedWriter(new FileWriter(modelFile));
                textArea.write(outFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (outFile != null) {
                    try {
                        outFile.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }//GEN-LAST:event_saveModelAsMenuActionPerformed

    private void saveModelMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveModelMenuActionPerformed
        saveModelActionPerformed(evt);
    }//GEN-LAST:event_saveModelMenuActionPerformed

    private void exitMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exitMenuItemActionPerformed


        // A saved model exits at once. Otherwise, Yes saves and exits only if the save set
        // alreadySaved, No exits without saving, and Cancel keeps the window open.
        if (alreadySaved) {
            System.exit(0);

        } else {
            int n = JOptionPane.showConfirmDialog(null, "Would you like to save changes before exit?", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION);
            if (n == JOptionPane.YES_OPTION) {
                // If the user cancels the save dialog or the write fails, alreadySaved stays false
                // and the application keeps running.
                saveModelActionPerformed(evt);    
                if (alreadySaved) {
                    System.exit(0);
                }
            } // Do Not Save
            else if (n == JOptionPane.NO_OPTION) {
                System.exit(0);
            }

        }

    }//GEN-LAST:event_exitMenuItemActionPerformed

    private void incMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_incMenuItemActionPerformed
        increaseFontSize.doClick();
    }//GEN-LAST:event_incMenuItemActionPerformed

    private void newModelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_newModelActionPerformed

        if (alreadySaved) {
            // filePath is reset so the next Save asks for a file name, and modelName falls back to
            // the label used in chart titles.
            textArea.setText("");
            filePath = "";
            modelName = "Unknown Model";
            plotPanel.removeAll();
            plotPanel.validate();
            plotPanel.repaint();
            progressBar.setValue(0);
            progressBar.setString("--:--.-- remaining");
        } else {
            int n = JOptionPane.showConfirmDialog(null, "Would you like to save changes before creating a new model?", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION);
            if (n == JOptionPane.YES_OPTION) {
                // This saves through the Save button, which may itself show a save dialog, and
                // then clears the editor, unless the model was not saved.
                saveModel.doClick();
                if (!alreadySaved) {
                    return;
                }
                textArea.setText("");
                filePath = "";
                modelName = "Unknown Model";
                plotPanel.removeAll();
                plotPanel.validate();
                plotPanel.repaint();
                progressBar.setValue(0);
                progressBar.setString("");
                // alreadySaved is set last because the setText call above fired the listener that
                // cleared it.
                alreadySaved = true;
            } else if (n == JOptionPane.NO_OPTION) {
                textArea.setText("");
                filePath = "";
                modelName = "Unknown Model";
                plotPanel.removeAll();
                plotPanel.validate();
                plotPanel.repaint();
                progressBar.setValue(0);
                progressBar.setString("");
                // Same reset as the Yes branch, only without saving first.
                alreadySaved = true;
            }
        }
    }//GEN-LAST:event_newModelActionPerformed

    private void checkMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_checkMenuActionPerformed
        checkModel.doClick();
    }//GEN-LAST:event_checkMenuActionPerformed

    /**
     * Rebuilds the embedded chart from the current ts with linear axes. A fresh ChartPanel and
     * click listener are created each time, and chPanelToPrint is left unchanged.
     */
    private void nonLogScaleOptionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_nonLogScaleOptionActionPerformed
        logScale = false;
        String name = trimFileExtension(modelName);
        // The title drops the file extension, so 'enzyme.txt' with 'HRSSA' reads 'enzyme (HRSSA)'.
        // ts must already hold a run's results.
        chart = ts.getSimulationPlot(name + " (" + modelAlgorithm + ")", logScale);
        chPanel = new ChartPanel(chart);
        chPanel.revalidate();
        chPanel.setEnabled(true);
        chPanel.validate();
        plotPanel.removeAll();
        plotPanel.add(chPanel, BorderLayout.CENTER);
        plotPanel.validate();

        // Double-click detection uses the shared isAlreadyOneClicked flag. A first click sets it
        // and a timer clears it 500 ms later, and a second click while it is set opens the
        // separate plot window.
        chPanel.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                chPanelMouseClicked(evt);
            }

            // a second click within 500 ms opens the plot in its own window
            private void chPanelMouseClicked(java.awt.event.MouseEvent evt) {

                String name = trimFileExtension(modelName);
                // This check reads the chPanel field, which is the newest chart panel and not
                // necessarily the one that was clicked.
                if (chPanel.isEnabled()) {
                    if (isAlreadyOneClicked) {
                        ts.plotSimulation(name + " (" + modelAlgorithm + ")", logScale);
                        isAlreadyOneClicked = false;
                    } else {
                        isAlreadyOneClicked = true;
                        // Each first click creates a new named, non-daemon java.util.Timer. Its
                        // task runs on that timer's own thread, so the flag is also written from
                        // outside the event thread.
                        Timer t = new Timer("doubleClickedTimer", false);
                        t.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                isAlreadyOneClicked = false;
                            }
                        }, 500);
                    }
                }

            }
        });
    }//GEN-LAST:event_nonLogScaleOptionActionPerformed

    private void logScaleOptionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_logScaleOptionActionPerformed

        logScale = true;
        String name = trimFileExtension(modelName);
        // Same rebuild as the non-log option but with logScale set to true. The embedded title
        // adds ', log scale', while the window opened by a double click uses the title without it.
        chart = ts.getSimulationPlot(name + " (" + modelAlgorithm + ", log scale)", logScale);
        chPanel = new ChartPanel(chart);
        chPanel.revalidate();
        chPanel.setEnabled(true);
        chPanel.validate();
        plotPanel.removeAll();
        plotPanel.add(chPanel, BorderLayout.CENTER);
        plotPanel.validate();

        chPanel.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                chPanelMouseClicked(evt);
            }

            private void chPanelMouseClicked(java.awt.event.MouseEvent evt) {

                String name = trimFileExtension(modelName);
                if (chPanel.isEnabled()) {
                    if (isAlreadyOneClicked) {
                        ts.plotSimulation(name + " (" + modelAlgorithm + ")", logScale);
                        isAlreadyOneClicked = false;
                    } else {
                        isAlreadyOneClicked = true;
                        Timer t = new Timer("doubleClickedTimer", false);
                        t.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                isAlreadyOneClicked = false;
                            }
                        }, 500);
                    }
                }
            }
        });
    }//GEN-LAST:event_logScaleOptionActionPerformed

    private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_aboutMenuItemActionPerformed
        // Each click creates a new AboutFrame window.
        AboutFrame aboutFrame = new AboutFrame();
        aboutFrame.setVisible(true);
    }//GEN-LAST:event_aboutMenuItemActionPerformed

    private void saveResultsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveResultsActionPerformed

        FileNameExtensionFilter xlsFilter = new FileNameExtensionFilter("Microsoft Excel (.xls) files", "xls");

        FileNameExtensionFilter txtFilter = new FileNameExtensionFilter("Tab-separated file", "txt");

        JFileChooser saveAsFileChooser = new JFileChooser(workingDir);
        saveAsFileChooser.setApproveButtonText("Save");
        // Excel is the default filter and tab-separated text the alternative. The filter active
        // when the dialog closes picks the format, not the extension the user typed.
        saveAsFileChooser.setFileFilter(xlsFilter);
        saveAsFileChooser.addChoosableFileFilter(txtFilter);


        int actionDialog = saveAsFileChooser.showOpenDialog(this);
        if (actionDialog != JFileChooser.APPROVE_OPTION) return;
        if (actionDialog == JFileChooser.APPROVE_OPTION) {
            File resultsFile = saveAsFileChooser.getSelectedFile();
            // The identity comparison works because getFileFilter returns the same filter object
            // that was added.
            if (saveAsFileChooser.getFileFilter() == txtFilter) {
                BufferedWriter outFileTxt = null;
                 if (!(resultsFile.getName().endsWith(".txt"))) {
                    resultsFile = new File(resultsFile.getAbsolutePath() + ".txt");
                }
                try {
                    // Opening this FileWriter creates or empties the file before exportToTxt
                    // writes to the same path. The writer itself writes nothing and is closed in
                    // the finally block.
                    outFileTxt = new BufferedWriter(new FileWriter(resultsFile));
                    ts.exportToTxt(resultsFile.getAbsolutePath());
                } catch (IOException ex) {
                    Logger.getLogger(AppFrame.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    if (outFileTxt != null) {
                        try {
                            outFileTxt.close();
                        } catch (IOException ex) {
                        }
                    }
                }

            } else {
                BufferedWriter outFile = null;
                // 'results' becomes 'results.xls', and a name that already ends in '.xls' is kept.
                if (!(resultsFile.getName().endsWith(".xls"))) {
                    resultsFile = new File(resultsFile.getAbsolutePath() + ".xls");
                }
                try {
                    outFile = new BufferedWriter(new FileWriter(resultsFile));
                    ts.exportToExcel(resultsFile.getAbsolutePath());
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // When the Excel export throws, the user is told and the series goes to a text
                    // file next to it, so '/data/run.xls' becomes '/data/run.txt'. The dialog's
                    // answer is not read, so the text export runs whichever button is pressed.
                    JOptionPane.showConfirmDialog(null, "Time series can not be contained in a .xls file. It will be save in a .txt file");
                    try {
                        ts.exportToTxt(trimFileExtension(resultsFile.getAbsolutePath()) + ".txt");
                    } catch (IOException ex1) {
                        Logger.getLogger(AppFrame.class.getName()).log(Level.SEVERE, null, ex1);
                    }
                    
                } finally {
                    if (outFile != null) {
                        try {
                            outFile.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }
        }
    }//GEN-LAST:event_saveResultsActionPerformed

    private void decreaseFontSizeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_decreaseFontSizeActionPerformed
        Font font = textArea.getFont();
        // Lowers the font by one point from its whole-number size, for example 13 to 12.
        // deriveFont keeps the family and style.
        float size = font.getSize() - 1.0f;
        textArea.setFont(font.deriveFont(size));
    }//GEN-LAST:event_decreaseFontSizeActionPerformed

    private void increaseFontSizeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_increaseFontSizeActionPerformed
        Font font = textArea.getFont();
        // Raises the font by one point from its whole-number size, for example 13 to 14.
        float size = font.getSize() + 1.0f;
        textArea.setFont(font.deriveFont(size));
    }//GEN-LAST:event_increaseFontSizeActionPerformed

    private void pauseSimulationActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pauseSimulationActionPerformed
        // Relabels Start as Resume so that the next click takes the paused branch of
        // runSimulationActionPerformed.
        runSimulation.setText("Resume");
        s.pauseSimulation();
        // Both the simulator and the progress poller are paused. updatePercentage.pause has
        // already set paused, and it stays true until a resume or stop.
        updatePercentage.pause();
        paused = true;
        pauseSimulation.setEnabled(false);
        runSimulation.setEnabled(true);
    }//GEN-LAST:event_pauseSimulationActionPerformed

    
    private void stopSimulationActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_stopSimulationActionPerformed
        runSimulation.setText("Start");
        // Asks the simulator to stop. If the simulation thread then gets
        // SimulationStoppedException, its handler charts the partial results.
        s.stopSimulation();
        // updatePercentage.stop sleeps 500 ms on the event thread before releasing the poller, so
        // the window is briefly unresponsive.
        updatePercentage.stop();
        // Clearing paused after the stop makes the next Start click build a new model and
        // simulator instead of resuming.
        paused = false;
        stopSimulation.setEnabled(false);
        pauseSimulation.setEnabled(false);
        runSimulation.setEnabled(true);
        progressBar.setValue(0);
        progressBar.setString("--:--.-- remaining");
        progressBar.repaint();
        
    }

    private void tMaxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tMaxActionPerformed
    }//GEN-LAST:event_tMaxActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing

        // Asks before every close, whether or not the model was saved. Answering No leaves the
        // window open, because the default close operation does nothing.
        int r = JOptionPane.showConfirmDialog(this, "Are you sure you want to quit?\nUnsaved data will be lost.",
                "Quit", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (r == JOptionPane.YES_OPTION) {
            setVisible(false);
            System.exit(0);
        }
    }//GEN-LAST:event_formWindowClosing

    private void newModelMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_newModelMenuItemActionPerformed
        newModel.doClick();
    }//GEN-LAST:event_newModelMenuItemActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Builds and shows the frame on the event dispatch thread, where Swing components are
        // meant to be created.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    new AppFrame().setVisible(true);
                } catch (BadLocationException ex) {
                    Logger.getLogger(AppFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    public String readSpecification() {
        String modelSpec = "";
        // Reads the file named by filename line by line and ends each line with '\n', so 'a\r\nb'
        // on disk becomes 'a\nb\n'. On a missing file or read error, the stack trace is printed
        // and the text read so far, possibly empty, is returned.
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line = reader.readLine();
            while (line != null) {
                modelSpec += line + "\n";
                line = reader.readLine();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return modelSpec;
    }

    public void updateUndoRedoButtons() {
        // Called after each recorded edit, undo and redo, so the toolbar and the Edit menu agree
        // with undoManager.
        undo.setEnabled(undoManager.canUndo());
        redo.setEnabled(undoManager.canRedo());
        undoMenuItem.setEnabled(undoManager.canUndo());
        redoMenuItem.setEnabled(undoManager.canRedo());
    }

    public void updateCutCopyButtons() {
        // This method only enables the controls; no handler in this class disables cut or copy
        // again.
        cut.setEnabled(true);
        cutMenuItem.setEnabled(true);
        copy.setEnabled(true);
        copyMenuItem.setEnabled(true);
    }

    
    private void onlyDigAndDots(JTextField textField) {
        // Installs a DocumentFilter on the field's document, replacing any earlier one, so calling
        // this on every key leaves a single filter. An insert or replace is accepted when the
        // current text with str appended matches one or more digits, an optional dot, then digits.
        // For example, '0.01' plus '5' gives '0.015' and passes, while '0.01' plus '.' gives
        // '0.01.' and beeps.
        AbstractDocument document = (AbstractDocument) textField.getDocument();
        document.setDocumentFilter(new DocumentFilter() {
            @Override
            public void replace(FilterBypass fb, int offs, int length, String str, AttributeSet a) throws BadLocationException {
                // The test appends str to the end of the text whatever offs and length are.
                // Removals are not filtered, so deleting characters always goes through.
                String text = fb.getDocument().getText(0, fb.getDocument().getLength());
                text += str;
                if (text.matches("^\\d+\\.?\\d*$")) {
                    super.replace(fb, offs, length, str, a);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }

            @Override
            public void insertString(FilterBypass fb, int offs, String str, AttributeSet a) throws BadLocationException {
                String text = fb.getDocument().getText(0, fb.getDocument().getLength());
                text += str;
                if (text.matches("^\\d+\\.?\\d*$")) {
                    super.insertString(fb, offs, str, a);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        });
    }

    /**
     * Charts the finished run in ts, enables printing and showing the plot, resets the progress
     * bar and controls, then announces completion in a modal dialog. It runs on the simulation
     * thread, and because showMessageDialog blocks, the caller's saveResults.setEnabled runs only
     * after the dialog is closed.
     */
    public void plotMethod() {
        // algorithmButtonGroup allows at most one selected algorithm, and hrssaBtn is selected at
        // start, so only one of these labels applies.
        if (dmBtn.isSelected()) {
            modelAlgorithm = "Gillespie DM";
        }
        if (rk45Btn.isSelected()) {
            modelAlgorithm = "RK45";
        }
        if (eulerBtn.isSelected()) {
            modelAlgorithm = "Euler";
        }
        if (hrssaBtn.isSelected()) {
            modelAlgorithm = "HRSSA";
        }
        if (rssaBtn.isSelected()) {
            modelAlgorithm = "RSSA";
        }

        String name = trimFileExtension(modelName);
        chart = ts.getSimulationPlot(name + " (" + modelAlgorithm + ")", logScale);
        chPanel = new ChartPanel(chart);
        chPanel.revalidate();
        chPanel.setEnabled(true);
        chPanel.validate();
        plotPanel.removeAll();
        plotPanel.add(chPanel, BorderLayout.CENTER);
        plotPanel.validate();
        printPlot.setEnabled(true);
        // chPanelToPrint tracks the chart from the last completed or stopped run. The scale
        // options replace chPanel but not this field.
        chPanelToPrint = chPanel;
        showPlot.setEnabled(true);
        progressBar.setValue(0);
        progressBar.repaint();
        progressBar.revalidate();
        // Restores the label after a run that was paused and resumed, since pausing relabels the
        // button as 'Resume'.
        runSimulation.setText("Start");

        chPanel.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                chPanelMouseClicked(evt);
            }

            private void chPanelMouseClicked(java.awt.event.MouseEvent evt) {

                String name = trimFileExtension(modelName);
                if (chPanel.isEnabled()) {
                    if (isAlreadyOneClicked) {
                        ts.plotSimulation(name + " (" + modelAlgorithm + ")", logScale);
                        isAlreadyOneClicked = false;
                    } else {
                        isAlreadyOneClicked = true;
                        Timer t = new Timer("doubleClickedTimer", false);
                        t.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                isAlreadyOneClicked = false;
                            }
                        }, 500);
                    }
                }
            }
        });
        // These override the run, pause and stop states that Simulation.run set just before
        // calling here, and leave Start enabled for the next run.
        runSimulation.setEnabled(true);
        pauseSimulation.setEnabled(false);
        stopSimulation.setEnabled(false);
        JOptionPane.showMessageDialog(null, "Simulation completed!", "Simulation", JOptionPane.INFORMATION_MESSAGE);

    }

        /**
         * Cuts at the last dot that is not the final character: 'model.v2.txt' gives 'model.v2',
         * while 'model' and 'model.' come back unchanged and '.txt' gives an empty string. A dot
         * in a directory name also counts, so '/my.dir/run' gives '/my'.
         */
        private String trimFileExtension(String namewithExt) {
        String titleWithoutExt = namewithExt;
        char dot = '.';
        for (int i = 0; i < namewithExt.length() - 1; i++) {
            if (dot == namewithExt.charAt(i)) {
                titleWithoutExt = namewithExt.substring(0, i);
            }
        }
        return titleWithoutExt;
    }

        
    /**
     * Runs the selected algorithm on its own thread. It reads parameters from the tMax and
     * tsSampling fields and from a new options window for that algorithm, then stores the results
     * in ts and charts them.
     */
    private class Simulation implements Runnable {

        protected Simulation(SimulatedTS ts) {
        }

        /**
         * Branches are tested in the order Euler, DM, RK45, RSSA, HRSSA, and the button group lets
         * only one of them match.
         */
        public void run() {

            if (eulerBtn.isSelected()) {
                
                
                OptionsEuler  euler = new OptionsEuler();
                String dTEulerString = euler.getDTEuler();
                // tMax is parsed as an int, matching its digits-only key filter, while tsSampling
                // allows a fraction.
                int tMaxEulerNum = Integer.parseInt(tMax.getText());
                double tsSamplingNum = Double.parseDouble(tsSampling.getText());
                double dTEulerNum = Double.parseDouble(dTEulerString);
                try {
                    // A new simulator is built from m1, the model parsed in
                    // runSimulationActionPerformed, and stored in the shared s, so Pause, Stop and
                    // the progress poller act on it.
                    s = new Simulator(m1);
                    // The call returns the sampled time series once the run ends. It becomes the
                    // shared ts that charting and saving read.
                    ts = s.simEuler(tMaxEulerNum, dTEulerNum, tsSamplingNum);
                    runSimulation.setEnabled(false);
                    pauseSimulation.setEnabled(true);
                    stopSimulation.setEnabled(true);
                    plotMethod();
                    saveResults.setEnabled(true);
                    
                } catch (ExecutionException ex) {
                    // An ExecutionException from the algorithm shows its cause's message. The
                    // simulator is then shut down and the controls reset, and nothing is charted.
                    JOptionPane.showMessageDialog(null, ex.getCause().getMessage());
                    s.shutDown();
                    exceptThrown();

                } catch (SimulationStoppedException ex) {
                    // A stop arrives as SimulationStoppedException carrying partial results. The
                    // label is set here because partialRes, unlike plotMethod, does not work it
                    // out from the buttons.
                    modelAlgorithm = "Euler";
                    JOptionPane.showMessageDialog(null, ex.getMessage());
                    ts = ex.getPartialResults();
                    partialRes();
                    s.shutDown();
                    exceptThrown();
                    
                }
        // run Direct Method
            } else if (dmBtn.isSelected()) {
                
                OptionDM gillespie = new OptionDM();
                int nSimNum = Integer.parseInt(gillespie.getNSim());
                
                int tMaxNum = Integer.parseInt(tMax.getText());
                int nThread = Integer.parseInt(gillespie.getNThread());
                double tsSamplingNum = Double.parseDouble(tsSampling.getText());
                try {
                    // The DM, RSSA and HRSSA branches pass the thread count from their options
                    // window to the Simulator constructor.
                    s = new Simulator(m1, nThread);
                    ts = s.simDM(nSimNum, tMaxNum, tsSamplingNum);
                    runSimulation.setEnabled(false);
                    pauseSimulation.setEnabled(true);
                    stopSimulation.setEnabled(true);
                    plotMethod();
                    saveResults.setEnabled(true);                    
                } catch (ExecutionException ex) {
                    JOptionPane.showMessageDialog(null,  ex.getCause().getMessage());
                    s.shutDown();
                    exceptThrown();

                } catch (SimulationStoppedException ex) {
                    // This label differs from the 'Gillespie DM' that plotMethod sets, so stopped
                    // and completed DM runs get different chart titles.
                    modelAlgorithm = "Direct Method";
                    JOptionPane.showMessageDialog(null, ex.getMessage());
                    ts = ex.getPartialResults();
                    partialRes();
                    s.shutDown();
                    exceptThrown();
                    
                }
                // run RK45
            } else if (rk45Btn.isSelected()) {
                
                OptionRK45 rk45 = new OptionRK45();
                int tMaxNum = Integer.parseInt(tMax.getText());
                double tsSamplingNum = Double.parseDouble(tsSampling.getText());
                double maxErr = Double.parseDouble(rk45.getMaxErr());
                double initialDt = Double.parseDouble(rk45.getInitialDt());
                
                try {
                    // Unlike the other branches, RK45 runs on the simulator created in
                    // runSimulationActionPerformed rather than building a new one here.
                    ts = s.simRK45(tMaxNum, initialDt, maxErr, tsSamplingNum);
                    runSimulation.setEnabled(false);
                    pauseSimulation.setEnabled(true);
                    stopSimulation.setEnabled(true);
                    plotMethod();
                    saveResults.setEnabled(true); 
                    
                } catch (ExecutionException ex) {
                    JOptionPane.showMessageDialog(null,  ex.getCause().getMessage());
                    s.shutDown();
                    exceptThrown();

                } catch (SimulationStoppedException ex) {
                    modelAlgorithm = "RK45";
                    JOptionPane.showMessageDialog(null, ex.getMessage());
                    ts = ex.getPartialResults();
                    partialRes();
                    s.shutDown();
                    exceptThrown();
                }
                    // run RSSA
            } else if (rssaBtn.isSelected()) {
                
                OptionsRSSA rssa = new OptionsRSSA();
                
                int nSim = Integer.parseInt(rssa.getNSim());
                int tMaxNum = Integer.parseInt(tMax.getText());
                // epsilon is parsed as an int while delta is a double. The HRSSA branch does the
                // same, and also parses gamma and theta as ints.
                int epsilon = Integer.parseInt(rssa.getEpsilon());
                int nThread = Integer.parseInt(rssa.getNThread());
                double tsSamplingNum = Double.parseDouble(tsSampling.getText());
                double delta = Double.parseDouble(rssa.getDelta());

                try {
                    s = new Simulator(m1, nThread);
                    ts = s.simRSSA(nSim, tMaxNum, delta, epsilon, tsSamplingNum);
                    runSimulation.setEnabled(false);
                    pauseSimulation.setEnabled(true);
                    stopSimulation.setEnabled(true);
                    plotMethod();
                    saveResults.setEnabled(true); 
                    
                } catch (ExecutionException ex) {
                    JOptionPane.showMessageDialog(null,  ex.getCause().getMessage());
                    s.shutDown();
                    exceptThrown();

                } catch (SimulationStoppedException ex) {
                    modelAlgorithm = "RSSA";
                    JOptionPane.showMessageDialog(null, ex.getMessage());
                    ts = ex.getPartialResults();
                    partialRes();
                    s.shutDown();
                    exceptThrown();                   
                }
                // run HRSSA
            } else if (hrssaBtn.isSelected()) {
                
                OptionsHRSSA hrssa = new OptionsHRSSA();
                int nSim = Integer.parseInt(hrssa.getNSim());
                int tMaxNum = Integer.parseInt(tMax.getText());
                int epsilon = Integer.parseInt(hrssa.getEpsilon());
                int gamma = Integer.parseInt(hrssa.getGamma());
                int theta = Integer.parseInt(hrssa.getTheta());
                int nThread = Integer.parseInt(hrssa.getNThread());
                double tsSamplingNum = Double.parseDouble(tsSampling.getText());
                double delta = Double.parseDouble(hrssa.getDelta());
                double dT = Double.parseDouble(hrssa.getDt());
                try {
                    s = new Simulator(m1, nThread);
                    ts = s.simHRSSA(nSim, tMaxNum, delta, epsilon, gamma, theta, dT, tsSamplingNum);
                    runSimulation.setEnabled(false);
                    pauseSimulation.setEnabled(true);
                    stopSimulation.setEnabled(true);
                    plotMethod();
                    saveResults.setEnabled(true);                    
                } catch (ExecutionException ex) {
                    JOptionPane.showMessageDialog(null,  ex.getCause().getMessage());
                    s.shutDown();
                    exceptThrown();
                } catch (SimulationStoppedException ex) {
                    modelAlgorithm = "HRSSA";
                    JOptionPane.showMessageDialog(null, ex.getMessage());
                    ts = ex.getPartialResults();
                    partialRes();
                    s.shutDown();
                    exceptThrown();
                    
                }
            }
        }

        /**
         * Resets the controls the way the Stop handler does, but leaves s alone because each
         * caller shuts it down itself. updatePercentage.stop sleeps 500 ms on this thread before
         * waking the poller.
         */
        private void exceptThrown() {
            updatePercentage.stop();
            paused = false;
            stopSimulation.setEnabled(false);
            pauseSimulation.setEnabled(false);
            runSimulation.setEnabled(true);
            progressBar.setValue(0);
            progressBar.setString("--:--.-- remaining");
            progressBar.repaint();
        }
        
        /**
         * Charts the partial series that the caller put into ts. It works like plotMethod but
         * neither chooses modelAlgorithm nor shows a completion dialog, so the caller's label is
         * used.
         */
        private void partialRes() {
            String name = trimFileExtension(modelName);
            chart = ts.getSimulationPlot(name + " (" + modelAlgorithm + ")", logScale);
            chPanel = new ChartPanel(chart);
            chPanel.revalidate();
            chPanel.setEnabled(true);
            chPanel.validate();
            plotPanel.removeAll();
            plotPanel.add(chPanel, BorderLayout.CENTER);
            plotPanel.validate();
            printPlot.setEnabled(true);
            // Makes the partial chart the one that printPlot prints.
            chPanelToPrint = chPanel;
            showPlot.setEnabled(true);
            progressBar.setValue(0);
            progressBar.repaint();
            progressBar.revalidate();
            runSimulation.setText("Start");

            chPanel.addMouseListener(new java.awt.event.MouseAdapter() {

                @Override
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    chPanelMouseClicked(evt);
                }

                private void chPanelMouseClicked(java.awt.event.MouseEvent evt) {

                    String name = trimFileExtension(modelName);
                    if (chPanel.isEnabled()) {
                        if (isAlreadyOneClicked) {
                            ts.plotSimulation(name + " (" + modelAlgorithm + ")", logScale);
                            isAlreadyOneClicked = false;
                        } else {
                            isAlreadyOneClicked = true;
                            Timer t = new Timer("doubleClickedTimer", false);
                            t.schedule(new TimerTask() {

                                @Override
                                public void run() {
                                    isAlreadyOneClicked = false;
                                }
                            }, 500);
                        }
                    }
                }
            });
            // exceptThrown, which each catch block calls right after this, sets these same three
            // states again.
            runSimulation.setEnabled(true);
            pauseSimulation.setEnabled(false);
            stopSimulation.setEnabled(false);
            
        }
    }
    
    
    
    /**
     * Class used to update Progress bar
     *  Displays completion percentage and estimated termination time
     */
    public class UpdatePercentage implements Runnable {

        /**
         * Set once by stop under this object's monitor, and read by run under the same monitor.
         * Each run creates a new instance, so the flag never needs clearing.
         */
        private boolean stopped;

        /**
         * run reads the outer field s on every poll, so when s is replaced during a run the poller
         * follows the new simulator.
         */
        protected UpdatePercentage(Simulator s) {
        }

        /**
         * Updates the progress bar until the simulation completes
         */
        public void run() {
            // The start time is held in nanoseconds as a double, so the later division by
            // percentage is floating point. At 0 percent it yields infinity instead of throwing,
            // and that value goes unused because anything under 10 percent shows the placeholder.
            double time = System.nanoTime();
            int percentage = 0;
            do {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                percentage = (int) s.getCompletedPercentage();
                // The remaining time scales the elapsed time by the share still to do. For
                // example, 30 s elapsed at 25 percent gives 30 / 25 * 75 = 90 s, so hour is 0, min
                // is 1, sec is 30, and the text reads '00:01.30 remaining'.
                double remainingTime = (((System.nanoTime() - time) / percentage) * (100 - percentage)) / (Math.pow(10, 9));
                int hour = (int) remainingTime / 3600;
                int min = (int) (remainingTime - (hour * 3600)) / 60;
                int sec = (int) (remainingTime - (hour * 3600) - (min * 60));
                String remTimeString = "";
                // Below 10 percent, dashes are shown instead of an estimate, and at exactly 100
                // percent the time is all zeros.
                if (percentage < 10) {
                    remTimeString = "--:--.-- remaining";
                } else if (percentage == 100) {
                    remTimeString = "00:00.00 remaining";
                } else {
                    // Each part is padded to two digits. Hours are not capped, so 100 or more
                    // hours print in full.
                    if (hour < 10) {
                        remTimeString = "0" + hour + ":";
                    } else {
                        remTimeString = hour + ":";
                    }
                    if (min < 10) {
                        remTimeString = remTimeString + "0" + min + ".";
                    } else {
                        remTimeString = remTimeString + min + ".";
                    }
                    if (sec < 10) {
                        remTimeString = remTimeString + "0" + sec + " remaining";
                    } else {
                        remTimeString = remTimeString + sec + " remaining";
                    }
                }
                // These updates come from this polling thread, not from the event thread.
                progressBar.setValue(percentage);
                progressBar.setString(remTimeString);
                // check for pause
                if (paused) {
                    // This waits on this object's monitor, and resume() and stop() notify the same
                    // monitor. The bar has already been updated once before the wait begins. A run
                    // already stopped does not wait.
                    synchronized (this) {
                        try {
                            if (!stopped) {
                                this.wait();
                            }
                        } catch (InterruptedException ex) {
                            Logger.getLogger(AppFrame.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        if (stopped) {
                            break;
                        }
                    }
                }
            } while (percentage < 100);
            // After the loop, the final value stays on the bar for 500 ms before the bar is
            // cleared.
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            progressBar.setValue(0);
            progressBar.setString("");
            progressBar.validate();
            progressBar.repaint();
        }

        /**
         * Stops the thread used to update the progress bar
         */
        public void stop() {
            // Setting paused sends the poller into its synchronized wait block at its next check,
            // where stopped is tested both before and after waiting.
            paused = true;
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            synchronized (this) {
                // stopped is set and notify is called under the same monitor the poller waits on.
                // The poller therefore either sees stopped before waiting or is woken by this
                // notify, and notify requires holding that monitor anyway.
                stopped = true;
                this.notify();
            }
            progressBar.setString("");
            progressBar.validate();
            progressBar.repaint();
        }

        /**
         * Pauses the thread used to update the progress bar
         */
        public void pause() {
            // This only raises the flag. The poller updates the bar once more and then waits at
            // its next check.
            paused = true;
        }

        /**
         * Resume the thread used to update the progress bar
         */
        public synchronized void resume() {
            // The method is synchronized because notify needs the monitor. Clearing paused means
            // the woken poller does not wait again on its next pass.
            paused = false;
            this.notify();
        }
    }
    
    /**
     * Name used in chart titles and in derived result names. openModel and the save handlers set
     * it to the file name, and newModelActionPerformed resets it to 'Unknown Model'.
     */
    String modelName = "Unknown model";
    String modelNameXls;
    /**
     * Algorithm label for chart titles. plotMethod sets it from the selected button, and a catch
     * block in Simulation.run sets it before calling partialRes.
     */
    String modelAlgorithm;
    /**
     * Results of the latest completed or stopped run. The plotting code, showPlot and saveResults
     * read it.
     */
    SimulatedTS ts;
    /**
     * Simulator of the current run. Pause, Stop and the progress poller read it from different
     * threads.
     */
    Simulator s;
    /**
     * Shared by every chart click listener. It is true for 500 ms after a first click.
     */
    boolean isAlreadyOneClicked;
    /**
     * Becomes false after any editor change. It is set true by openModel, by a successful Save,
     * and by the Yes and No branches of New, and Open, New and Exit ask to save while it is false.
     */
    boolean alreadySaved = true;
    /**
     * Follows the scale menu options, and every chart build and the separate plot window read it.
     */
    boolean logScale = false;
    /**
     * True while a run is paused. runSimulationActionPerformed reads it to choose between resuming
     * and starting a new run, and the poller reads it to decide whether to wait.
     */
    boolean paused = false;
    ChartPanel chPanelToPrint;
    Thread progressThread;
    Thread simulationThread;
    UpdatePercentage updatePercentage;
    /**
     * Empty until a model is opened or saved, and an empty value makes Save ask for a file.
     */
    String filePath = "";
    File modelFile;
    /**
     * Starting directory for every file chooser: the directory the JVM was started in.
     */
    String workingDir = System.getProperty("user.dir");
    JFreeChart chart;
    /**
     * The latest embedded chart panel, replaced by the scale options, plotMethod and partialRes.
     * Every chart click listener tests this field.
     */
    ChartPanel chPanel;
    /**
     * Model parsed by the last Start click. Simulation.run builds its simulators from it.
     */
    Model m1 = null;
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton advancedOptions;
    private javax.swing.ButtonGroup algorithmButtonGroup;
    private javax.swing.ButtonGroup scaleButtonGroup;
    private javax.swing.JMenuItem checkMenu;
    private javax.swing.JButton checkModel;
    private javax.swing.JButton copy;
    private javax.swing.JMenuItem copyMenuItem;
    private javax.swing.JButton cut;
    private javax.swing.JMenuItem cutMenuItem;
    private javax.swing.JMenuItem decMenuItem;
    private javax.swing.JButton decreaseFontSize;
    private javax.swing.JRadioButton dmBtn;
    private javax.swing.JRadioButton eulerBtn;
    private javax.swing.JRadioButton hrssaBtn;
    private javax.swing.JMenuItem incMenuItem;
    private javax.swing.JButton increaseFontSize;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JMenu editMenu;
    private javax.swing.JMenu viewMenu;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenuItem newModelMenuItem;
    private javax.swing.JMenuItem openModelMenuItem;
    private javax.swing.JMenuItem printModelMenuItem;
    private javax.swing.JMenuItem exitMenuItem;
    private javax.swing.JMenuItem aboutMenuItem;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JToolBar.Separator jSeparator10;
    private javax.swing.JToolBar.Separator jSeparator11;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JToolBar.Separator jSeparator3;
    private javax.swing.JPopupMenu.Separator jSeparator4;
    private javax.swing.JPopupMenu.Separator jSeparator5;
    private javax.swing.JPopupMenu.Separator jSeparator6;
    private javax.swing.JPopupMenu.Separator jSeparator7;
    private javax.swing.JPopupMenu.Separator jSeparator8;
    private javax.swing.JPopupMenu.Separator jSeparator9;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JRadioButtonMenuItem logScaleOption;
    private javax.swing.JButton newModel;
    private javax.swing.JRadioButtonMenuItem nonLogScaleOption;
    private javax.swing.JButton openModel;
    private javax.swing.JButton paste;
    private javax.swing.JMenuItem pasteMenuItem;
    private javax.swing.JButton pauseSimulation;
    private javax.swing.JPanel plotPanel;
    private javax.swing.JMenuItem printPlot;
    public javax.swing.JProgressBar progressBar;
    private javax.swing.JButton redo;
    private javax.swing.JMenuItem redoMenuItem;
    private javax.swing.JRadioButton rk45Btn;
    private javax.swing.JRadioButton rssaBtn;
    private javax.swing.JButton runSimulation;
    private javax.swing.JButton saveModel;
    private javax.swing.JMenuItem saveModelAsMenu;
    private javax.swing.JMenuItem saveModelMenu;
    private javax.swing.JMenuItem saveResults;
    private javax.swing.JMenuItem showPlot;
    private javax.swing.JButton stopSimulation;
    private javax.swing.JTextField tMax;
    private javax.swing.JLabel tMaxLabel;
    private javax.swing.JPanel textPanel;
    private javax.swing.JTextField tsSampling;
    private javax.swing.JLabel tsSamplingLabel;
    private javax.swing.JButton undo;
    private javax.swing.JMenuItem undoMenuItem;
    // End of variables declaration//GEN-END:variables
}
