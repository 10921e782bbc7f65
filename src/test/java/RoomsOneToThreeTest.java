/*
 * Drives rooms 1 to 3 and the escape ending through the Phone harness. Each test starts a new
 * game, and most reach their room with inRoom. They then send key codes, run frames, and assert on
 * game fields read by name or through SystemsTest helpers. The two yard fight tests share
 * yardFight, which runs the prisoner's talk until event flag 76 is set during the fight; one then
 * wins with RoomsSevenToElevenTest.attackUntilWon and the other loses by cutting playerHp to 1.
 * The toilet dig tests share digInTheToilet, and scripted scenes are followed with untilSceneTimer
 * and waitFor rather than fixed frame counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Room 1 (the warden's office), room 2 (the yard), room 3 (the toilet) and the escape ending. */
public class RoomsOneToThreeTest {

    /**
     * A new game, then a room entered as the game's own room changes do, in free play. The
     * visit counter the room reads (officeVisits for the office, yardVisits for the yard) is set
     * first.
     */
    private static Phone inRoom(int room, String counter, short visits) throws Exception {
        Phone phone = Phone.newGame();
        // A null counter leaves every visit counter at the new game's values; digInTheToilet and
        // the ending test pass null.
        if (counter != null) {
            phone.set(counter, Short.valueOf(visits));
        }
        // The counter is written before enter so the room's build reads it; yardFight shows the
        // build raising yardVisits from the preset 0 to 1.
        phone.enter(room);
        return phone;
    }

    @Test
    public void officeDialSolvedDropsTheSecondHand() throws Exception {
        Phone phone = inRoom(1, "officeVisits", (short) 1);
        // Answering yes at (28, 120) in the facing-3 idle sequence must switch the room into mode
        // 9, the dial.
        SystemsTest.examineAndAnswerYes(phone, 28, 120, 3);
        assertEquals(9, phone.getInt("roomMode"));
        // clockwise 1, anticlockwise 3, clockwise 2
        phone.key(22);
        phone.key(54);
        phone.key(54);
        phone.key(22);
        phone.key(52);
        // After the five turns the dial cursor must rest at (22, 60); the following press of 22
        // ends the dial and returns roomMode to 0.
        assertEquals(22, phone.getInt("dialCursorX"));
        assertEquals(60, phone.getInt("dialCursorY"));
        phone.key(22);
        assertEquals(0, phone.getInt("roomMode"));
        assertTrue(phone.is("hasSecondHand"));
        // Solving sets event flag 46 and hasSecondHand but leaves item 34 unowned; it is owned
        // only after the player stands at (62, 56), so the pickup happens on the frames standAt
        // runs.
        assertTrue(phone.flag("eventFlags", 46));
        assertFalse(phone.flag("flags", 5));
        assertEquals(0, SystemsTest.owned(phone, 34));
        SystemsTest.standAt(phone, 62, 56, 1);
        assertEquals(1, SystemsTest.owned(phone, 34));
    }

    @Test
    public void officeDeskGivesTheWardensMemo() throws Exception {
        Phone phone = inRoom(1, "officeVisits", (short) 1);
        SystemsTest.standAt(phone, 88, 50, 3);
        assertTrue(phone.is("hovering"));
        // Four confirms carry the desk: the first opens the popup (interactMode 1), the second
        // already gives item 42, and the fourth closes it back to 0, with collected slot 54 and
        // flag 3 set.
        phone.key(53);
        assertEquals(1, phone.getInt("interactMode"));
        phone.key(53);
        assertEquals(1, SystemsTest.owned(phone, 42));
        phone.key(53);
        phone.key(53);
        assertEquals(0, phone.getInt("interactMode"));
        assertEquals(1, phone.at("collected", 54));
        assertTrue(phone.flag("flags", 3));
        assertEquals("\u83b7\u5f97\u76d1\u72f1\u957f\u7684\u5907\u5fd8\u5f55", phone.get("message").toString());
    }

