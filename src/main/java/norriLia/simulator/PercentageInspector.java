/*
 * Polls a Simulator's completed percentage in a loop and redraws a one-line text progress bar with
 * an estimated remaining time on standard output until the percentage reaches 100. The isCompleted
 * flag is cleared when run starts and set only after the final newline, so a caller can check it
 * to see that the bar is finished.
 */
package norriLia.simulator;

import norriLia.library.Simulator;

// Runnable that prints the progress of the running simulation to the console
public class PercentageInspector implements Runnable {
        private final Simulator simulator;
        protected boolean isCompleted = false;

        protected PercentageInspector(Simulator s) {
            simulator = s;
        }

        @Override
        public void run() {
            int hour, min, sec, i;
            double delay, maxDelay;
            double cTime, remTime;
            String message;
            int percentage;

            isCompleted = false;
            cTime = System.nanoTime();
            // The poll interval doubles before each sleep while it is below maxDelay, so the first
            // sleep is 1 s and every later one is 2 s.
            delay = 0.5;
            maxDelay = 2;
            System.out.print("[>-------------------] 000% (--:--.-- remaining)");
            do {
                if (delay < maxDelay) {
                    delay = delay * 2;
                }
                try {
                    Thread.sleep((long) delay * 1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // getCompletedPercentage never returns more than 100, and reaching 100 is what
                // ends the loop.
                percentage = (int) simulator.getCompletedPercentage();
                // Elapsed nanoseconds per percent, times the percent left, converted to seconds:
                // 40 s elapsed at 20% gives 40/20*80 = 160 s, shown as 00:02.40.
                remTime = ((((System.nanoTime() - cTime)
                        / percentage) * (100 - percentage))
                        / Math.pow(10, 9));
                hour = (int) remTime / 3600;
                min = (int) (remTime - hour * 3600) / 60;
                sec = (int) (remTime - hour * 3600 - min * 60);
                // The carriage return makes each message overwrite the previous one; below 100%
                // the bar has percentage/5 '=' marks, a '>' and dashes, for 20 marks in all.
                message = "\r[";
                for (i = 0; i < percentage / 5; i++) {
                    message = message + "=";
                }
                message = message + ">";
                for (i = 0; i < 19 - percentage / 5; i++) {
                    message = message + "-";
                }
                message = message + "] ";
                // Below 10% no estimate is printed, which also covers 0%, where remTime is not
                // finite.
                if (percentage < 10) {
                    message = message + "00" + percentage + "% (--:--.-- remaining)";
                } else if (percentage == 100) {
                    message = message + "100% (00:00.00 remaining)";
                } else {
                    // The "0" pads two-digit percentages to three digits.
                    message = message + "0" + percentage + "% (";
                    if (hour < 10) {
                            message = message + "0" + hour + ":";
                    } else {
                            message = message + hour + ":";
                    }
                    if (min < 10) {
                            message = message + "0" + min + ".";
                    } else {
                            message = message + min + ".";
                    }
                    if (sec < 10) {
                            message = message + "0" + sec + " remaining)";
                    } else {
                            message = message + sec + " remaining)";
                    }
                }
                System.out.print(message);
                System.out.flush();
            } while (percentage < 100);
            System.out.print("\n");
            isCompleted = true;
        }
    }
