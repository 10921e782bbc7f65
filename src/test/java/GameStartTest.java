/*
 * Plays a fresh start through the music prompt to the title's main menu. It checks that the prompt
 * closes only on a soft key, that 21 leaves music off, and that 53 after the title's wait sets
 * flag 4 while nextScene stays 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void introMusicPromptTitleAndMenu() throws Exception {
        Phone phone = Phone.start();
        phone.waitFor("musicPromptOpen", Boolean.TRUE);
        phone.waitFor("gameState", Integer.valueOf(25));
        assertFalse(phone.flag("flags", 4));
        // The prompt swallows other keys; 21 answers no.
        phone.key(53);
        assertTrue(((Boolean) phone.get("musicPromptOpen")).booleanValue());
        phone.key(21);
        assertFalse(((Boolean) phone.get("musicEnabled")).booleanValue());
        assertFalse(((Boolean) phone.get("musicPromptOpen")).booleanValue());
        // The title takes no menu key until sceneTimer passes 45, so the test advances frame by
        // frame first, as Phone.menu also does.
        while (phone.getInt("sceneTimer") <= 45) {
            phone.frames(1);
        }
        phone.key(53);
        assertTrue(phone.flag("flags", 4));
        assertEquals(0, phone.getInt("nextScene"));
    }
}