    /** The yard's second visit: the talk with the elder faction's prisoner, then the fight. */
    private static Phone yardFight() throws Exception {
        // yardVisits 0 before the build: the second visit, with the elder faction in the yard
        Phone phone = inRoom(2, "yardVisits", (short) 0);
        // frameDelay is set only after inRoom has built the room.
        phone.set("frameDelay", Long.valueOf(5));
        assertEquals(1, phone.getInt("yardVisits"));
        // Confirming at (232, 146) facing 1 opens roomMode 6 with event flag 49; each later
        // confirm pages the talk through subSteps 5, 6 and 7, and the fourth starts the fight in
        // roomMode 4.
        SystemsTest.standAt(phone, 232, 146, 1);
        phone.key(53);
        assertEquals(6, phone.getInt("roomMode"));
        assertTrue(phone.flag("eventFlags", 49));
        phone.key(53);
        assertEquals(1, phone.getInt("roomMode"));
        assertEquals(5, phone.getInt("subStep"));
        assertEquals("duiHua.txt line 42", phone.get("dialogText").toString());
        phone.key(53);
        assertEquals(6, phone.getInt("subStep"));
        assertTrue(phone.flag("eventFlags", 38));
        phone.key(53);
        assertEquals(7, phone.getInt("subStep"));
        assertEquals("duiHua.txt line 45", phone.get("dialogText").toString());
        phone.key(53);
        assertEquals(4, phone.getInt("roomMode"));
        assertTrue(phone.is("fightActive"));
        // The loop has no cap; yardFight returns only once event flag 76 is set, so both callers
        // start from the same point of the fight.
        while (!phone.flag("eventFlags", 76)) {
            phone.frames(1);
        }
        return phone;
    }

    private static void untilSceneTimer(Phone phone, int value) throws Exception {
        // Capped at 300 frames and without an assert, so each caller checks the scene's state
        // itself after the wait.
        for (int i = 0; i < 300 && phone.getInt("sceneTimer") < value; i++) {
            phone.frames(1);
        }
    }

    @Test
    public void yardFightWonLeadsToRoomNine() throws Exception {
        Phone phone = yardFight();
        RoomsSevenToElevenTest.attackUntilWon(phone);
        // Two frames after the win the room must be in scene mode 3.
        phone.frames(2);
        assertEquals(3, phone.getInt("roomMode"));
        untilSceneTimer(phone, 45);
        assertEquals("\u6cd5\u8d6b\u5fb7\uff01\u6cd5\u8d6b\u5fb7\uff01", phone.get("dialogText").toString());
        // the guards and the prisoner walk off, the camera pans right, then the scroll
        int cameraX = phone.getInt("cameraX");
        // Actor 1's Y and the camera are sampled at sceneTimer 45 so the walk-off can be checked
        // at 151: the actor 80 lower, the camera 104 further right.
        int actorY = phone.at("actorY", 1);
        untilSceneTimer(phone, 151);
        assertEquals(actorY + 80, phone.at("actorY", 1));
        assertEquals(cameraX + 104, phone.getInt("cameraX"));
        untilSceneTimer(phone, 181);
        // At sceneTimer 181 the scene ends in roomMode 2, where one confirm sets nextScene 9.
        assertEquals(2, phone.getInt("roomMode"));
        phone.key(53);
        phone.waitFor("nextScene", Integer.valueOf(9));
        phone.waitBuilt();
    }

    @Test
    public void yardFightLostEndsInTheEndPicture() throws Exception {
        Phone phone = yardFight();
        // With playerHp at 1 the next hit downs the player; the loop stops once playerStanding
        // turns false, capped at 1000 frames.
        phone.set("playerHp", Byte.valueOf((byte) 1));
        for (int i = 0; i < 1000 && phone.is("playerStanding"); i++) {
            phone.frames(1);
        }
        assertTrue(phone.is("opponentStanding"));
        untilSceneTimer(phone, 30);
        assertEquals("\u54c8\u6851 \uff01\u54c8\u6851 \uff01", phone.get("dialogText").toString());
        untilSceneTimer(phone, 66);
        // Flag 6, set by sceneTimer 66, leads two frames later to endImage being loaded.
        assertTrue(phone.flag("flags", 6));
        phone.frames(2);
        assertNotNull(phone.get("endImage"));
    }

    @Test
    public void yardFirstVisitLeadsToRoomTen() throws Exception {
        Phone phone = Phone.newGame();
        phone.set("frameDelay", Long.valueOf(5));
        // Two confirms pass the new game's opening, after which the game itself moves on to scene
        // 2.
        phone.key(53);
        phone.key(53);
        phone.waitFor("nextScene", Integer.valueOf(2));
        phone.waitBuilt();
        // Reached this way the yard keeps yardVisits at 0 after its build; yardFight instead
        // presets 0 so the build makes it 1.
        assertEquals(0, phone.getInt("yardVisits"));
        assertEquals(3, phone.getInt("roomMode"));
        // Confirms page the scene until roomMode leaves 3; it must land on 2, where one more
        // confirm sets nextScene 10.
        while (phone.getInt("roomMode") == 3) {
            phone.key(53);
        }
        assertEquals(2, phone.getInt("roomMode"));
        phone.key(53);
        assertEquals(10, phone.getInt("nextScene"));
        phone.waitBuilt();
        assertEquals(0, phone.getInt("roomMode"));
    }

