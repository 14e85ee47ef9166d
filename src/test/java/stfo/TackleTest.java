package stfo;

import harness.Emu;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Quick match after the kick-off pass: the other side closes in on the carrier and lands a tackle (team stat 4; the other side's stats start at 9). */
public class TackleTest {

    @Test
    public void otherSideTacklesTheCarrier() throws Exception {
        Stfo.quickMatch();
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((short[]) Emu.get(Stfo.GC, "cellFlags"))[9 + 4] > 0;
            }
        }, 80000);
    }
}
