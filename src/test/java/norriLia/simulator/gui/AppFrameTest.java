/*
 * Tests the model editor window by pressing its own buttons and menu items through GuiDriver and
 * answering the dialogs they open. Each test gets a fresh shown frame in open() and a temporary
 * folder for model files, and close() disposes every window afterwards. The tests check syntax
 * colouring, undo and redo, the clipboard, the automatic parentheses, compartment highlighting,
 * model checking, file open and save, new model, printing, the about window and exit. Each click
 * goes through GuiDriver.act, so a test goes on once the handler has finished or is blocked in a
 * modal dialog, which answer, choose or closeMessage then settles.
 */
package norriLia.simulator.gui;

import static norriLia.simulator.gui.GuiDriver.answer;
import static norriLia.simulator.gui.GuiDriver.choose;
import static norriLia.simulator.gui.GuiDriver.closeMessage;
import static norriLia.simulator.gui.GuiDriver.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.fife.ui.rsyntaxtextarea.Token;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The editing jobs of the window, through its own controls.
 */
public class AppFrameTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so saved files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GuiDriver gui;

    @Before
    public void open() throws Exception {
        // GuiDriver builds the frame and makes it visible on the event thread before any test step
        // runs.
        gui = new GuiDriver();
    }

    @After
    public void close() throws Exception {
        // Disposes every window, not just the frame, so a dialog that a failing test left open
        // cannot catch the next test's answer calls.
        gui.close();
    }

    /**
     * Lists the painted tokens of one line as "lexeme:type", so a whole line's colouring can be
     * compared with a single list.
     */
    private List<String> tokens(int line) throws Exception {
        List<String> list = new ArrayList<String>();
        // The token list is read on the event thread, and invokeAndWait makes the filled list
        // visible here once the lambda has returned.
        onEdt(() -> {
            // The walk stops at the first token that is not paintable, which ends the line's list.
            for (Token t = gui.frame.textArea.getTokenListForLine(line); t != null && t.isPaintable(); t = t.getNextToken()) {
                list.add(t.getLexeme() + ":" + t.getType());
            }
        });
        return list;
    }

    @Test
    public void windowOpensWithIconsHrssaAndTheModelLanguageColoured() throws Exception {
        assertTrue(gui.frame.isShowing());
        assertNotNull(gui.<JButton>get("newModel").getIcon());
        assertTrue(gui.<JRadioButton>get("hrssaBtn").isSelected());
        assertEquals("CustomToken", gui.frame.textArea.getSyntaxEditingStyle());

        gui.setText("# a comment\nvolume = L, time = s\nA -> 2B@n rate 1e-3\n");
        assertEquals(Arrays.asList("# a comment:" + Token.COMMENT_EOL), tokens(0));
        assertEquals("volume:" + Token.RESERVED_WORD, tokens(1).get(0));
        // Index 7 counts the tokens "volume", " ", "=", " ", "L", ",", " " first, so "time" is the
        // eighth token.
        assertEquals("time:" + Token.RESERVED_WORD, tokens(1).get(7));
        // "2B" splits into a float literal and an identifier, and "@" is an operator between the
        // species and its compartment.
        assertEquals(Arrays.asList("A:" + Token.IDENTIFIER, " :" + Token.WHITESPACE, "->:" + Token.OPERATOR,
                " :" + Token.WHITESPACE, "2:" + Token.LITERAL_NUMBER_FLOAT, "B:" + Token.IDENTIFIER,
                "@:" + Token.OPERATOR, "n:" + Token.IDENTIFIER, " :" + Token.WHITESPACE,
                "rate:" + Token.RESERVED_WORD, " :" + Token.WHITESPACE, "1e-3:" + Token.LITERAL_NUMBER_FLOAT), tokens(2));
    }

    @Test
    public void editingUndoRedoClipboardFontParenthesisAndCompartmentHighlight() throws Exception {
        gui.setText("cell(nucleus)\n");
        // The append is a separate edit after setText, so a single undo removes only the appended
        // "cell\n".
        onEdt(() -> gui.frame.textArea.append("cell\n"));
        gui.click("undo");
        assertEquals("cell(nucleus)\n", gui.frame.textArea.getText());
        gui.click("redo");
        assertEquals("cell(nucleus)\ncell\n", gui.frame.textArea.getText());

        // both names of the first line are highlighted, the second "cell" too
        int highlights = 0;
        // Counts only highlights painted in light grey by a DefaultHighlightPainter, so the
        // selection and other painters do not add to the count.
        for (Highlighter.Highlight h : gui.frame.textArea.getHighlighter().getHighlights()) {
            if (h.getPainter() instanceof DefaultHighlighter.DefaultHighlightPainter
                    && Color.LIGHT_GRAY.equals(((DefaultHighlighter.DefaultHighlightPainter) h.getPainter()).getColor())) {
                highlights++;
            }
        }
        assertEquals(3, highlights);

        onEdt(() -> gui.frame.textArea.select(0, 4));
        gui.click("copy");
        onEdt(() -> gui.frame.textArea.setCaretPosition(gui.frame.textArea.getText().length()));
        gui.click("paste");
        // select(0, 4) copied "cell", and pasting at the end of the text adds it after the last
        // line.
        assertEquals("cell(nucleus)\ncell\ncell", gui.frame.textArea.getText());
        onEdt(() -> gui.frame.textArea.select(0, 5));
        gui.click("cut");
        // select(0, 5) covers "cell(", so cutting leaves the text starting at "nucleus)".
        assertEquals("nucleus)\ncell\ncell", gui.frame.textArea.getText());

        onEdt(() -> gui.frame.textArea.setCaretPosition(gui.frame.textArea.getText().length()));
        onEdt(() -> gui.frame.textArea.dispatchEvent(new KeyEvent(gui.frame.textArea, KeyEvent.KEY_TYPED,
                System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '(')));
        // Typing '(' with no selection inserts "()" and leaves the caret before the ")", which is
        // length minus one.
        assertEquals("nucleus)\ncell\ncell()", gui.frame.textArea.getText());
        assertEquals(gui.frame.textArea.getText().length() - 1, gui.frame.textArea.getCaretPosition());
        // a selection made forwards is replaced, and the caret goes between the parentheses
        onEdt(() -> gui.frame.textArea.select(0, 7));
        onEdt(() -> gui.frame.textArea.dispatchEvent(new KeyEvent(gui.frame.textArea, KeyEvent.KEY_TYPED,
                System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '(')));
        // select(0, 7) covers "nucleus", which becomes "()", so the text starts "())" with the
        // caret at 1.
        assertEquals("())\ncell\ncell()", gui.frame.textArea.getText());
        assertEquals(1, gui.frame.textArea.getCaretPosition());

        int size = gui.frame.textArea.getFont().getSize();
        gui.click("increaseFontSize");
        assertEquals(size + 1, gui.frame.textArea.getFont().getSize());
        gui.click("decreaseFontSize");
        gui.click("decreaseFontSize");
        // One increase and two decreases leave the font one point below where it started.
        assertEquals(size - 1, gui.frame.textArea.getFont().getSize());
    }

    @Test
    public void checkModelReportsTheParserAndTheEmptyModel() throws Exception {
        gui.setText(GuiDriver.example());
        gui.click("checkModel");
        assertEquals("No errors found in the model specification.", closeMessage());

        // Only the sign of one rate in the example is changed, so the parser's error names that
        // reaction's line.
        gui.setText(GuiDriver.example().replace("A -> B rate 2", "A -> B rate -2"));
        gui.click("checkModel");
        assertTrue(closeMessage().endsWith("Parse error at line 8: reaction rate is negative."));

        // A compartment line alone gives no reactions.
        gui.setText("cell\n");
        gui.click("checkModel");
        assertTrue(closeMessage().endsWith("The model is empty"));

        // The units line is accepted, but there are no abundances.
        gui.setText("cell\nvolume = L, time = s\n");
        gui.click("checkModel");
        assertTrue(closeMessage().endsWith("Abundances not found"));
    }

    @Test
    public void openEditSaveAndSaveAs() throws Exception {
        File model = folder.newFile("model.txt");
        Files.write(model.toPath(), GuiDriver.example().getBytes());
        gui.click("openModel");
        // A null filter matches no description, so the chooser keeps its current filter.
        choose(model, null);
        assertEquals(GuiDriver.example(), gui.frame.textArea.getText());

        onEdt(() -> gui.frame.textArea.append("# edited\n"));
        gui.click("saveModel");
        assertEquals(GuiDriver.example() + "# edited\n", new String(Files.readAllBytes(model.toPath())));

        gui.click("saveModelAsMenu");
        // The name is given without an extension, and the file written is "copy.txt".
        choose(new File(folder.getRoot(), "copy"), null);
        assertEquals(GuiDriver.example() + "# edited\n",
                new String(Files.readAllBytes(new File(folder.getRoot(), "copy.txt").toPath())));
        // Save goes on writing the file that Save As wrote
        onEdt(() -> gui.frame.textArea.setText("cell\n"));
        gui.click("saveModel");
        assertEquals("cell\n", new String(Files.readAllBytes(new File(folder.getRoot(), "copy.txt").toPath())));

        // a Save that fails leaves the model unsaved, and Cancel keeps it in the editor
        gui.frame.filePath = folder.getRoot().getAbsolutePath();
        onEdt(() -> gui.frame.textArea.setText("kept\n"));
        gui.click("saveModel");
        assertFalse(gui.<Boolean>get("alreadySaved"));
        // Because the model is unsaved, Open asks first; Cancel must close that dialog without
        // opening a chooser or replacing the text.
        gui.click("openModel");
        answer(JOptionPane.CANCEL_OPTION);
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof JDialog && w.isShowing());
        }
        assertEquals("kept\n", gui.frame.textArea.getText());
    }

    @Test
    public void newModelAsksToSaveUnsavedChangesFirst() throws Exception {
        gui.setText(GuiDriver.example());
        gui.click("newModel");
        assertEquals("Would you like to save changes before creating a new model?", answer(JOptionPane.YES_OPTION));
        File saved = new File(folder.getRoot(), "saved");
        // Saving "saved" through the chooser writes "saved.txt" and clears the editor for the new
        // model.
        choose(saved, null);
        assertEquals("", gui.frame.textArea.getText());
        assertEquals(GuiDriver.example(), new String(Files.readAllBytes(new File(folder.getRoot(), "saved.txt").toPath())));

        gui.setText("cell\n");
        gui.click("newModel");
        // No discards the changes without saving and still clears the editor.
        answer(JOptionPane.NO_OPTION);
        assertEquals("", gui.frame.textArea.getText());

        // a save dialog that is cancelled keeps the model
        gui.setText("cell\n");
        gui.click("newModel");
        answer(JOptionPane.YES_OPTION);
        final JFileChooser chooser = GuiDriver.dialog(JFileChooser.class);
        // act waits until the handler has finished after the cancel, so the text can be checked
        // right after it.
        GuiDriver.act(chooser::cancelSelection);
        assertEquals("cell\n", gui.frame.textArea.getText());
    }

    @Test
    public void printModelSpecificationReachesTheHostPrinting() throws Exception {
        gui.setText(GuiDriver.example());
        // The print item opens the host's print dialog, which is disposed without printing.
        gui.click("printModelMenuItem");
        final JDialog dialog = GuiDriver.window(JDialog.class);
        onEdt(dialog::dispose);
    }

    @Test
    public void aboutShowsAndCloses() throws Exception {
        gui.click("aboutMenuItem");
        AboutFrame about = GuiDriver.window(AboutFrame.class);
        assertEquals("About NorriLiaGUI", about.getTitle());
        final JButton close = GuiDriver.find(about.getContentPane(), JButton.class);
        onEdt(close::doClick);
        assertFalse(about.isDisplayable());
    }

    @Test
    public void exitAndClosingTheWindowAskFirst() throws Exception {
        // act is used because the closing handler blocks in a modal dialog; invokeAndWait alone
        // would not return until that dialog was answered.
        GuiDriver.act(() -> gui.frame.dispatchEvent(new WindowEvent(gui.frame, WindowEvent.WINDOW_CLOSING)));
        assertTrue(answer(JOptionPane.NO_OPTION).startsWith("Are you sure you want to quit?"));
        assertTrue(gui.frame.isShowing());

        File model = folder.newFile("exit.txt");
        gui.frame.filePath = model.getAbsolutePath();
        gui.setText("cell\n");
        List<Integer> exits = new ArrayList<Integer>();
        // Records each exit status and throws, so the JVM keeps running; the empty checkPermission
        // allows everything else, including removing the manager in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            gui.click("exitMenuItem");
            // Cancel on the first exit dialog must not lead to any exit call.
            answer(JOptionPane.CANCEL_OPTION);
            assertTrue(exits.isEmpty());
            gui.click("exitMenuItem");
            // With filePath set, Yes saves straight to exit.txt without a chooser and then exits
            // with status 0.
            assertEquals("Would you like to save changes before exit?", answer(JOptionPane.YES_OPTION));
            assertEquals("cell\n", new String(Files.readAllBytes(model.toPath())));
            assertEquals(Arrays.asList(0), exits);
        } finally {
            // Removed even if an assert fails, so later tests run without the exit trap.
            System.setSecurityManager(null);
        }
    }
}
