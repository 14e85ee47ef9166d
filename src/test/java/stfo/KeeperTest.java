package stfo;

import static org.junit.Assert.assertTrue;

import harness.Emu;

import org.junit.Test;

/** Quick match: after the kick-off pass both keepers keep to their goal mouths (Racer's goal band 56576..71168). */
public class KeeperTest {

    @Test
    public void keepersStayInTheirGoalMouths() throws Exception {
        Stfo.quickMatch();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (int keeper = 3; keeper <= 7; keeper += 4) {
                int y = ((Integer) Emu.get(Stfo.unit(keeper), "posY")).intValue();
                assertTrue("keeper " + keeper + " at y " + y, y >= 56576 && y <= 71168);
            }
        }
    }
}
