/*
 * Plays level 0 from the slot menu, and each test picks up where the previous one left the player.
 * Name order matters: f_ runs after e_ and before g_ even though it is written last. The tests
 * walk right through the level's events in turn, holding keys with Game.hold. They read the
 * player's x, y and frameId, GameMain's phase and actionParam, and the counts in Player2's
 * weaponSlots.
 */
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

    /**
     * Column 0 of a weapon's row in weaponSlots is read as its count of rounds or grenades.
     */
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
        // UP moves from 1070 to 1024, FIRE opens the slot menu on slot 0 (1031), and FIRE there
        // loads level 0 with difficulty 0. The wait for loadStage above 50 on screen 5 shows that
        // loading runs before play.
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Game.until(Game.isItem(1031));
        Emu.key(Emu.FIRE);
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.get("screenMode") == 5 && Game.get("loadStage") > 50;
            }
        });
        Game.waitPlay();
        assertEquals(0, Game.get("levelNumber"));
        assertEquals(0, Game.get("difficulty"));
    }

    @Test
    public void b_rightMovesThePlayer() throws Exception {
        int x = Game.player("x");
        Game.hold(Emu.RIGHT, Game.playerX(x + 25, 9999));
        assertTrue(Game.player("x") > x);
    }

    @Test
    public void c_fireShootsAndZeroRaisesTheWeapon() throws Exception {
        // One FIRE spends one round of weapon 1. After the shot the pose returns to 0; '0' then
        // raises the weapon (pose 2) and a second '0' lowers it (pose 0).
        int rounds = slot(1);
        Emu.key(Emu.FIRE);
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return slot(1) == rounds - 1;
            }
        });
        Game.until(frame(0));
        Emu.key('0');
        Game.until(frame(2));
        Emu.key('0');
        Game.until(frame(0));
    }

    @Test
    public void d_upJumpsAndLands() throws Exception {
        final int y = Game.player("y");
        Emu.key(Emu.UP);
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.player("y") < y - 10;
            }
        });
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.player("y") == y;
            }
        });
    }

    @Test
    public void e_grenadeIsPickedUpAndThrown() throws Exception {
        // Walking right stops at notice phase 13, with three grenades held in slot 3.
        Game.hold(Emu.RIGHT, phase(13));
        assertEquals(3, slot(3));
        // each notice (13, then 18) takes OK: after each press, wait for the next phase
        while (Game.get("phase") != 0) {
            final int p = Game.get("phase");
            Emu.key(Emu.FIRE);
            Game.until(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Game.get("phase") != p;
                }
            });
        }
        // '*' throws from a stand (pose 0): the pose turns 33 and one grenade is spent, 3 to 2.
        Game.until(frame(0));
        Emu.key('*');
        Game.until(frame(33));
        assertEquals(2, slot(3));
        assertNull(((Object[]) Emu.get(Game.GM, "entitySlots"))[0]);
    }

    @Test
    public void g_zoneShowsItsMessage() throws Exception {
        // Walking right ends once effect timer 5 runs with actionParam 60.
        Game.hold(Emu.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.timer(5) > 0 && Game.get("actionParam") == 60;
            }
        });
    }

    @Test
    public void h_upClimbsTheStepDownDropsFromIt() throws Exception {
        // The run stops with x between 325 and 339, just left of the step at STEP = 340.
        Game.hold(Emu.RIGHT, Game.playerX(Game.STEP - 15, Game.STEP - 1));
        // UP climbs the step from a stand (poses -5, 0, 6, 7 read the stand keys): wait until the run has stopped
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int f = Game.player("frameId");
                return f == -5 || f == 0 || f == 6 || f == 7;
            }
        });
        Emu.key(Emu.UP);
        // The climb lifts the player from y 219 to 179, 40 higher, back in pose 0. Holding RIGHT
        // then reaches pose 30, where DOWN drops the player back to 219.
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.player("y") == 179 && Game.player("frameId") == 0;
            }
        });
        Game.hold(Emu.RIGHT, frame(30));
        Emu.key(Emu.DOWN);
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.player("y") == 219;
            }
        });
    }

    @Test
    public void f_dialoguePagesTurnWithSelect() throws Exception {
        // Runs sixth by name. Walking right stops at dialogue phase 10 (actionParam 61, progress
        // 1). One FIRE moves progress to 3, and the next closes the dialogue (phase 0).
        Game.hold(Emu.RIGHT, phase(10));
        assertEquals(61, Game.get("actionParam"));
        assertEquals(1, Game.get("progress"));
        Emu.key(Emu.FIRE);
        Game.waitField("progress", 3);
        Emu.key(Emu.FIRE);
        Game.until(phase(0));
    }
}
