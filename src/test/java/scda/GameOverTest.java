/*
 * Plays level 0 from the launcher until the fighter at index 7 of GameEntity's entities targets
 * the player with the meter above zero. It then waits until the player's health drops below 140.
 * The game ends on its own, and the launcher must reopen on its SCDA screen with the fighter still
 * alive.
 */
package scda;

import static org.junit.Assert.assertTrue;

import harness.Emu;

import java.util.concurrent.Callable;

import org.junit.Test;

/** From the launcher, level 0: the fighter sees the player, raises the meter and shoots; game over reopens the launcher. */
public class GameOverTest {

    @Test
    public void fighterReactsAndGameOverGoesBack() throws Exception {
        Game.fromLauncher();
        Game.startLevel(0);
        Game.walkRight(450);
        final Object fighter = ((Object[]) Emu.get("SCDA.GameEntity", "entities"))[7];
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.get(fighter, "target") == Game.player() && Game.get("meter") > 0;
            }
        });
        Game.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.player("health") < 140;
            }
        });
        Game.backInLauncher();
        assertTrue(((Number) Emu.get(fighter, "health")).intValue() > 0);
    }
}
