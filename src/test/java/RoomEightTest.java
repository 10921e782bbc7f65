/*
 * Checks the new game in room 8: the opening dialogue, walking into the map's top wall, a dialogue
 * chain that ends in the kitchen, and the wall-digging minigame both won and lost. Instead of
 * playing through, the helpers write the game's fields by name and set needsInit so the room
 * builds again as on a later visit. startDig adds event flag 8 before that rebuild, so the room
 * comes up straight in the minigame, roomMode 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The new game in room 8, the truth faction's cell. */
public class RoomEightTest {

    /** Rebuilds room 8 as on a later visit, in free play. */
    private static void laterVisit(Phone phone) throws Exception {
        // A visit count of 3 takes the later-visit branch. Free play and a closed dialogue are set
        // before needsInit, so the rebuild starts from roomMode 0. waitBuilt then waits until the
        // build sets needsInit back to false.
        phone.set("truthCellVisits", Short.valueOf((short) 3));
        phone.set("roomMode", Byte.valueOf((byte) 0));
        phone.set("dialogActive", Boolean.FALSE);
        phone.set("needsInit", Boolean.TRUE);
        phone.waitBuilt();
    }

    /** Starts the wall-digging minigame, as the room does once the guard scene has set flag 8. */
    private static void startDig(Phone phone) throws Exception {
        // A 5 ms frame delay shortens the many frames the minigame runs for.
        phone.set("frameDelay", Long.valueOf(5));
        phone.setFlag("eventFlags", 8, true);
        laterVisit(phone);
        assertEquals(9, phone.getInt("roomMode"));
        // The first dig is made only after sceneTimer passes 20.
        while (phone.getInt("sceneTimer") <= 20) {
            phone.frames(1);
        }
    }

    @Test
    public void newGameOpensRoomEightWithItsDialogue() throws Exception {
        Phone phone = Phone.newGame();
        assertEquals(6, phone.getInt("gameState"));
        assertTrue(((Boolean) phone.get("dialogActive")).booleanValue());
        assertEquals("duiHua.txt line 92", phone.get("dialogText").toString());
        phone.key(53);
        phone.key(53);
        assertFalse(((Boolean) phone.get("dialogActive")).booleanValue());
        // Closing the opening dialogue earns achievement 4.
        assertTrue(phone.flag("achievements", 4));
    }

    @Test
    public void walkingStopsAtAnObstacleAndReleaseStandsStill() throws Exception {
        Phone phone = Phone.newGame();
        laterVisit(phone);
        int x = phone.getInt("playerX");
        int y = phone.getInt("playerY");
        phone.press(1);
        phone.frames(3);
        assertTrue(phone.getInt("playerY") < y);
        // While walking up the player runs sequence 2; after the release he switches to sequence
        // 3, standing still.
        assertEquals(2, ((Number) phone.getOf("player", "sequence")).intValue());
        // The top row of the map is wall: the player stops with his feet just under it.
        for (int i = 0; i < 60; i++) {
            phone.frames(1);
        }
        assertEquals(0, phone.getInt("playerY"));
        assertEquals(x, phone.getInt("playerX"));
        phone.release(1);
        phone.frames(2);
        assertFalse(((Boolean) phone.get("movingUp")).booleanValue());
        assertEquals(3, ((Number) phone.getOf("player", "sequence")).intValue());
    }

    @Test
    public void afterTheCigaretteTheQuestionOnTheThirdPageLeadsToTheKitchen() throws Exception {
        Phone phone = SystemsTest.cigaretteGiven();
        // Every paging loop here stops after at most 30 presses, so a dialogue that runs on fails
        // on the next assertion instead of hanging.
        for (int i = 0; i < 30 && phone.getInt("roomMode") == 1; i++) {
            phone.key(53);
        }
        assertEquals(7, phone.getInt("subStep"));
        // Facing left at (24, 72), each press of 53 raises interactMode from 0 to 1 and then to 2.
        // The yes/no box appears only on the fourth press, and the fifth answers it, putting the
        // room back into dialogue (roomMode 1).
        RoomsFourToSixTest.faceLeft(phone, 24, 72);
        phone.key(53);
        assertEquals(1, phone.getInt("interactMode"));
        phone.key(53);
        assertEquals(2, phone.getInt("interactMode"));
        phone.key(53);
        assertFalse(phone.is("yesNoOpen"));
        phone.key(53);
        assertTrue(phone.is("yesNoOpen"));
        phone.key(53);
        assertEquals(1, phone.getInt("roomMode"));
        phone.frames(2);
        assertEquals("duiHua.txt line 16", phone.get("dialogText").toString());
        for (int i = 0; i < 30 && phone.getInt("subStep") != 13; i++) {
            phone.key(53);
        }
        phone.frames(2);
        assertEquals("duiHua.txt line 22", phone.get("dialogText").toString());
        for (int i = 0; i < 30 && phone.getInt("eventState") == 0; i++) {
            phone.key(53);
        }
        // roomMode 2 waits for one more confirm before the change to room 4.
        assertEquals(2, phone.getInt("roomMode"));
        phone.key(53);
        phone.waitFor("nextScene", Integer.valueOf(4));
        phone.waitBuilt();
    }

    @Test
    public void digWonOpensTheWall() throws Exception {
        Phone phone = Phone.newGame();
        startDig(phone);
        // After each scored dig the test idles while alarmLevel is above 40. Letting the alarm
        // drop between digs is what makes this run a win, where the lost test below digs without
        // pause.
        while (phone.getInt("roomMode") == 9) {
            phone.dig();
            while (phone.getInt("alarmLevel") > 40 && phone.getInt("roomMode") == 9) {
                phone.frames(1);
            }
        }
        assertTrue(phone.flag("eventFlags", 21));
        assertEquals(100, phone.getInt("wallBreach"));
        assertFalse(phone.flag("eventFlags", 28));
    }

    @Test
    public void digLostEndsInTheGameOverPictureAndALoadedGameWalks() throws Exception {
        Phone phone = Phone.newGame();
        laterVisit(phone);
        // Before digging, 21 opens the in-play menu, since Phone.menu needs it open during play,
        // and row 54 is chosen and confirmed.
        phone.key(21);
        phone.menu(54);
        phone.key(53);
        startDig(phone);
        // Digging back to back without waiting for the alarm ends the minigame lost, in roomMode
        // 6.
        while (phone.getInt("roomMode") == 9) {
            phone.dig();
        }
        assertEquals(6, phone.getInt("roomMode"));
        // The loss reaches subStep -300. The next confirm sets flag 6, and two frames later
        // endImage is loaded; one more confirm returns to the title with flag 4 set.
        phone.waitFor("subStep", Integer.valueOf(-300));
        phone.key(53);
        assertTrue(phone.flag("flags", 6));
        phone.frames(2);
        assertNotNull(phone.get("endImage"));
        phone.key(53);
        assertTrue(phone.flag("flags", 4));
        // Title row 18 builds a room in free play where pressing key 1 still moves the player up.
        phone.menu(18);
        phone.waitBuilt();
        assertEquals(0, phone.getInt("roomMode"));
        int y = phone.getInt("playerY");
        phone.press(1);
        phone.frames(3);
        assertTrue(phone.getInt("playerY") < y);
        phone.release(1);
    }
}
