/*
 * Builds the Help > About window, with a bordered description in the center and a Close button
 * below it, then sizes it to its contents and centers it on the screen.
 */
package norriLia.simulator.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The window of Help &gt; About.
 */
public class AboutFrame extends JFrame {

    public AboutFrame() {
        setTitle("About NorriLiaGUI");
        // Closing from the title bar disposes only this window, the same as the Close button does,
        // and does not exit the program.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JLabel description = new JLabel("NorriLiaGUI simulates chemical reaction networks with the "
                + "Euler, RK45, Gillespie DM, RSSA and HRSSA algorithms.");
        description.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        getContentPane().add(description, BorderLayout.CENTER);

        JButton close = new JButton("Close");
        close.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(close);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // pack has to come before setLocationRelativeTo because centering uses the packed size,
        // and null centers the window on the screen.
        pack();
        setLocationRelativeTo(null);
    }
}
