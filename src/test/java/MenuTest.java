/*
 * Drives the title's main menu rows through Phone.menu, which presses key 56 once for every 18 in
 * the row value: settings at 36, help at 54, about at 72 and exit at 90. Each test reads the
 * game's fields by name to check four things: screens open, pages step and close, the volume level
 * reaches a VolumeControl, and music plays only after a yes to the prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title's main menu rows and the music, with the keys keyPressed reads. */
public class MenuTest {

    /**
     * Answers the music prompt with 22, the yes that the last test shows playing the title track,
     * where startToTitle answers with 21.
     */
    private static Phone startWithMusic() throws Exception {
        Phone phone = Phone.start();
        phone.waitFor("musicPromptOpen", Boolean.TRUE);
        phone.waitFor("gameState", Integer.valueOf(25));
        phone.key(22);
        return phone;
    }

    @Test
    public void settingsStepTheVolumeAndTheLastStepMutes() throws Exception {
        Phone phone = startWithMusic();
        phone.menu(36);
        assertTrue(((Boolean) phone.get("soundMenuOpen")).booleanValue());
        // The emulator's own control ignores the level, so the level set is recorded here.
        LevelRecorder control = new LevelRecorder();
        phone.set("volumeControl", control);
        // Key 6 moves off row 0 and key 2 steps the volume, leaving volumeSetting at 4; the
        // recorder then holds level 40, ten per step.
        phone.key(6);
        phone.key(2);
        assertEquals(4, phone.getInt("volumeSetting"));
        assertEquals(40, control.level);
        phone.key(5);
        phone.key(5);
        assertEquals(0, control.level);
        // The stopped music shows in currentTrack only after frames have passed, hence the wait
        // before reading -1.
        phone.frames(2);
        assertEquals(-1, phone.getInt("currentTrack"));
        // Row 0 switches the sound off with right and on with left.
        phone.key(1);
        phone.key(5);
        assertFalse(((Boolean) phone.get("musicEnabled")).booleanValue());
        phone.key(21);
        assertFalse(((Boolean) phone.get("soundMenuOpen")).booleanValue());
    }

    /**
     * Keeps the last level given to setLevel so the test can read it; -1 means no level has been
     * set yet. Mute calls are accepted and not recorded.
     */
    private static final class LevelRecorder implements VolumeControl {
        int level = -1;

        public int setLevel(int level) {
            this.level = level;
            return level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
        }

        public boolean isMuted() {
            return false;
        }
    }

    @Test
    public void helpHasThreePages() throws Exception {
        Phone phone = Phone.startToTitle();
        phone.menu(54);
        assertTrue(((Boolean) phone.get("helpScreenOpen")).booleanValue());
        phone.key(6);
        phone.key(22);
        phone.key(22);
        assertEquals(2, phone.getInt("helpPage"));
        phone.key(1);
        assertEquals(1, phone.getInt("helpPage"));
        // Closing help with 21 also resets helpPage to 0, so help opens on its first page again.
        phone.key(21);
        assertFalse(((Boolean) phone.get("helpScreenOpen")).booleanValue());
        assertEquals(0, phone.getInt("helpPage"));
    }

    @Test
    public void aboutHasTwoPages() throws Exception {
        Phone phone = Phone.startToTitle();
        phone.menu(72);
        assertTrue(((Boolean) phone.get("aboutScreenOpen")).booleanValue());
        assertFalse(((Boolean) phone.get("helpScreenOpen")).booleanValue());
        phone.key(22);
        assertTrue(((Boolean) phone.get("aboutSecondPage")).booleanValue());
        phone.key(1);
        assertFalse(((Boolean) phone.get("aboutSecondPage")).booleanValue());
        // Key 11 also closes the about screen, not only 21.
        phone.key(11);
        assertFalse(((Boolean) phone.get("aboutScreenOpen")).booleanValue());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = Phone.startToTitle();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Choosing exit ends GMIDlet. waitUntilGone returns once the emulator runs another MIDlet,
        // so the bridge then holds a different object.
        phone.menu(90);
        phone.waitUntilGone();
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void yesToMusicPlaysTheTitleTrackAndNoLeavesItSilent() throws Exception {
        Phone phone = startWithMusic();
        phone.frames(3);
        assertEquals(0, phone.getInt("currentTrack"));
        assertEquals(Player.STARTED, ((Player[]) phone.get("musicPlayers"))[0].getState());

        // A second start replaces the first running game; answering no leaves currentTrack at -1
        // even after three frames.
        phone = Phone.startToTitle();
        phone.frames(3);
        assertEquals(-1, phone.getInt("currentTrack"));
    }
}
