package stfo;

import static org.junit.Assert.assertTrue;

import harness.Emu;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Quick match: a pass with OK pressed again during the kick is a one-two; the wall player takes it, so the pass ends with the ball held or loose. */
public class OneTwoTest {

    static int ball(String field) throws Exception {
        return ((Integer) Emu.get(Emu.get(Stfo.GC, "player"), field)).intValue();
    }

    static int mode(int unit) throws Exception {
        return ((Integer) Emu.get(Stfo.unit(unit), "mode")).intValue();
    }

    @Test
    public void aOneTwoEndsWithTheBallHeldOrLoose() throws Exception {
        Stfo.quickMatch();
        // player 1 holds the kick-off pass (flag 1), then passes and presses OK again while the kick (mode 3) plays
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (ball("extraY") & 1) != 0 && ball("targetIndex") == 1 && mode(1) == 0;
            }
        });
        Object canvas = Emu.current();
        Emu.call(canvas, "keyPressed", Emu.FIRE);
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return mode(1) == 3;
            }
        });
        Emu.call(canvas, "keyReleased", Emu.FIRE);
        Emu.key(Emu.FIRE);
        // the one-two is in flight (flags 2 | 0x80) from player 1 to the wall player
        final int receiver = Emu.waitFor(new Callable<Integer>() {
            public Integer call() throws Exception {
                return ball("extraY") == 130 && ball("targetIndex") == 1 ? Integer.valueOf(ball("lockedTarget")) : null;
            }
        }).intValue();
        // within 75 frames (5 s of play) it has ended: the ball is held (flag 1) or loose (flag 8)
        final long end = Stfo.frame() + 75;
        final boolean[] ended = {false};
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                ended[0] = (ball("extraY") & 9) != 0;
                return ended[0] || Stfo.frame() >= end;
            }
        });
        assertTrue("one-two to player " + receiver + ": flags " + ball("extraY") + ", lockedTarget " + ball("lockedTarget")
                + ", targetIndex " + ball("targetIndex"), ended[0]);
    }
}
