package norriLia.simulator.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * The Advanced Options window of one algorithm: a labelled field per value, OK and Cancel.
 * The values live in a static array of the subclass, so the ones confirmed with OK are also read
 * by the new instance that AppFrame creates when Start is pressed.
 */
abstract class OptionsFrame extends JFrame {

    private final String[] values;
    private final JTextField[] fields;

    /**
     * Constructor of <code>OptionsFrame</code>.
     *
     * @param algorithm the name of the algorithm, shown in the title
     * @param labels the label of each value
     * @param types one character per value: 'd' a double, 'i' an int, 'n' a count of
     * simulations or threads, an int of at least 1
     * @param values the current values, replaced by the fields when OK is pressed
     */
    protected OptionsFrame(String algorithm, final String[] labels, final String types, String[] values) {
        this.values = values;
        this.fields = new JTextField[values.length];
        setTitle(algorithm + " Advanced Options");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        for (int i = 0; i < values.length; i++) {
            fields[i] = new JTextField(values[i], 10);
            form.add(new JLabel(labels[i]));
            form.add(fields[i]);
        }
        getContentPane().add(form, BorderLayout.CENTER);

        JButton ok = new JButton("OK");
        ok.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                store(labels, types);
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Stores the fields and closes the window, or names the first wrong field and stays open.
     */
    private void store(String[] labels, String types) {
        for (int i = 0; i < fields.length; i++) {
            if (!isValid(fields[i].getText().trim(), types.charAt(i))) {
                JOptionPane.showMessageDialog(this, "Wrong value for " + labels[i], getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getText().trim();
        }
        dispose();
    }

    /**
     * Tells whether AppFrame can parse the text as the given type.
     */
    private static boolean isValid(String text, char type) {
        try {
            if (type == 'd') {
                Double.parseDouble(text);
                return true;
            }
            int value = Integer.parseInt(text);
            return type == 'i' || value >= 1;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
