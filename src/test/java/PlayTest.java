/*
 * Plays level 1 through the Play driver and checks the canvas's static fields after each scripted
 * move. The tests cover movement and collision, shots, enemies, items, the sorceress's trade,
 * random visitors, death, leaving and continuing, pausing and the HUD. Each test begins with
 * Play.newGame, which also sets the canvas's random source to Play.chances, so no wanderer or
 * rider comes unless a test sets its own draws. Positions are pixels, as Play.x and heroBottom
 * compute them: the stored offsets shifted right by 3, that is divided by 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 7 to 13, 15, 16, 18, 20 and 22: play in level 1. */
public class PlayTest {
    @Test
    public void newGameStartsLevelOneByDifficultyAndErasesOldSaves() throws Exception {
        Play.boot();
        // Creates a stale lev1 store so the test can show that a new game deletes it.
        RecordStore.openRecordStore("lev1", true).closeRecordStore();
        Play.newGame(Play.EASY);
        assertEquals(1, MagicWorldCanvas.currentLevel);
        // Easy starts the hero with 20 health and 8 shots.
        assertEquals(20, Play.health());
        assertEquals(8, MagicWorldCanvas.shots);
        assertFalse(Play.storeExists("lev1"));
    }

    @Test
    public void heroWalksIsStoppedByWallsJumpsOntoBlocksAndTheCameraFollows() {
        Play.newGame(Play.NORMAL);
        // The delta of 1 allows for the shift's rounding. Standing on the floor puts the hero's
        // bottom at 145, and standing on the block puts it at 128.
        assertEquals(145, Play.heroBottom(), 1);
        Play.walkTo(70);
        // Keeps pushing into the block until the camera has scrolled and the hero is past 75; 20
        // more ticks must not carry it beyond 81.
        Play.hold(Play.RIGHT, "a while against the block", () -> MagicWorldCanvas.cameraX > 0 && Play.heroX() > 75);
        Play.ticks(20);
        assertTrue(Play.heroX() <= 81);
        Play.jump(Play.JUMP_UP, Play.RIGHT, 95);
        assertEquals(128, Play.heroBottom(), 1);
    }

    @Test
    public void ledgeIsPassedFromBelowAndStoodOnFromAbove() {
        Play.newGame(Play.NORMAL);
        Play.walkTo(78);
        Play.jump(Play.JUMP_UP, Play.RIGHT, 95);
        Play.jump(Play.JUMP_RIGHT, Play.RIGHT, 124);
        Play.walkTo(150);
        Play.jump(Play.JUMP_UP, Play.RIGHT, 151);
        // After the ledge was passed from below, the last jump stands the hero on it, with its
        // bottom at 100, above the block's 128.
        assertEquals(100, Play.heroBottom(), 1);
    }

    @Test
    public void heroJumpsOnlyFromTheGround() {
        Play.newGame(Play.NORMAL);
        Play.canvas().keyPressed(Play.JUMP_UP);
        Play.waitFor("the jump", () -> Play.heroKind() == 1);
        Play.canvas().keyReleased(Play.JUMP_UP);
        // Waits until the jump turns into a fall, with velY positive; a second JUMP_UP in the air
        // must not reverse that fall.
        Play.waitFor("the fall", () -> MagicWorldCanvas.velY[MagicWorldCanvas.heroIndex] > 0);
        Play.tap(Play.JUMP_UP);
        assertTrue(MagicWorldCanvas.velY[MagicWorldCanvas.heroIndex] > 0);
    }

    @Test
    public void fireballCostsAShotAndBurstsOnAWallAndNoneFliesWithoutShots() {
        Play.newGame(Play.NORMAL);
        // make holds FIRE until a kind 26 object appears. NORMAL starts with 5 shots, as the pause
        // test shows, so one fireball leaves 4.
        int ball = Play.make(Play.FIRE, 26);
        assertEquals(4, MagicWorldCanvas.shots);
        Play.waitFor("the burst", () -> MagicWorldCanvas.stateId[ball] == 54);
        // The ball bursts, shown by stateId 54, at an x under 10, at the level's left wall.
        assertTrue(Play.x(ball) < 10);
        // With shots forced to 0, FIRE must create no kind 26 object within 8 ticks.
        MagicWorldCanvas.shots = 0;
        Play.tap(Play.FIRE);
        Play.ticks(8);
        assertEquals(-1, Play.find(26));
    }

