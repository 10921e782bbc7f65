/*
 * Tests room 8's popup, inventory, item combining, talk list, pause and menu, and holds the
 * helpers the other room tests share. Every test starts from inRoomEight, which forces a rebuild
 * of room 8 as its second visit and clears the scene state both before and after the build.
 * standAt places the player and sets the idle sequence, and examineAndAnswerYes builds on it. own
 * and owned write and read the objectStates and counts arrays through java.lang.reflect.Array.
 * cigaretteGiven sets up room 8 after the cigarette is given.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** The in-game screens of room 8: popup, inventory, talk list, pause and menu. */
public class SystemsTest {

    /**
     * A new game, then room 8 rebuilt as the second visit, when the cellmate is there, with its
     * advice line already seen.
     */
    static Phone inRoomEight() throws Exception {
        Phone phone = Phone.newGame();
        phone.setFlag("achievements", 2, true);
        phone.set("truthCellVisits", Short.valueOf((short) 0));
        phone.set("roomMode", Byte.valueOf((byte) 0));
        phone.set("dialogActive", Boolean.FALSE);
        // needsInit makes the game rebuild room 8 with the counter just set; roomMode,
        // dialogActive and subStep are reset again after the build, since the rebuilt room can set
        // them anew.
        phone.set("needsInit", Boolean.TRUE);
        phone.waitBuilt();
        phone.set("roomMode", Byte.valueOf((byte) 0));
        phone.set("dialogActive", Boolean.FALSE);
        phone.set("subStep", Short.valueOf((short) 0));
        phone.frames(2);
        return phone;
    }

    /** Puts the player at (x, y) standing in the idle sequence of a facing. */
    static void standAt(Phone phone, int x, int y, int sequence) throws Exception {
        phone.set("playerX", Integer.valueOf(x));
        phone.set("playerY", Integer.valueOf(y));
        Object player = phone.get("player");
        // setSequence is called reflectively on the player object, then two frames run so the game
        // reacts to the new position, for example by setting hovering.
        player.getClass().getMethod("setSequence", new Class[] {int.class}).invoke(player,
                new Object[] {Integer.valueOf(sequence)});
        phone.frames(2);
    }

    /** At (x, y) in an idle sequence: popup, examine, then 是 to the question it asks. */
    static void examineAndAnswerYes(Phone phone, int x, int y, int sequence) throws Exception {
        standAt(phone, x, y, sequence);
        phone.key(53);
        assertEquals(1, phone.getInt("interactMode"));
        phone.key(53);
        assertTrue(phone.is("yesNoOpen"));
        phone.key(53);
    }

    static void own(Phone phone, int item) throws Exception {
        // Both the state and the count of the item index are set to 1.
        Array.set(phone.get("objectStates"), item, Byte.valueOf((byte) 1));
        Array.set(phone.get("counts"), item, Byte.valueOf((byte) 1));
    }

    static int owned(Phone phone, int item) throws Exception {
        // Only objectStates is read, and its elements are cast to Byte.
        return ((Byte) Array.get(phone.get("objectStates"), item)).intValue();
    }

    @Test
    public void confirmAtAHotspotOpensThePopup() throws Exception {
        Phone phone = inRoomEight();
        standAt(phone, 136, 40, 1);
        assertTrue(((Boolean) phone.get("hovering")).booleanValue());
        phone.key(53);
        assertEquals(1, phone.getInt("interactMode"));
        // One press of key 54 moves the popup cursor to X 48; confirm there gives interactMode 3,
        // and key 48 closes back to 0.
        phone.key(54);
        assertEquals(48, phone.getInt("popupCursorX"));
        phone.key(53);
        assertEquals(3, phone.getInt("interactMode"));
        phone.key(48);
        assertEquals(0, phone.getInt("interactMode"));
    }

    /**
     * Room 8's second visit with the home-made cigarette used on the cellmate, as RoomEightTest's
     * story after the cigarette begins.
     */
    static Phone cigaretteGiven() throws Exception {
        Phone phone = inRoomEight();
        own(phone, 1);
        standAt(phone, 72, 96, 3);
        // Key 48 at (72, 96) facing 3 brings up the item screen (interactMode 3) with focus on
        // item 1, the only held one; two confirms give it, set event flag 71, clear the item and
        // set cellmateBribed.
        phone.key(48);
        assertEquals(3, phone.getInt("interactMode"));
        assertEquals(1, phone.getInt("focusIndex"));
        phone.key(53);
        assertTrue(phone.flag("eventFlags", 71));
        phone.key(53);
        assertEquals(0, owned(phone, 1));
        assertTrue(((Boolean) phone.get("cellmateBribed")).booleanValue());
        assertEquals(2, phone.getInt("subStep"));
        return phone;
    }

    @Test
    public void combiningTwoItemsMakesTheThird() throws Exception {
        Phone phone = inRoomEight();
        own(phone, 0);
        own(phone, 3);
        phone.key(48);
        assertEquals(0, phone.getInt("focusIndex"));
        phone.key(53);
        // Two presses of key 54 move cursorPos to 90, and confirm there sets event flag 55.
        phone.key(54);
        phone.key(54);
        assertEquals(90, phone.getInt("cursorPos"));
        phone.key(53);
        assertTrue(phone.flag("eventFlags", 55));
        // Key 54 moves focus from item 0 to item 3, the next held one; confirming combines them
        // into item 1 and both parts are cleared.
        phone.key(54);
        assertEquals(3, phone.getInt("focusIndex"));
        phone.key(53);
        phone.frames(2);
        assertEquals(1, owned(phone, 1));
        assertEquals(0, owned(phone, 0));
        assertEquals(0, owned(phone, 3));
    }

    @Test
    public void talkListOpensNextToTheCellmateAndCloses() throws Exception {
        Phone phone = inRoomEight();
        standAt(phone, 72, 96, 3);
        phone.key(53);
        assertTrue(phone.flag("eventFlags", 49));
        assertEquals(3, phone.getInt("roomMode"));
        // Three down presses at 16 a step put talkMenuCursor at 48; confirming that entry closes
        // the list and clears flag 49.
        phone.key(56);
        phone.key(56);
        phone.key(56);
        assertEquals(48, phone.getInt("talkMenuCursor"));
        phone.key(53);
        assertFalse(phone.flag("eventFlags", 49));
    }

    @Test
    public void pauseLeavesOnlyWithTheLeftSoftKey() throws Exception {
        Phone phone = inRoomEight();
        phone.key(22);
        assertTrue(phone.flag("flags", 10));
        // While paused, confirm and another press of key 22 leave flag 10 set; only key 21 clears
        // it.
        phone.key(53);
        phone.key(22);
        assertTrue(phone.flag("flags", 10));
        phone.key(21);
        assertFalse(phone.flag("flags", 10));
    }

    @Test
    public void menuSaveShowsTheNotice() throws Exception {
        Phone phone = inRoomEight();
        phone.key(21);
        assertTrue(phone.flag("flags", 4));
        // With the menu open (flag 4), three down presses and confirm set flags 7 and 8; the next
        // confirm clears flag 7.
        phone.key(56);
        phone.key(56);
        phone.key(56);
        phone.key(53);
        assertTrue(phone.flag("flags", 7));
        assertTrue(phone.flag("flags", 8));
        phone.key(53);
        assertFalse(phone.flag("flags", 7));
    }
}
