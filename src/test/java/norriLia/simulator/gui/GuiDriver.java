package norriLia.simulator.gui;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Drives an AppFrame through its own controls and answers the dialogs that it opens.
 */
class GuiDriver {

    final AppFrame frame;

    GuiDriver() throws Exception {
        final AppFrame[] created = new AppFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                created[0] = new AppFrame();
                created[0].setVisible(true);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        frame = created[0];
    }

    static String example() throws Exception {
        return new String(Files.readAllBytes(Paths.get("example.txt")));
    }

    /** Reads a control or a field of the frame, or of any other object, by its name. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    <T> T get(String name) throws Exception {
        return get(frame, name);
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Runs r on the event thread and returns once it, and the handler that waited on a dialog
     * that r closes, are done or have opened a modal dialog.
     */
    static void act(Runnable r) throws Exception {
        SwingUtilities.invokeLater(r);
        onEdt(() -> { });
    }

    void click(String name) throws Exception {
        act(GuiDriver.<AbstractButton>get(frame, name)::doClick);
    }

    void setText(String text) throws Exception {
        onEdt(() -> frame.textArea.setText(text));
    }

    /** Waits for a dialog that shows the given type of component, and returns that component. */
    static <T extends Component> T dialog(Class<T> type) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                T found = w instanceof JDialog && w.isShowing() ? find((Container) w, type) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        fail("no dialog with a " + type.getSimpleName() + " was shown");
        return null;
    }

    /** Answers the option pane now shown with the given option and returns its message. */
    static String answer(int option) throws Exception {
        final JOptionPane pane = dialog(JOptionPane.class);
        act(() -> pane.setValue(option));
        return String.valueOf(pane.getMessage());
    }

    /** Closes the message now shown and returns it. */
    static String closeMessage() throws Exception {
        return answer(JOptionPane.OK_OPTION);
    }

    /** Picks a file, and a filter by its description when not null, in the file chooser now shown. */
    static void choose(File file, String filter) throws Exception {
        final JFileChooser chooser = dialog(JFileChooser.class);
        act(() -> {
            for (FileFilter f : chooser.getChoosableFileFilters()) {
                if (f.getDescription().equals(filter)) {
                    chooser.setFileFilter(f);
                }
            }
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Waits for a showing window of the given type. */
    static <T extends Window> T window(Class<T> type) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
        fail("no " + type.getSimpleName() + " was shown");
        return null;
    }

    static <T extends Component> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                return type.cast(k);
            }
            T found = k instanceof Container ? find((Container) k, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Disposes the frame and every window left open. */
    void close() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }
}