    @Test
    public void staffKickWoundsAnEnemy() {
        Play.newGame(Play.NORMAL);
        Play.toRaisedFloor(false);
        Play.waitFor("a kicked enemy", () -> {
            Play.tap(Play.KICK);
            // An enemy of one of these kinds with health under 3 counts as wounded by the staff.
            return wounded(20, 21, 23, 24);
        });
    }

    @Test
    public void shotEnemiesDieAndStayGone() {
        Play.newGame(Play.NORMAL);
        Play.toRaisedFloor(false);
        Play.shootRaisedFloorClear();
        int dead = 0;
        // The first savedCount entries of collected mark removed objects; at least two set means
        // that shot enemies are recorded as gone.
        for (int i = 0; i < MagicWorldCanvas.savedCount; i++) {
            dead += MagicWorldCanvas.collected[i] ? 1 : 0;
        }
        assertTrue(dead >= 2);
    }

    @Test
    public void itemsTakeEffectWhenWalkedOnto() {
        Play.newGame(Play.NORMAL);
        // Health is set to 4 so the bottle at 55 shows its gain: 4 plus 5 is 9. Walking to 70 then
        // brings shots from NORMAL's 5 to 10.
        MagicWorldCanvas.health[MagicWorldCanvas.heroIndex] = 4;
        Play.walkTo(55);
        assertEquals(9, Play.health());
        Play.walkTo(70);
        assertEquals(10, MagicWorldCanvas.shots);
        Play.jump(Play.JUMP_UP, Play.RIGHT, 95);
        assertEquals(1, Play.count(22));
        Play.walkTo(200);
        assertEquals(10, Play.health());
        assertEquals(13, MagicWorldCanvas.shots);
        Play.walkTo(215);
        // The ring at 215 sets unlimitedShots, and walking to 365 sets flying and invisible.
        assertTrue(MagicWorldCanvas.unlimitedShots);
        Play.walkTo(365);
        assertTrue(MagicWorldCanvas.flying);
        assertTrue(MagicWorldCanvas.invisible);
        // The kind 8 object is used up there, and item 5 joins the inventory.
        assertEquals(-1, Play.find(8));
        assertEquals(1, Play.count(5));
    }

    @Test
    public void inventoryOverlayFreezesPlayUntilOk() {
        Play.newGame(Play.NORMAL);
        // SELECT opens the inventory overlay, state 1. A held RIGHT must not move the hero from 30
        // until BACK closes the overlay; after that the still-held RIGHT walks it past 40.
        Play.tap(Play.SELECT);
        assertEquals(1, MagicWorldCanvas.overlayState);
        Play.canvas().keyPressed(Play.RIGHT);
        Play.sleep(200);
        assertEquals(30, Play.heroX());
        Play.canvas().keyPressed(Play.BACK);
        Play.waitFor("the hero walking", () -> Play.heroX() > 40);
        Play.canvas().keyReleased(Play.RIGHT);
        Play.canvas().keyReleased(Play.BACK);
        assertEquals(0, MagicWorldCanvas.overlayState);
    }

    @Test
    public void sorceressRefusesTooFewItemsThenTradesThemForTheKey() {
        Play.newGame(Play.NORMAL);
        Play.walkTo(78);
        Play.jump(Play.JUMP_UP, Play.RIGHT, 95);
        // With only the block's item the sorceress refuses, shown as overlay 2. Once the ledge
        // item and the one at 165 are taken, walking back to her swaps items 22 and 5 for the key,
        // item 24, under overlay 1.
        Play.hold(Play.RIGHT, "the sorceress", () -> MagicWorldCanvas.overlayState != 0);
        assertEquals(2, MagicWorldCanvas.overlayState);
        Play.tap(Play.BACK);
        Play.walkTo(150);
        Play.jump(Play.JUMP_UP, Play.RIGHT, 151);
        Play.walkTo(165);
        Play.walkTo(340);
        Play.hold(Play.LEFT, "the trade", () -> MagicWorldCanvas.overlayState == 1);
        assertEquals(1, Play.count(24));
        assertEquals(0, Play.count(22));
        assertEquals(0, Play.count(5));
    }

    @Test
    public void enemiesOnTheRaisedFloorAttackAndHurtTheHero() {
        Play.newGame(Play.EASY);
        Play.toRaisedFloor(false);
        // Records each kind seen in any slot. fightOnRaisedFloor climbs back up each time the hero
        // is knocked down, until kinds 21, 24 and 15 have all appeared.
        boolean[] seen = new boolean[32];
        Play.fightOnRaisedFloor("both attacks", () -> {
            for (int i = 0; i < 100; i++) {
                if (MagicWorldCanvas.slotKind[i] >= 0) {
                    seen[MagicWorldCanvas.slotKind[i]] = true;
                }
            }
            return seen[21] && seen[24] && seen[15];
        });
        assertTrue(Play.health() < 20);
    }