    /** In the toilet with the extinguisher, facing up at (x, y): uses it and digs until the end. */
    private static Phone digInTheToilet(int x, int y) throws Exception {
        Phone phone = inRoom(3, null, (short) 0);
        phone.set("frameDelay", Long.valueOf(5));
        // Item 17 is given directly, then key 48 opens the inventory on it, as the only held item,
        // and two confirms use it.
        SystemsTest.own(phone, 17);
        SystemsTest.standAt(phone, x, y, 3);
        phone.key(48);
        assertEquals(17, phone.getInt("focusIndex"));
        phone.key(53);
        phone.key(53);
        assertEquals(9, phone.getInt("roomMode"));
        assertTrue(phone.flag("eventFlags", 28));
        // The dig presses start only once sceneTimer has passed 20.
        while (phone.getInt("sceneTimer") <= 20) {
            phone.frames(1);
        }
        while (phone.getInt("roomMode") == 9) {
            // Each round presses confirm once, then runs frames until digProgress moves or mode 9
            // ends.
            int progress = phone.getInt("digProgress");
            phone.key(53);
            while (phone.getInt("digProgress") == progress && phone.getInt("roomMode") == 9) {
                phone.frames(1);
            }
            // Before the next press alarmLevel must fall to 40 or lower;
            // roomElevenDigLostBringsTheGuard digs without such a wait and ends with the guard.
            while (phone.getInt("alarmLevel") > 40 && phone.getInt("roomMode") == 9) {
                phone.frames(1);
            }
        }
        return phone;
    }

    @Test
    public void toiletPipeDigWithTheExtinguisherIsWon() throws Exception {
        Phone phone = digInTheToilet(128, 48);
        assertEquals(0, phone.getInt("roomMode"));
        // A won dig leaves digProgress at 60 with event flag 28 cleared, and interactMode at 2.
        assertEquals(60, phone.getInt("digProgress"));
        assertFalse(phone.flag("eventFlags", 28));
        assertEquals(2, phone.getInt("interactMode"));
        phone.frames(2);
        // Achievement 0 is set within two frames of the win.
        assertTrue(phone.flag("achievements", 0));
    }

    @Test
    public void toiletPipeDigWonFacingAwayFromTheDoorShowsNoPromptAndKeepsDrawing() throws Exception {
        // The dig's second spot lies in the door row, which is examined facing right only.
        Phone phone = digInTheToilet(108, 40);
        assertEquals(60, phone.getInt("digProgress"));
        assertEquals(2, phone.getInt("interactMode"));
        // At (108, 40) the win still leaves interactMode 2, yet no yes/no is open and frames keep
        // drawing; key 21 returns interactMode to 0.
        assertTrue(phone.frameDrawn());
        assertFalse(phone.is("yesNoOpen"));
        phone.key(21);
        assertEquals(0, phone.getInt("interactMode"));
    }

    @Test
    public void yesAtTheDugToiletPlaysTheEscapeEndingThenTheTitle() throws Exception {
        Phone phone = inRoom(3, null, (short) 0);
        // the dig already won
        phone.set("digProgress", Byte.valueOf((byte) 60));
        SystemsTest.examineAndAnswerYes(phone, 136, 48, 3);
        assertEquals(0, phone.getInt("nextScene"));
        assertTrue(phone.is("ending"));
        // The ending's text shows at subStep 800 and changes at 801.
        phone.waitFor("subStep", Integer.valueOf(800));
        assertTrue(phone.is("dialogActive"));
        // Only the first nine characters are compared, as the page goes on past them.
        assertEquals("\u5728\u540e\u6765\u7684\u8fd130\u5e74\u4e2d",
                phone.get("dialogText").toString().substring(0, 9));
        phone.waitFor("subStep", Integer.valueOf(801));
        assertTrue(phone.get("dialogText").toString().startsWith("\u6c99\u6f20\u738b\u56fd\u4e07\u5c81"));
        phone.waitFor("ending", Boolean.FALSE);
        assertFalse(phone.is("dialogActive"));
        // Once the ending clears, flag 4 must appear within 100 frames, with sceneTimer past 45
        // and nextScene still 0.
        for (int i = 0; i < 100 && !phone.flag("flags", 4); i++) {
            phone.frames(1);
        }
        assertTrue(phone.flag("flags", 4));
        assertEquals(0, phone.getInt("nextScene"));
        assertTrue(phone.getInt("sceneTimer") > 45);
    }
}
