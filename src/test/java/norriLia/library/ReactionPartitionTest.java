/*
 * Drives ReactionPartition through adds, removes, switches and clear on five reactions. After each
 * batch it checks that the fast and slow lists agree with the isFastReaction and isSlowReaction
 * queries.
 */
package norriLia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReactionPartitionTest {

    /** Checks that each reaction stands in exactly one list, or in none when unknown. */
    private static void assertPartition(ReactionPartition p, int nReact) {
        // For each reaction it counts the occurrences in each list and requires exactly 1 when the
        // matching query holds and 0 otherwise, so duplicates fail as well.
        for (int r = 0; r < nReact; r++) {
            int found = 0;
            for (int i = 0; i < p.getFastReactionNumber(); i++) {
                found += (p.getFastReaction(i) == r) ? 1 : 0;
            }
            assertEquals(p.isFastReaction(r) ? 1 : 0, found);
            found = 0;
            for (int i = 0; i < p.getSlowReactionNumber(); i++) {
                found += (p.getSlowReaction(i) == r) ? 1 : 0;
            }
            assertEquals(p.isSlowReaction(r) ? 1 : 0, found);
        }
    }

    @Test
    public void addRemoveAndSwitchKeepEachReactionInOneList() {
        ReactionPartition p = new ReactionPartition(5);
        p.addFastReaction(0);
        p.addFastReaction(1);
        p.addFastReaction(2);
        p.addSlowReaction(3);
        p.addSlowReaction(4);
        assertPartition(p, 5);

        // The argument is a position. Removing position 0 of [0, 1, 2] returns reaction 0, leaves
        // it unknown and moves the last reaction, 2, into the gap. Position 2 of the two that
        // remain is out of range and gives -1.
        assertEquals(0, p.removeFastReaction(0));
        assertTrue(p.isUnknownReaction(0));
        assertEquals(2, p.getFastReaction(0));
        assertEquals(-1, p.removeFastReaction(2));
        assertPartition(p, 5);

        // A switch moves a fast reaction to the slow list or a slow one to the fast list, and
        // leaves the unknown reaction 0 unknown. Afterwards reaction 4 holds the last slow
        // position.
        p.switchReaction(2);
        p.switchReaction(3);
        p.switchReaction(0);
        assertTrue(p.isSlowReaction(2) && p.isFastReaction(3) && p.isUnknownReaction(0));
        assertEquals(4, p.removeSlowReaction(p.getSlowReactionNumber() - 1));
        assertPartition(p, 5);

        p.clear();
        assertEquals(0, p.getFastReactionNumber() + p.getSlowReactionNumber());
        assertTrue(p.isUnknownReaction(3));
    }
}
