package scda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Emu;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0 from the slot menu, then the play keys along the level: run, fire, weapon, jump, grenade, dialogue, message, step. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.toMainMenu();
    }

    static int slot(int weapon) throws Exception {
        return ((int[][]) Emu.get("SCDA.Player2", "weaponSlots"))[weapon][0];
    }

    static Callable<Boolean> frame(final int id) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.player("frameId") == id;
            }
        };
    }

    static Callable<Boolean> phase(final int p) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.get("phase") == p;
            }
        };
    }

    @Test
    public void a_slotMenuLoadsLevelZeroWithProgress() throws Exception {
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Game.until(Game.isItem(1031), 2000);
        Emu.key(Emu.FIRE);
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.get("screenMode") == 5 && Game.get("loadStage") > 50;
            }
        }, 10000);
        Game.waitPlay();
        assertEquals(0, Game.get("levelNumber"));
        assertEquals(0, Game.get("difficulty"));
    }

    @Test
    public void b_rightMovesThePlayer() throws Exception {
        int x = Game.player("x");
        Game.hold(Emu.RIGHT, Game.playerX(x + 25, 9999), 3000);
        assertTrue(Game.player("x") > x);
    }

    @Test
    public void c_fireShootsAndZeroRaisesTheWeapon() throws Exception {
        int rounds = slot(1);
        Emu.key(Emu.FIRE);
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return slot(1) == rounds - 1;
            }
        }, 2000);
        Game.until(frame(0), 2000);
        Emu.key('0');
        Game.until(frame(2), 2000);
        Emu.key('0');
        Game.until(frame(0), 2000);
    }

    @Test
    public void d_upJumpsAndLands() throws Exception {
        final int y = Game.player("y");
        Emu.key(Emu.UP);
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.player("y") < y - 10;
            }
        }, 2000);
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.player("y") == y;
            }
        }, 3000);
    }

    @Test
    public void e_grenadeIsPickedUpAndThrown() throws Exception {
        Game.hold(Emu.RIGHT, phase(13), 5000);
        assertEquals(3, slot(3));
        while (Game.get("phase") != 0) {
            Emu.key(Emu.FIRE);
            Thread.sleep(200);
        }
        Game.until(frame(0), 3000);
        Emu.key('*');
        Game.until(frame(33), 2000);
        assertEquals(2, slot(3));
        assertNull(((Object[]) Emu.get(Game.GM, "entitySlots"))[0]);
    }

    @Test
    public void g_zoneShowsItsMessage() throws Exception {
        Game.hold(Emu.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.timer(5) > 0 && Game.get("actionParam") == 60;
            }
        }, 8000);
    }

    @Test
    public void h_upClimbsTheStepDownDropsFromIt() throws Exception {
        Game.hold(Emu.RIGHT, Game.playerX(Game.STEP - 15, Game.STEP - 1), 10000);
        Thread.sleep(300);
        Emu.key(Emu.UP);
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.player("y") == 179 && Game.player("frameId") == 0;
            }
        }, 3000);
        Game.hold(Emu.RIGHT, frame(30), 8000);
        Emu.key(Emu.DOWN);
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.player("y") == 219;
            }
        }, 3000);
    }

    @Test
    public void f_dialoguePagesTurnWithSelect() throws Exception {
        Game.hold(Emu.RIGHT, phase(10), 15000);
        assertEquals(61, Game.get("actionParam"));
        assertEquals(1, Game.get("progress"));
        Emu.key(Emu.FIRE);
        Game.waitField("progress", 3, 1000);
        Emu.key(Emu.FIRE);
        Game.until(phase(0), 1000);
    }
}
