package scda;

import static org.junit.Assert.assertEquals;

import harness.Emu;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Difficulty 1 allows three alarms: the fourth opens the too-many-alarms screen; retry, then menu and the level menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlarmTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.toMainMenu();
        Game.startLevel(1);
    }

    /** Walks left onto the alarm sensor and stays there until the fourth alarm. */
    static void raiseAlarms() throws Exception {
        Game.hold(Emu.LEFT, Game.playerX(140, 160));
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // a full meter drains one a tick (about 8 s from 100): that wait is moved on
                if (((Boolean) Emu.get(Game.GM, "meterFull")).booleanValue() && Game.get("meter") > 2) {
                    Emu.set(Game.GM, "meter", Integer.valueOf(2));
                }
                return Game.get("phase") == 15;
            }
        });
        assertEquals(4, Game.get("attemptCount"));
        assertEquals(73, Game.get("actionParam"));
    }

    @Test
    public void a_leftSoftRetriesTheLevel() throws Exception {
        raiseAlarms();
        Emu.key(Emu.LSK);
        Game.waitPlay();
        assertEquals(1, Game.get("collectedCount"));
        assertEquals(0, Game.get("attemptCount"));
        assertEquals(200, Game.player("x"));
    }

    @Test
    public void b_rightSoftGoesToTheMenuAndTheLevelMenu() throws Exception {
        raiseAlarms();
        Emu.key(Emu.RSK);
        Game.waitField("screenMode", 3);
        assertEquals(1025, Game.item());
        Emu.key(Emu.FIRE);
        Game.until(Game.isItem(1040));
        Emu.key(Emu.FIRE);
        Game.waitPlay();
        assertEquals(0, Game.get("levelNumber"));
    }
}