    @Test
    public void riderDropsAnElfThatHurtsTheHero() {
        Play.newGame(Play.EASY);
        // The first draw, 9999, means no spawn; the second, 0, brings the rider, kind 6, which
        // must drop an elf, kind 9, that hurts the hero.
        MagicWorldCanvas.random = Play.chances(9999, 0);
        Play.waitFor("the rider", () -> Play.find(6) >= 0);
        Play.waitFor("the elf", () -> Play.find(9) >= 0);
        Play.waitFor("the elf's attack", () -> Play.health() < 20);
    }

    @Test
    public void fairyHealsTheHeroAndGoes() {
        Play.newGame(Play.NORMAL);
        MagicWorldCanvas.random = Play.chances(0);
        // A first draw of 0 brings the fairy, and health reaching 11 shows its healing. It then
        // must leave, with no kind 18 left and wandererSpawned cleared.
        Play.waitFor("the fairy", () -> Play.health() == 11);
        Play.waitFor("the fairy gone", () -> Play.find(18) == -1 && !MagicWorldCanvas.wandererSpawned);
    }

    @Test
    public void deathShowsGameOverAndTheMenuLosesContinue() {
        Play.newGame(Play.HARD);
        Play.toRaisedFloor(false);
        // On HARD the raised floor's enemies kill the hero, and heroDead with stateId 12 is the
        // game-over state; FIRE there keeps screenState 4, and leaving gives menuFirst 1, without
        // Continue.
        Play.fightOnRaisedFloor("game over", () -> MagicWorldCanvas.heroDead && MagicWorldCanvas.stateId[MagicWorldCanvas.heroIndex] == 12);
        Play.tap(Play.FIRE);
        assertEquals(4, MagicWorldCanvas.screenState);
        assertEquals(1, Play.leave());
    }

    @Test
    public void menuCommandLeavesPlayAndContinueResumesIt() {
        Play.newGame(Play.NORMAL);
        Play.walkTo(70);
        int x = Play.heroX();
        // While a game is in progress leave returns 0, and the menu stands on Continue, so FIRE
        // resumes at the same x, within 1, with the bottle's 10 shots.
        assertEquals(0, Play.leave());
        assertEquals(0, Play.menuIndex());
        Play.tap(Play.FIRE);
        Play.waitFor("play", () -> MagicWorldCanvas.screenState == 4 && !MagicWorldCanvas.loading);
        assertEquals(x, Play.heroX(), 1);
        assertEquals(10, MagicWorldCanvas.shots);
    }

    @Test
    public void pausedPlayResumesOnTheFirstKeyWhichDoesNothingElse() {
        Play.newGame(Play.NORMAL);
        Midlet.getInstance().pauseApp();
        assertTrue(MagicWorldCanvas.paused);
        // While paused, tickPhase must not move. The first FIRE only unpauses, so 8 ticks later
        // shots are still NORMAL's 5.
        int phase = MagicWorldCanvas.tickPhase;
        Play.sleep(200);
        assertEquals(phase, MagicWorldCanvas.tickPhase);
        Play.tap(Play.FIRE);
        assertFalse(MagicWorldCanvas.paused);
        Play.ticks(8);
        assertEquals(5, MagicWorldCanvas.shots);
    }

    @Test
    public void hudNamesTheDoorsWorldAndHintsAtQuestItemsLeft() {
        Play.newGame(Play.NORMAL);
        Play.toRaisedFloor(false);
        Play.shootRaisedFloorClear();
        Play.climbToDoor();
        Play.ticks(2);
        // At the locked door the HUD names world 2 and shows the quest-piece hint, not the
        // quest-item one.
        assertEquals(2, MagicWorldCanvas.doorTarget);
        assertTrue(MagicWorldCanvas.showQuestPieceHud);
        assertFalse(MagicWorldCanvas.showQuestItemHud);
    }

    /**
     * Scans all 100 slots, as Play.find does, for any of the given kinds with health under 3.
     */
    private static boolean wounded(int... kinds) {
        for (int i = 0; i < 100; i++) {
            for (int kind : kinds) {
                if (MagicWorldCanvas.slotKind[i] == kind && MagicWorldCanvas.health[i] < 3) {
                    return true;
                }
            }
        }
        return false;
    }
}
