/*
 * Pauses level 0 and works through the pause menu, with the tests run in name order on one level
 * started once. b leaves the game paused, so c starts from the pause menu with only ready(). c
 * ends on the main menu with the cursor on 1070, which lets d start level 0 again before pausing.
 */
package scda;

import static org.junit.Assert.assertEquals;

import harness.Emu;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of level 0: resume, help pages, main menu with confirm, exit with confirm. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.toMainMenu();
        Game.startLevel(0);
    }

    static void pause() throws Exception {
        Emu.key(Emu.LSK);
        Game.waitField("screenMode", 7);
        Game.ready();
    }

    @Test
    public void a_leftSoftPausesResumeReturns() throws Exception {
        pause();
        // UP moves to row 23, which resumes play (screen 4).
        Emu.key(Emu.UP);
        Game.until(Game.isItem(23));
        Emu.key(Emu.FIRE);
        Game.waitField("screenMode", 4);
    }

    @Test
    public void b_helpPagesOpenFromThePause() throws Exception {
        pause();
        Game.toItem(93);
        Emu.key(Emu.FIRE);
        Game.waitField("subScreen", 93);
        Emu.key(Emu.DOWN);
        Game.waitField("scrollX", 1);
        Emu.key(Emu.RSK);
        Game.waitField("subScreen", 0);
        assertEquals(7, Game.get("screenMode"));
    }

    @Test
    public void c_mainMenuAsksFirst() throws Exception {
        Game.ready();
        Game.toItem(18);
        Emu.key(Emu.FIRE);
        Game.waitField("menuSubMode", 18);
        assertEquals(91, Game.item());
        // FIRE on row 91 declines: the pause menu comes back on row 24 and stays on screen 7.
        // Later, UP picks the other row, which goes to the main menu.
        Emu.key(Emu.FIRE);
        Game.until(Game.isItem(24));
        assertEquals(7, Game.get("screenMode"));
        Game.toItem(18);
        Emu.key(Emu.FIRE);
        Game.until(Game.isItem(91));
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Game.waitField("screenMode", 3);
        assertEquals(1070, Game.item());
    }

    @Test
    public void d_exitAsksThenEnds() throws Exception {
        Game.startLevel(0);
        pause();
        Game.toItem(21);
        Emu.key(Emu.FIRE);
        Game.until(Game.isItem(91));
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Game.until(Game.stopped());
    }
}
