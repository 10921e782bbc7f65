import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Save and load. The new canvas takes over the MIDlet of the old one, so this test keeps a JVM
 * of its own.
 */
public class SaveLoadTest {

    @Test
    public void aSavedGameComesBackInANewCanvas() throws Exception {
        Phone phone = SystemsTest.inRoomEight();
        SystemsTest.own(phone, 7);
        SystemsTest.standAt(phone, 100, 120, 1);
        phone.key(21);
        phone.menu(54);
        assertTrue(phone.flag("flags", 7));
        phone.key(53);

        phone = phone.restartCanvas();
        phone.waitFor("musicPromptOpen", Boolean.TRUE);
        phone.waitFor("gameState", Integer.valueOf(25));
        phone.key(21);
        assertTrue(phone.flag("flags", 8));
        phone.menu(18);
        phone.waitFor("nextScene", Integer.valueOf(8));
        phone.waitBuilt();
        assertEquals(1, SystemsTest.owned(phone, 7));
        assertEquals(100, phone.getInt("playerX"));
        assertEquals(120, phone.getInt("playerY"));
    }
}
