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
        Game.waitField("screenMode", 7, 2000);
        Thread.sleep(300);
    }

    @Test
    public void a_leftSoftPausesResumeReturns() throws Exception {
        pause();
        Emu.key(Emu.UP);
        Game.until(Game.isItem(23), 1000);
        Emu.key(Emu.FIRE);
        Game.waitField("screenMode", 4, 2000);
    }

    @Test
    public void b_helpPagesOpenFromThePause() throws Exception {
        pause();
        Game.toItem(93);
        Emu.key(Emu.FIRE);
        Game.waitField("subScreen", 93, 2000);
        Emu.key(Emu.DOWN);
        Game.waitField("scrollX", 1, 1000);
        Emu.key(Emu.RSK);
        Game.waitField("subScreen", 0, 1000);
        assertEquals(7, Game.get("screenMode"));
    }

    @Test
    public void c_mainMenuAsksFirst() throws Exception {
        Thread.sleep(300);
        Game.toItem(18);
        Emu.key(Emu.FIRE);
        Game.waitField("menuSubMode", 18, 2000);
        assertEquals(91, Game.item());
        Emu.key(Emu.FIRE);
        Game.until(Game.isItem(24), 2000);
        assertEquals(7, Game.get("screenMode"));
        Game.toItem(18);
        Emu.key(Emu.FIRE);
        Game.until(Game.isItem(91), 2000);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Game.waitField("screenMode", 3, 2000);
        assertEquals(1070, Game.item());
    }

    @Test
    public void d_exitAsksThenEnds() throws Exception {
        Game.startLevel(0);
        pause();
        Game.toItem(21);
        Emu.key(Emu.FIRE);
        Game.until(Game.isItem(91), 2000);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Game.until(Game.stopped(), 3000);
    }
}
