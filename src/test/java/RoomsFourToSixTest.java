/*
 * Plays the puzzles of room 4 (kitchen), room 5 (archive) and room 6 (workshop), and the exits
 * from them. Each test starts a new game and builds the room directly with Phone.enter. Items are
 * granted with SystemsTest.own and the player is placed with standAt. The keypad is then driven:
 * 53 confirms, 48 followed by 53 and 54 picks a command, digits enter the safe code, and 22
 * accepts. Results are read back by field name: items owned, event flags, roomMode, subStep and
 * the dialogue text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Room 4 the kitchen, room 5 the archive and room 6 the workshop. */
public class RoomsFourToSixTest {

    /** A new game, then the room built as the game's own room changes do: nextScene and resetLevel. */
    private static Phone inRoom(int room) throws Exception {
        Phone phone = Phone.newGame();
        // A 5 ms frame delay keeps the many frame waits in these tests short.
        phone.set("frameDelay", Long.valueOf(5));
        phone.enter(room);
        return phone;
    }

    /** The kitchen on its first visit, after the opening monologue the first key starts. */
    private static Phone inKitchen() throws Exception {
        Phone phone = inRoom(4);
        // On a first visit kitchenVisits is 0. The first key starts the monologue at subStep 900,
        // and reading it through returns the room to free play.
        assertEquals(0, phone.getInt("kitchenVisits"));
        phone.key(53);
        assertEquals(900, phone.getInt("subStep"));
        readThrough(phone);
        assertEquals(0, phone.getInt("roomMode"));
        return phone;
    }

    /** Confirms dialogue pages until the dialogue closes. */
    private static void readThrough(Phone phone) throws Exception {
        // Forty pages is the limit, so a dialogue that never closes fails on the assertion rather
        // than looping.
        for (int i = 0; i < 40 && phone.is("dialogActive"); i++) {
            phone.key(53);
        }
        assertFalse(phone.is("dialogActive"));
    }

    /** Stands at (x, y) idle sideways, facing left. */
    static void faceLeft(Phone phone, int x, int y) throws Exception {
        SystemsTest.standAt(phone, x, y, 5);
        Object player = phone.get("player");
        // flip is set through reflection on the player object, which turns the sideways idle pose
        // to face left.
        player.getClass().getField("flip").set(player, Boolean.TRUE);
        phone.frames(2);
    }

