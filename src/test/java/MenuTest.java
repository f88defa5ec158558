/*
 * Drives the main menu and its screens through Play, and each test starts at the menu through the
 * @Before step. The relaunch tests start a second copy of the game classes to see what a fresh
 * start reads from the record stores, and they hand control back with Play.resume in finally.
 * Changes that would leak into later tests, such as the sett store, the sound flag and System.out,
 * are undone in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Jobs 1 to 6 and 21: start, the main menu, settings, help, about, exit and sound. */
public class MenuTest {
    @Before
    public void atMenu() {
        // toMenu boots the emulator on first use, then taps BACK from any screen until the menu
        // shows and loading has finished.
        Play.toMenu();
    }

    @Test
    public void startShowsTheIntroThenTheMenuWithoutContinue() {
        // With no heri save the relaunched menu starts at item 1, so Continue, item 0, is not
        // offered.
        Play.deleteStore("heri");
        Class<?> game = null;
        try {
            game = Play.relaunch();
            assertEquals(3, ((Byte) Play.get(game, "introStep")).intValue());
            assertEquals(1, Play.get(game, "menuFirst"));
            assertEquals(1, Play.get(game, "menuIndex"));
        } finally {
            Play.resume(game);
        }
    }

    @Test
    public void menuCyclesBetweenItsEndsAndSelectOpensTheItem() {
        int first = (Integer) Play.get(MagicWorldCanvas.class, "menuFirst");
        // From item 5, RIGHT wraps round to menuFirst and LEFT wraps back to 5. Two more LEFT taps
        // reach item 3, whose screenState 2 is the help screen that choose(3) opens in the help
        // test.
        Play.cycleTo(5);
        Play.tap(Play.RIGHT);
        assertEquals(first, Play.menuIndex());
        Play.tap(Play.LEFT);
        assertEquals(5, Play.menuIndex());
        Play.tap(Play.LEFT);
        Play.tap(Play.LEFT);
        Play.tap(Play.SELECT);
        assertEquals(2, MagicWorldCanvas.screenState);
    }

    @Test
    public void settingsAreSavedAndReadBackByTheNextLaunch() {
        Play.choose(2);
        assertEquals(1, MagicWorldCanvas.screenState);
        Play.tap(Play.KICK);
        Play.tap(Play.KICK);
        Play.tap(Play.KICK);
        Play.tap(Play.KICK);
        Play.tap(Play.JUMP_UP);
        Play.tap(Play.FIRE);
        assertEquals(2, MagicWorldCanvas.difficulty);
        Play.tap(Play.KICK);
        boolean sound = MagicWorldCanvas.soundOn;
        Play.tap(Play.FIRE);
        assertEquals(!sound, MagicWorldCanvas.soundOn);
        // After leave the sett store must exist, and a relaunch must read back difficulty 2 and
        // the flipped soundOn.
        Play.leave();
        assertTrue(Play.storeExists("sett"));
        Class<?> game = null;
        try {
            game = Play.relaunch();
            assertEquals(2, Play.get(game, "difficulty"));
            assertEquals(!sound, Play.get(game, "soundOn"));
        } finally {
            // Deletes sett and turns sound back on in both the canvas and Sound, so that later
            // tests start from the default settings.
            Play.deleteStore("sett");
            Play.resume(game);
            MagicWorldCanvas.soundOn = true;
            Sound.setEnabled(true);
        }
    }

    @Test
    public void helpIsWrappedAndScrollsToItsEnd() {
        Play.choose(3);
        assertEquals(2, MagicWorldCanvas.screenState);
        // Nine lines are visible, so scrolling stops at textCount minus 9. For example, 20 lines
        // stop at 11, and one JUMP_UP makes it 10.
        int lines = MagicWorldCanvas.textCount;
        assertTrue(lines > 9);
        for (int i = 0; i < MagicWorldCanvas.helpLineCount; i++) {
            String line = MagicWorldCanvas.helpLines[i];
            // A help line that holds a space must measure under 140 pixels in smallFont; a line
            // with no space is one word that cannot be wrapped.
            assertTrue(line, line.indexOf(' ') < 0 || MagicWorldCanvas.smallFont.stringWidth(line) < 140);
        }
        // Tapping KICK textCount times goes past the end, which shows that the scroll is clamped.
        for (int i = 0; i < lines; i++) {
            Play.tap(Play.KICK);
        }
        assertEquals(lines - 9, MagicWorldCanvas.textScroll);
        Play.tap(Play.JUMP_UP);
        assertEquals(lines - 10, MagicWorldCanvas.textScroll);
        Play.leave();
    }

    @Test
    public void aboutShowsItsShortTextWithoutScrolling() {
        Play.choose(4);
        assertEquals(3, MagicWorldCanvas.screenState);
        // The about text fits in the 9 visible lines, so KICK leaves textScroll at 0.
        assertTrue(MagicWorldCanvas.textCount > 1 && MagicWorldCanvas.textCount <= 9);
        assertEquals("(c)Developer:", MagicWorldCanvas.textLines[0]);
        Play.tap(Play.KICK);
        assertEquals(0, MagicWorldCanvas.textScroll);
    }

    @Test
    public void exitDestroysTheMidlet() {
        try {
            Play.choose(5);
            // Exit destroys the MIDlet and the emulator returns to its launcher, with
            // Midlet.paused set.
            Play.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
            assertTrue(Midlet.paused);
        } finally {
            // resume(null) restarts the game's own MIDlet and its loop after the exit.
            Play.resume(null);
        }
    }

    @Test
    public void soundOffPlaysNoClip() {
        // The AudioClip class prints one line for each play, so capturing System.out shows which
        // clips sounded; moving through the menu with RIGHT plays newborn.mmf only while sound is
        // enabled.
        PrintStream out = System.out;
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        System.setOut(new PrintStream(played, true));
        try {
            Sound.setEnabled(false);
            Play.tap(Play.RIGHT);
            assertFalse(played.toString().contains("AudioClip play"));
            Sound.setEnabled(true);
            Play.tap(Play.RIGHT);
            assertTrue(played.toString().contains("AudioClip play /newborn.mmf"));
        } finally {
            // Restored in finally so that later output reaches the console again.
            System.setOut(out);
        }
    }
}
