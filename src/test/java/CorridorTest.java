/*
 * Tests room 12, the corridor, entered from room 8 through the Phone and SystemsTest helpers. Each
 * test starts from inCorridor, then checks one of three things: where the player arrives, a door
 * on to room 11, or a guard who stops the player with a dialogue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Room 12, the corridor. */
public class CorridorTest {

    /** Leaves room 8 by its door on a later visit and arrives in the corridor. */
    static Phone inCorridor() throws Exception {
        Phone phone = SystemsTest.inRoomEight();
        // A corridor visit count of 1 marks the corridor as seen before, so the build does not run
        // its scripted first visit.
        phone.set("corridorVisits", Short.valueOf((short) 1));
        phone.setFlag("eventFlags", 9, true);
        SystemsTest.examineAndAnswerYes(phone, 72, 136, 1);
        phone.waitFor("nextScene", Integer.valueOf(12));
        phone.waitBuilt();
        return phone;
    }

    @Test
    public void leavingRoomEightSpawnsAtItsDoor() throws Exception {
        Phone phone = inCorridor();
        assertEquals(996, phone.getInt("playerX"));
        assertEquals(224, phone.getInt("playerY"));
        assertEquals(1, ((Number) java.lang.reflect.Array.get(phone.get("entranceMarks"), 4)).intValue());
    }

    @Test
    public void aDoorLeadsIntoItsRoom() throws Exception {
        Phone phone = inCorridor();
        SystemsTest.standAt(phone, 1120, 232, 3);
        assertTrue(((Boolean) phone.get("hovering")).booleanValue());
        phone.key(53);
        // Key 53 has to be pressed twice before nextScene turns to 11.
        phone.key(53);
        phone.waitFor("nextScene", Integer.valueOf(11));
        assertEquals(5, phone.getInt("entranceIndex"));
    }

    @Test
    public void aGuardsTouchStopsThePlayerWithAWarning() throws Exception {
        Phone phone = inCorridor();
        SystemsTest.standAt(phone, 1110, 228, 1);
        // Holding key 6 for four frames walks the player into the guard. The touch opens a
        // dialogue at subStep 888 and clears movingDown even though the key is still held.
        phone.press(6);
        phone.frames(4);
        assertTrue(((Boolean) phone.get("dialogActive")).booleanValue());
        assertEquals(888, phone.getInt("subStep"));
        assertFalse(((Boolean) phone.get("movingDown")).booleanValue());
        phone.release(6);
        phone.key(53);
        phone.key(53);
        // Closing the warning returns the room to free play.
        assertEquals(0, phone.getInt("roomMode"));
    }
}
