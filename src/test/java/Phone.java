import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GMIDlet in MicroEmulator without a window, with the Motorola device profile, and reaches
 * the running GameCanvas. The game's classes are loaded by the emulator's MIDlet class loader,
 * so their fields are read and written by name.
 */
public final class Phone {

    public final Object canvas;

    private Phone(Object canvas) {
        this.canvas = canvas;
    }

    private static Phone running;

    /**
     * Starts the MIDlet; a game still running from an earlier start is ended first. When the
     * emulator, launching again in the same JVM, serves the first frame's image from the
     * previous MIDlet and the game's asset loading fails (gameState stays 3), it is launched
     * once more.
     */
    public static Phone start() throws Exception {
        for (int attempt = 0; ; attempt++) {
            Phone phone = launch();
            while (phone.getInt("gameState") == 1) {
                Thread.sleep(5);
            }
            phone.frames(10);
            if (phone.getInt("gameState") != 3 || attempt == 2) {
                return phone;
            }
        }
    }

    private static Phone launch() throws Exception {
        if (running != null) {
            running.set("exitRequested", Boolean.TRUE);
            running.waitUntilGone();
            running = null;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "device/motorola.xml", "GMIDlet"});
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (MIDletBridge.getCurrentMIDlet() != null) {
                Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                if (current != null && current.getClass().getName().equals("GameCanvas")) {
                    running = new Phone(current);
                    return running;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet showed no canvas");
    }

    /** Starts the game and answers the music prompt with the left soft key (no music). */
    public static Phone startToTitle() throws Exception {
        Phone phone = start();
        phone.waitFor("musicPromptOpen", Boolean.TRUE);
        phone.waitFor("gameState", Integer.valueOf(25));
        phone.key(21);
        return phone;
    }

    /** Waits until the emulator no longer runs GMIDlet. */
    public void waitUntilGone() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == null
                || MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GMIDlet")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("GMIDlet is still running");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Opens the main menu on the title and picks a row (0, 18, ... 90); in play the menu must be
     * open already.
     */
    public void menu(int row) throws Exception {
        if (getInt("nextScene") == 0) {
            while (getInt("sceneTimer") <= 45) {
                frames(1);
            }
            key(53);
        }
        for (int i = 0; i < row / 18; i++) {
            key(56);
        }
        key(22);
    }

    /** Starts a new game: room 8, built, with its opening dialogue. */
    public static Phone newGame() throws Exception {
        Phone phone = startToTitle();
        phone.menu(0);
        phone.waitFor("nextScene", Integer.valueOf(8));
        phone.waitBuilt();
        return phone;
    }

    /**
     * Makes a new GameCanvas in the same MIDlet, with the room number back at the title as in a
     * fresh start; the record store stays. This canvas's loop stays held, as every way out of it
     * ends the MIDlet.
     */
    public Phone restartCanvas() throws Exception {
        set("started", Boolean.FALSE);
        Thread.sleep(200);
        canvas.getClass().getField("nextScene").set(null, Integer.valueOf(0));
        Phone fresh = new Phone(canvas.getClass().newInstance());
        running = fresh;
        return fresh;
    }

    /** Builds a room the way the game's own room changes do: nextScene, then resetLevel. */
    public void enter(int room) throws Exception {
        set("roomMode", Byte.valueOf((byte) 0));
        set("dialogActive", Boolean.FALSE);
        set("nextScene", Integer.valueOf(room));
        canvas.getClass().getMethod("resetLevel", new Class[0]).invoke(canvas, new Object[0]);
        waitBuilt();
    }

    /** Presses dig in a digging minigame and waits until that dig has scored. */
    public void dig() throws Exception {
        int progress = getInt("digProgress");
        key(53);
        while (getInt("digProgress") == progress && getInt("roomMode") == 9) {
            frames(1);
        }
    }

    /** Waits until the current room has been built. */
    public void waitBuilt() throws Exception {
        frames(1);
        waitFor("needsInit", Boolean.FALSE);
        frames(2);
    }

    /**
     * Whether the next frame is drawn to its end: paint clears screenGraphics as its last step.
     * The loop waits long enough after the frame for the field to be read before the next one.
     */
    public boolean frameDrawn() throws Exception {
        Object delay = get("frameDelay");
        set("frameDelay", Long.valueOf(300));
        frames(2);
        boolean drawn = get("screenGraphics") == null;
        set("frameDelay", delay);
        return drawn;
    }

    public void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    public void release(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    private Field field(String name) throws Exception {
        Field field = canvas.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    /** A field of the object that a field of the canvas holds, such as player.sequence. */
    public Object getOf(String name, String member) throws Exception {
        Object value = get(name);
        return value.getClass().getField(member).get(value);
    }

    public int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    public int at(String array, int index) throws Exception {
        return ((Number) Array.get(get(array), index)).intValue();
    }

    public boolean flag(String array, int index) throws Exception {
        return ((Boolean) Array.get(get(array), index)).booleanValue();
    }

    public void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    public void setFlag(String array, int index, boolean value) throws Exception {
        Array.set(get(array), index, Boolean.valueOf(value));
    }

    /** Presses and releases a key as the device sends it, then lets a few frames pass. */
    public void key(int code) throws Exception {
        press(code);
        release(code);
        frames(3);
    }

    public void frames(int count) throws Exception {
        long target = ((Long) get("frameTicks")).longValue() + count;
        long end = System.currentTimeMillis() + 30000;
        while (((Long) get("frameTicks")).longValue() < target
                && !((Boolean) get("exitRequested")).booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop stopped");
            }
            Thread.sleep(5);
        }
    }

    public void waitFor(String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!value.equals(get(name)) && !value.equals(Integer.valueOf(getIntOr(name)))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " never became " + value + ", is " + get(name));
            }
            Thread.sleep(10);
        }
    }

    private int getIntOr(String name) throws Exception {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).intValue() : Integer.MIN_VALUE;
    }
}
