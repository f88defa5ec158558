import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Boots the real MIDlet once in MicroEmulator's headless mode, then plays it through the canvas as a
 * player would: keys in, the canvas's state out.
 */
public final class Play {
    static final int LEFT = 52, RIGHT = 54, FIRE = 53, JUMP_LEFT = 49, JUMP_UP = 50, JUMP_RIGHT = 51, KICK = 56,
            DOOR = 48, SELECT = 21, BACK = 22;
    static final int EASY = 0, NORMAL = 1, HARD = 2;
    private static boolean booted;

    interface Condition {
        boolean holds();
    }

    static MagicWorldCanvas canvas() {
        return MagicWorldCanvas.getInstance();
    }

    /** Starts the MIDlet on the first call. */
    static synchronized void boot() {
        if (!booted) {
            booted = true;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
        }
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(2);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for at least the given number of ticks of play. */
    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            int phase = MagicWorldCanvas.tickPhase;
            waitFor("a tick", () -> MagicWorldCanvas.tickPhase != phase || MagicWorldCanvas.screenState != 4);
        }
    }

    /** Presses and releases a key, with a few paints between so the screen sees it. */
    static void tap(int key) {
        canvas().keyPressed(key);
        sleep(40);
        canvas().keyReleased(key);
        sleep(40);
    }

    static void hold(int key, String what, Condition until) {
        canvas().keyPressed(key);
        try {
            waitFor(what, until);
        } finally {
            canvas().keyReleased(key);
        }
    }

    /** Goes back to the main menu from wherever the game is. */
    static void toMenu() {
        boot();
        waitFor("the main menu", () -> {
            if (MagicWorldCanvas.screenState == 0 && !MagicWorldCanvas.loading) {
                return true;
            }
            if (MagicWorldCanvas.screenState <= 4) {
                tap(BACK);
                sleep(100);
            }
            return false;
        });
    }

    /** Leaves play or a menu screen with the right command and returns the menu's first item: 0 offers Continue. */
    static int leave() {
        tap(BACK);
        waitFor("the menu", () -> MagicWorldCanvas.screenState == 0);
        return (Integer) get(MagicWorldCanvas.class, "menuFirst");
    }

    static int menuIndex() {
        return (Integer) get(MagicWorldCanvas.class, "menuIndex");
    }

    /** Cycles the main menu to the item. */
    static void cycleTo(int item) {
        waitFor("menu item " + item, () -> {
            if (menuIndex() == item) {
                return true;
            }
            tap(RIGHT);
            return false;
        });
    }

    /** Cycles the main menu to the item and opens it. */
    static void choose(int item) {
        cycleTo(item);
        tap(FIRE);
    }

    /** Starts a new game and waits for the hero to stand on the floor. No wanderer or rider comes. */
    static void newGame(int difficulty) {
        toMenu();
        MagicWorldCanvas.difficulty = difficulty;
        MagicWorldCanvas.random = chances();
        choose(1);
        waitFor("play", () -> MagicWorldCanvas.screenState == 4 && !MagicWorldCanvas.loading);
        waitFor("the hero to stand", () -> heroKind() == 2 && heroBottom() <= 146);
    }

    /** A random source whose draws, in turn, are the given values and then 9999 (no spawn). */
    static Random chances(int... draws) {
        return new Random() {
            int next;

            public int nextInt() {
                return next < draws.length ? draws[next++] : 9999;
            }
        };
    }

    static int heroX() {
        return x(MagicWorldCanvas.heroIndex);
    }

    static int x(int slot) {
        return MagicWorldCanvas.groupOffset[MagicWorldCanvas.groupX[slot]] + MagicWorldCanvas.minX[slot] >> 3;
    }

    static int heroBottom() {
        int hero = MagicWorldCanvas.heroIndex;
        return MagicWorldCanvas.groupOffset[MagicWorldCanvas.groupY[hero]] + MagicWorldCanvas.maxY[hero] >> 3;
    }

    static int heroKind() {
        return MagicWorldCanvas.slotKind[MagicWorldCanvas.heroIndex];
    }

    static int health() {
        return MagicWorldCanvas.health[MagicWorldCanvas.heroIndex];
    }

    /** The first slot holding an object of the kind, or -1. */
    static int find(int kind) {
        for (int i = 0; i < 100; i++) {
            if (MagicWorldCanvas.slotKind[i] == kind) {
                return i;
            }
        }
        return -1;
    }

    static int count(int item) {
        int n = 0;
        for (int i = 0; i < MagicWorldCanvas.inventoryCount; i++) {
            n += MagicWorldCanvas.inventory[i] == item ? 1 : 0;
        }
        return n;
    }

    /** Walks until the hero's left edge reaches x. */
    static void walkTo(int x) {
        int key = heroX() < x ? RIGHT : LEFT;
        hold(key, "the hero at x " + x, () -> {
            closeOverlay();
            return key == RIGHT ? heroX() >= x : heroX() <= x;
        });
    }

    /** Jumps with the key, steers with the move key until the hero passes x, and waits until it stands. */
    static void jump(int jumpKey, int moveKey, int x) {
        canvas().keyPressed(moveKey);
        try {
            canvas().keyPressed(jumpKey);
            waitFor("the jump", () -> heroKind() == 1);
            canvas().keyReleased(jumpKey);
            waitFor("the hero past x " + x, () -> moveKey == RIGHT ? heroX() >= x : heroX() <= x);
        } finally {
            canvas().keyReleased(moveKey);
        }
        waitFor("the landing", () -> heroKind() == 2);
        ticks(6);
    }

    /** Presses the key until the object it makes appears, and returns that object's slot. */
    static int make(int key, int kind) {
        int[] slot = {-1};
        hold(key, "an object of kind " + kind, () -> (slot[0] = find(kind)) >= 0);
        return slot[0];
    }

    static void closeOverlay() {
        if (MagicWorldCanvas.overlayState == 1 || MagicWorldCanvas.overlayState == 2) {
            tap(BACK);
        }
    }

    /**
     * Plays level 1 from its start to the foot of the raised floor, facing right, taking what lies on
     * the way: the quest item on the block, with allItems the one on the ledge, the bottles and the
     * ring of unlimited shots; it jumps over the other two rings. The sorceress, met with too few
     * items, refuses, and her overlay is closed.
     */
    static void toRaisedFloor(boolean allItems) {
        walkTo(78);
        jump(JUMP_UP, RIGHT, 95);
        if (allItems) {
            walkTo(110);
            jump(JUMP_UP, RIGHT, 136);
            walkTo(165);
        }
        walkTo(335);
        jump(JUMP_RIGHT, RIGHT, 380);
        walkTo(408);
    }

    /** Shoots from below until the devil and the unicorn on the raised floor are gone. */
    static void shootRaisedFloorClear() {
        while (find(20) + find(21) + find(22) + find(23) + find(24) > -5) {
            tap(FIRE);
            ticks(4);
        }
    }

    /** Climbs the raised floor again each time the enemies there knock the hero down, until the condition holds. */
    static void fightOnRaisedFloor(String what, Condition until) {
        waitFor(what, () -> {
            if (!MagicWorldCanvas.heroDead && heroKind() == 2 && heroBottom() > 140) {
                walkTo(408);
                jump(JUMP_UP, RIGHT, 430);
            }
            return until.holds();
        });
    }

    /** Climbs the raised floor and stands at the locked door. */
    static void climbToDoor() {
        jump(JUMP_UP, RIGHT, 430);
        walkTo(460);
    }

    /** Plays level 1 to its locked door; with the key, the hero first goes back to the sorceress for it. */
    static void toDoor(boolean withKey) {
        toRaisedFloor(true);
        if (withKey) {
            fetchKey();
        }
        shootRaisedFloorClear();
        climbToDoor();
    }

    /** Walks back to the sorceress, takes the key and returns to the foot of the raised floor. */
    static void fetchKey() {
        walkTo(250);
        waitFor("the key", () -> count(24) == 1);
        walkTo(408);
    }

    /** Presses 0 until the door reacts as the condition says. */
    static void enter(Condition done) {
        waitFor("the door", () -> {
            tap(DOOR);
            return done.holds();
        });
    }

    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    static boolean storeExists(String name) {
        String[] names = RecordStore.listRecordStores();
        return names != null && java.util.Arrays.asList(names).contains(name);
    }

    static Object get(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts a MIDlet class in the running emulator, as its launcher does. */
    static void start(Class<?> midlet) {
        try {
            Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            start.setAccessible(true);
            start.invoke(MIDletBridge.getMicroEmulator(), midlet, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new start of the game, as after quitting it: its classes are loaded anew, so the canvas's
     * static state is new, while the emulator's record stores are kept. Returns the new canvas class.
     */
    static Class<?> relaunch() {
        URL classes = Midlet.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, Play.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null && (name.indexOf('.') < 0 || name.startsWith("com.samsung."))) {
                        try {
                            loaded = findClass(name);
                        } catch (ClassNotFoundException e) {
                        }
                    }
                    return loaded != null ? loaded : super.loadClass(name, resolve);
                }
            }
        };
        try {
            // A phone starts the game in a new machine: the old game loop ends here (Thread.stop, which
            // Java 17 still carries out).
            canvas().gameThread.stop();
            start(loader.loadClass("Midlet"));
            Class<?> game = loader.loadClass("MagicWorldCanvas");
            waitFor("the relaunched menu", () -> (Integer) get(game, "screenState") == 0);
            return game;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key on the relaunched game's canvas. */
    static void tap(Class<?> game, int key) {
        try {
            Object canvas = game.getMethod("getInstance").invoke(null);
            game.getMethod("keyPressed", int.class).invoke(canvas, key);
            sleep(40);
            game.getMethod("keyReleased", int.class).invoke(canvas, key);
            sleep(40);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Brings back the game these tests play, after a relaunch or an exit: the other game's loop ends,
     * and this one's starts anew, since it may wait for a display that no longer paints.
     */
    static void resume(Class<?> relaunched) {
        try {
            if (relaunched != null) {
                ((Thread) relaunched.getField("gameThread").get(relaunched.getMethod("getInstance").invoke(null))).stop();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        canvas().gameThread.stop();
        canvas().gameThread = new Thread(canvas());
        start(Midlet.class);
        canvas().gameThread.start();
        toMenu();
    }
}
