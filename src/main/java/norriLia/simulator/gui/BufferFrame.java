/*
 * Polls the simulator's completion percentage on its own thread until it reaches 100, turning
 * elapsed time into a remaining-time text that getRemTimeString returns, and setting a progress
 * bar each round. The isCompleted flag is cleared when run starts and set only after the loop
 * ends.
 */
package norriLia.simulator.gui;

import norriLia.library.Simulator;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;

public class BufferFrame implements Runnable {

	// simulatore
	private final Simulator sim;

	// indica se la simulazione è completata
	protected volatile boolean isCompleted = false;
	
	// indica il tempo all'ultimazione della simulazione
	volatile String remTimeString = "";

	/**
	 * Costruttore di <code>BufferFrame</code>.
	 *
	 * @param s il simulatore
	 */
	protected BufferFrame (Simulator s) {
		sim = s;
	}

	@Override
	public void run() {
		isCompleted = false;
		// The delay doubles before each sleep until it reaches maxDelay, so the waits are 1 s and
		// then 2 s every later round.
		double delay = 0.5, maxDelay = 2;
		int totPercentage;
		double compTime = System.nanoTime();
		
		do {
			// aggiorna lo schermo
			if (delay < maxDelay) {
                delay *= 2;
            }

			try {
                Thread.sleep((long)delay * 1000);
            }
			catch (InterruptedException ex) {
                ex.printStackTrace();
            }
			
			// ottiene la percentuale di completamento
			totPercentage = (int)sim.getCompletedPercentage();
			
			// stima i secondi rimanenti dai nanosecondi trascorsi
			double remainingTime = (System.nanoTime()-compTime)/totPercentage*(100-totPercentage)/Math.pow(10, 9);
			
			// The estimate scales elapsed time linearly: 20 s elapsed at 25% gives 20/25*75 = 60
			// s, so hour 0, min 1, sec 0, shown as "025% (00:01.00 remaining)".
			int hour = (int)remainingTime/3600;
			int min = (int)(remainingTime-hour*3600)/60;
			int sec = (int)(remainingTime-hour*3600-min*60);
			
			// Below 10 percent the estimate is not shown and dashes take its place.
			if (totPercentage < 10) {
				remTimeString = "00"+totPercentage+"% (--:--.-- remaining)";
			}
			else if (totPercentage == 100) {
				remTimeString = "100% (00:00.00 remaining)";
			}
			else {
				remTimeString = "0"+totPercentage+"% (";
				if (hour < 10) remTimeString += "0"+hour+":";
				else remTimeString += hour+":";
				if (min < 10) remTimeString += "0"+min+".";
				else remTimeString += min+".";
				if (sec < 10) remTimeString += "0"+sec+" remaining)";
				else remTimeString += sec+" remaining)";
			}
	
		// aggiorna la barra
		try {
			AppFrame appFrame = new AppFrame();
			appFrame.progressBar.setValue(totPercentage);
		}
		catch (BadLocationException ex) {
			Logger.getLogger(BufferFrame.class.getName()).log(
					Level.SEVERE, null, ex
			);
		}
		} 
		while (totPercentage < 100);
		isCompleted = true;
	}
	
	public String getRemTimeString() {
		return remTimeString;
	}

}
