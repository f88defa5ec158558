/*
 * Plays level 1 up to its locked door through the Play driver and checks the canvas's static
 * fields. Each test begins with Play.newGame on easy. The first test opens the door with the key
 * and walks from one level to the other and back. The second wins on level 2 and the third
 * relaunches the game to read the door's save back. enterLevel is the shared step for passing a
 * door and waiting for play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 14, 17 and 19: doors, level 2 and the win, and saved progress continued after a relaunch. */
public class DoorTest {
    @Test
    public void lockedDoorWantsTheKeyAndDoorsLeadBetweenTheLevels() {
        Play.newGame(Play.EASY);
        Play.toDoor(false);
        // This slot is kind 30 while the door is locked and kind 31 once the key opens it.
        int door = Play.find(30);
        // Without the key the door only raises a message, so the loop taps until messageTicks is
        // positive; the message names item 24, the key that fetchKey waits for.
        Play.enter(() -> (Integer) Play.get(MagicWorldCanvas.class, "messageTicks") > 0);
        assertEquals(24, Play.get(MagicWorldCanvas.class, "messageItem"));
        assertEquals(30, MagicWorldCanvas.slotKind[door]);
        // Jumps left, steering until the hero's left edge is at 412 or less, so that fetchKey can
        // walk back to the sorceress.
        Play.jump(Play.JUMP_LEFT, Play.LEFT, 412);
        Play.fetchKey();
        Play.climbToDoor();
        Play.enter(() -> MagicWorldCanvas.slotKind[door] == 31);
        enterLevel(2);
        // Passing the door writes both the heri and the lev1 store.
        assertTrue(Play.storeExists("heri") && Play.storeExists("lev1"));
        assertEquals(30, Play.heroX());
        // From x 30, walkTo holds RIGHT until x 36, at the door back; the return puts the hero at
        // 455, by the level 1 door, rather than at the level's start.
        Play.walkTo(36);
        enterLevel(1);
        assertEquals(455, Play.heroX());
        // No slot may hold kind 5 with item 22, the item taken from the block on the way, so taken
        // items do not come back when level 1 is loaded again.
        for (int i = 0; i < 100; i++) {
            assertFalse(MagicWorldCanvas.slotKind[i] == 5 && MagicWorldCanvas.itemKind[i] == 22);
        }
    }

    @Test
    public void crystalOfLifeEndsTheGameAndErasesTheSave() {
        Play.newGame(Play.EASY);
        Play.toDoor(true);
        enterLevel(2);
        Play.walkTo(205);
        // JUMP_UP stays down while RIGHT is held, and it is released only after gameWon is set.
        Play.canvas().keyPressed(Play.JUMP_UP);
        Play.hold(Play.RIGHT, "the crystal", () -> MagicWorldCanvas.gameWon);
        Play.canvas().keyReleased(Play.JUMP_UP);
        Play.waitFor("the ending", () -> MagicWorldCanvas.endingShown);
        // The win deletes heri, so leave returns menuFirst 1, a menu without Continue.
        assertFalse(Play.storeExists("heri"));
        assertEquals(1, Play.leave());
    }

    @Test
    public void gameSavedAtADoorContinuesAfterARelaunch() {
        Play.newGame(Play.EASY);
        Play.toDoor(true);
        enterLevel(2);
        int health = Play.health();
        int shots = MagicWorldCanvas.shots;
        // Only the used part of the inventory is copied, to compare with the relaunched game's
        // fields.
        byte[] inventory = Arrays.copyOf(MagicWorldCanvas.inventory, MagicWorldCanvas.inventoryCount);
        Class<?> game = null;
        try {
            game = Play.relaunch();
            // Item 0, Continue, is offered because the door wrote heri, and FIRE chooses it.
            assertEquals(0, Play.get(game, "menuIndex"));
            Play.tap(game, Play.FIRE);
            // game is reassigned, so the lambda needs this effectively final copy.
            Class<?> relaunched = game;
            Play.waitFor("play", () -> (Integer) Play.get(relaunched, "screenState") == 4
                    && !(Boolean) Play.get(relaunched, "loading"));
            assertEquals(2, Play.get(game, "currentLevel"));
            assertEquals(health, ((short[]) Play.get(game, "health"))[(Byte) Play.get(game, "heroIndex")]);
            assertEquals(shots, Play.get(game, "shots"));
            assertArrayEquals(inventory, Arrays.copyOf((byte[]) Play.get(game, "inventory"),
                    (Integer) Play.get(game, "inventoryCount")));
        } finally {
            // This runs even after a failed assertion, so later tests get the first game's loop
            // back; resume also accepts null if relaunch threw.
            Play.resume(game);
        }
    }

    /** Goes through the open door in front of the hero and waits for play in the level. */
    private static void enterLevel(int level) {
        Play.enter(() -> MagicWorldCanvas.currentLevel == level);
        // currentLevel changes before the level is ready; play resumes only once overlayState is 0
        // and loading is false.
        Play.waitFor("level " + level, () -> MagicWorldCanvas.currentLevel == level && MagicWorldCanvas.overlayState == 0
                && !MagicWorldCanvas.loading);
        // Kind 2 is the standing kind, which jump also waits for after a landing.
        Play.waitFor("the hero to stand", () -> Play.heroKind() == 2);
    }
}
