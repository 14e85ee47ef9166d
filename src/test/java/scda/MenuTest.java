/*
 * Runs SCDA's menus standalone, in name order, from one main menu opened in start(). Each test
 * goes back to the main menu (subScreen 0) so the next can find its row with toItem, and the last
 * one ends the game.
 */
package scda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emu;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** SCDA on its own: title, main menu, help pages, about with the version, exit with its confirm. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.toMainMenu();
    }

    @Test
    public void a_titleOpensMainMenuOnTheLauncherEntry() throws Exception {
        assertEquals(3, Game.get("screenMode"));
        assertEquals(1070, Game.item());
    }

    @Test
    public void b_helpPagesTurnAndGoBack() throws Exception {
        Game.toItem(93);
        Emu.key(Emu.FIRE);
        Game.waitField("subScreen", 93);
        assertEquals(0, Game.get("scrollX"));
        // DOWN turns the help page, which shows as scrollX going from 0 to 1.
        Emu.key(Emu.DOWN);
        Game.waitField("scrollX", 1);
        Emu.key(Emu.RSK);
        Game.waitField("subScreen", 0);
    }

    @Test
    public void c_aboutScrollsWithTheVersion() throws Exception {
        Game.toItem(1026);
        Emu.key(Emu.FIRE);
        Game.waitField("subScreen", 1026);
        // Entry 23 of stringTableB holds the about text; it must carry the version and not the
        // x.x.x placeholder.
        String about = ((String[]) Emu.get(Game.GM, "stringTableB"))[23];
        assertTrue(about, about.contains("1.0.1") && !about.contains("x.x.x"));
        // The about text scrolls by itself, so scrollX must fall within half a second.
        int y = Game.get("scrollX");
        Thread.sleep(500);
        assertTrue(Game.get("scrollX") < y);
        Emu.key(Emu.RSK);
        Game.waitField("subScreen", 0);
    }

    @Test
    public void d_exitAsksThenEnds() throws Exception {
        Game.toItem(21);
        Emu.key(Emu.FIRE);
        Game.waitField("menuSubMode", 21);
        assertEquals(91, Game.item());
        // RSK backs out of the confirm to row 21. LSK on the second ask confirms, and then the
        // game must stop and GameMIDlet must drop its canvas.
        Emu.key(Emu.RSK);
        Game.until(Game.isItem(21));
        Emu.key(Emu.FIRE);
        Game.until(Game.isItem(91));
        Emu.key(Emu.LSK);
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Game.running() && Emu.get("SCDA.GameMIDlet", "canvas") == null;
            }
        });
    }
}