    /** Types digits on the phone keypad (48 is '0'). */
    private static void type(Phone phone, String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // Each char is sent as its code, so '0' sends 48 and '7' sends 55.
            phone.key(digits.charAt(i));
        }
    }

    /** Opens the inventory, the command row, and the command at cursorPos (8 use, 49 examine). */
    private static void command(Phone phone, int cursorPos) throws Exception {
        phone.key(48);
        assertEquals(3, phone.getInt("interactMode"));
        // Key 53 moves into the command row; 54 then steps cursorPos until it equals the wanted
        // command, and the last 53 runs it.
        phone.key(53);
        while (phone.getInt("cursorPos") != cursorPos) {
            phone.key(54);
        }
        phone.key(53);
    }

    @Test
    public void rollingPinOnTheCupboardGivesThePocketWatch() throws Exception {
        Phone phone = inKitchen();
        SystemsTest.own(phone, 11);
        SystemsTest.standAt(phone, 140, 320, 1);
        assertTrue(phone.is("hovering"));
        command(phone, 8);
        // Using item 11 on the cupboard keeps item 11 and adds one item 18, with its count at 1,
        // and sets flag 46.
        assertEquals(1, SystemsTest.owned(phone, 18));
        assertEquals(1, phone.at("counts", 18));
        assertEquals(1, SystemsTest.owned(phone, 11));
        assertTrue(phone.flag("eventFlags", 46));
        phone.key(53);
        // The next confirm opens the follow-up line at subStep 901. Once it ends, roomMode and
        // subStep both return to 0.
        assertEquals(901, phone.getInt("subStep"));
        assertEquals("终于找到了怀表，但是要怎么拿出去呢，我得想出办法先出去再说", phone.get("dialogText").toString());
        readThrough(phone);
        phone.frames(2);
        assertEquals(0, phone.getInt("roomMode"));
        assertEquals(0, phone.getInt("subStep"));
    }

    @Test
    public void leavingTheKitchenWithTheWatchAsksToSaveThenEntersTheYard() throws Exception {
        Phone phone = inKitchen();
        // The watch found and the cooked beef given to the guard (flag 56), set directly.
        SystemsTest.own(phone, 18);
        phone.setFlag("eventFlags", 56, true);
        // Facing left at (18, 300) is the kitchen exit. With item 18 owned and flag 56 set, the
        // confirm starts subStep 12, and paging on reaches roomMode 2 with flag 39 set.
        faceLeft(phone, 18, 300);
        phone.key(53);
        assertEquals(12, phone.getInt("subStep"));
        for (int i = 0; i < 60 && phone.getInt("roomMode") != 2; i++) {
            phone.key(53);
        }
        assertEquals(2, phone.getInt("roomMode"));
        assertTrue(phone.flag("eventFlags", 39));
        // The confirm in roomMode 2 sets nextScene to 2, but the build waits behind the save
        // prompt. The first 22 sets confirmSave and flag 8 with the prompt still open; the second
        // closes it, and only then does the room build.
        phone.key(53);
        assertEquals(2, phone.getInt("nextScene"));
        assertTrue(phone.is("savePromptOpen"));
        assertFalse(phone.is("confirmSave"));
        phone.key(22);
        assertTrue(phone.is("confirmSave"));
        assertTrue(phone.flag("flags", 8));
        assertTrue(phone.is("savePromptOpen"));
        phone.key(22);
        assertFalse(phone.is("savePromptOpen"));
        phone.waitBuilt();
        // The yard opens in dialogue at subStep -6.
        assertEquals(-6, phone.getInt("subStep"));
        assertEquals(1, phone.getInt("roomMode"));
        assertTrue(phone.is("dialogActive"));
    }

    @Test
    public void secondHandOnTheClockSlidesThePanelAndTheCodeOpensTheSafe() throws Exception {
        Phone phone = inRoom(5);
        SystemsTest.own(phone, 34);
        SystemsTest.standAt(phone, 76, 40, 3);
        // Using item 34 at (76, 40) consumes it. The test then waits for sceneTimer to reach 16
        // before standing at (96, 40), where a confirm opens code entry in roomMode 9.
        command(phone, 8);
        assertEquals(0, SystemsTest.owned(phone, 34));
        phone.waitFor("sceneTimer", Integer.valueOf(16));
        SystemsTest.standAt(phone, 96, 40, 3);
        phone.key(53);
        assertEquals(9, phone.getInt("roomMode"));
        // Eight digits build passwordInput, and 22 checks them. The right code gives item 38, sets
        // flag 18, sets passwordInput to null and returns to free play.
        type(phone, "07211123");
        assertEquals("07211123", phone.get("passwordInput").toString());
        phone.key(22);
        assertEquals(1, SystemsTest.owned(phone, 38));
        assertTrue(phone.flag("eventFlags", 18));
        assertNull(phone.get("passwordInput"));
        assertEquals(0, phone.getInt("roomMode"));
        phone.key(53);
        phone.key(53);
        // Two confirms later, the dialogue at subStep -111 reports the safe open.
        assertEquals(-111, phone.getInt("subStep"));
        assertEquals("保险箱已经打开", phone.get("dialogText").toString());
    }

    @Test
    public void aWrongCodeShowsTheMessageAndOpensNothing() throws Exception {
        Phone phone = inRoom(5);
        // The panel has slid aside before, as on a later visit.
        phone.setFlag("bonusFlags", 1, true);
        phone.frames(2);
        SystemsTest.standAt(phone, 96, 40, 3);
        phone.key(53);
        assertEquals(9, phone.getInt("roomMode"));
        // With only seven digits typed, 22 leaves code entry open. Adding '4' makes 07211124,
        // which differs from the right code in its last digit. That wrong code sets flag 5, gives
        // nothing, empties passwordInput rather than setting it to null, and returns to roomMode
        // 0; the next confirm clears flag 5.
        type(phone, "0721112");
        phone.key(22);
        assertEquals(9, phone.getInt("roomMode"));
        type(phone, "4");
        phone.key(22);
        assertTrue(phone.flag("flags", 5));
        assertEquals(0, SystemsTest.owned(phone, 38));
        assertEquals(0, phone.getInt("roomMode"));
        assertEquals("", phone.get("passwordInput").toString());
        phone.key(53);
        assertFalse(phone.flag("flags", 5));
    }

    @Test
    public void theLeatherBagStoryLeadsToTheToilet() throws Exception {
        Phone phone = inRoom(5);
        SystemsTest.own(phone, 38);
        SystemsTest.standAt(phone, 144, 88, 5);
        phone.key(53);
        phone.key(53);
        assertEquals("这个皮包很重要，有必要调查一下", phone.get("dialogText").toString());
        phone.key(53);
        // Confirming at the bag leaves interactMode at 0, so the story needs the examine command
        // from the inventory instead.
        assertEquals(0, phone.getInt("interactMode"));
        command(phone, 49);
        // Examining focuses index 38. Two confirms then earn achievement 3 and start the story at
        // subStep 200, after which roomMode 2 waits for the confirm that sends the player to room
        // 3.
        assertEquals(38, phone.getInt("focusIndex"));
        phone.key(53);
        phone.key(53);
        assertTrue(phone.flag("achievements", 3));
        assertEquals(200, phone.getInt("subStep"));
        readThrough(phone);
        phone.frames(2);
        assertEquals(2, phone.getInt("roomMode"));
        phone.key(53);
        assertEquals(3, phone.getInt("nextScene"));
        phone.waitBuilt();
        assertEquals(0, phone.getInt("roomMode"));
    }

    @Test
    public void pushingTheBlockGivesTheKeyAndTheManualIsTakenFromItsTable() throws Exception {
        Phone phone = inRoom(6);
        readThrough(phone);
        // The workshop opens in subState 7. Holding key 1 walks up until subState turns 8; the
        // room then reloads, and waitFor needsReload waits until that reload is done.
        assertEquals(7, phone.getInt("subState"));
        phone.press(1);
        while (phone.getInt("subState") != 8) {
            phone.frames(1);
        }
        phone.release(1);
        phone.waitFor("needsReload", Boolean.FALSE);
        phone.frames(2);
        SystemsTest.standAt(phone, 136, 112, 3);
        // A press that lands between a frame's paint and its update is undone by the collision
        // pass before the block moves, so the player presses again, as on the phone.
        for (int tries = 0; tries < 3 && phone.getInt("pushBlockY") != 96; tries++) {
            phone.press(1);
            phone.frames(12);
            phone.release(1);
            phone.frames(2);
        }
        assertEquals(96, phone.getInt("pushBlockY"));
        // The moved block sets flag 46, and the next confirm gives item 40 and sets flag 27.
        assertTrue(phone.flag("eventFlags", 46));
        phone.key(53);
        assertEquals(1, SystemsTest.owned(phone, 40));
        assertTrue(phone.flag("eventFlags", 27));
        // At (136, 52) the manual's table is hovered. Two confirms reach interactMode 2, and a
        // third takes item 21, sets flag 3 and shows the pickup message.
        SystemsTest.standAt(phone, 136, 52, 3);
        assertTrue(phone.is("hovering"));
        phone.key(53);
        phone.key(53);
        assertEquals(2, phone.getInt("interactMode"));
        phone.key(53);
        assertEquals(0, phone.getInt("interactMode"));
        assertEquals(1, SystemsTest.owned(phone, 21));
        assertTrue(phone.flag("flags", 3));
        assertEquals("获得化工操作手册", phone.get("message").toString());
    }

    @Test
    public void walkingRightStopsAtTheBlockWhenOnlyTheFeetMeetIt() throws Exception {
        Phone phone = inRoom(6);
        readThrough(phone);
        assertEquals(112, phone.getInt("pushBlockY"));
        // Feet at y 120, inside the block's rows 112 to 128; the body above it.
        SystemsTest.standAt(phone, 100, 88, 5);
        Object player = phone.get("player");
        // With flip false the player faces right. After ten frames holding key 5, the walk has
        // stopped at x 112.
        player.getClass().getField("flip").set(player, Boolean.FALSE);
        phone.press(5);
        phone.frames(10);
        phone.release(5);
        assertEquals(112, phone.getInt("playerX"));
    }

    @Test
    public void theWorkshopDoorLeadsToTheCorridor() throws Exception {
        Phone phone = inRoom(6);
        // The corridor has been visited before (its first visit is the scripted worship scene).
        phone.set("corridorVisits", Short.valueOf((short) 1));
        readThrough(phone);
        // The workshop door at (18, 300), facing left, is hovered. Two confirms set flag 35 and
        // open the yes/no box, and the third answers yes, switching to room 12.
        faceLeft(phone, 18, 300);
        assertTrue(phone.is("hovering"));
        phone.key(53);
        phone.key(53);
        assertTrue(phone.flag("eventFlags", 35));
        assertTrue(phone.is("yesNoOpen"));
        phone.key(53);
        assertEquals(12, phone.getInt("nextScene"));
        phone.waitBuilt();
        // Entrance 8, the workshop door, consumed on arrival.
        assertEquals(1232, phone.getInt("playerX"));
        assertEquals(580, phone.getInt("playerY"));
        assertEquals(1, phone.at("entranceMarks", 8));
    }
}
