/*
 * Drives rooms 7, 9, 10 and 11 and their exits to the corridor through the Phone harness and
 * SystemsTest helpers. inRoom passes the new game's opening with two confirms and then enters a
 * room. laterVisit and fromCorridor preset visit counters, or the entrance door, before enter, so
 * the build takes a later-visit or through-a-door branch. Fights share fightTheElder and
 * attackUntilWon, the latter also called by the yard test in RoomsOneToThreeTest, and the two dig
 * tests share startDig. Most waits on the game are capped by a frame or press count and checked by
 * asserts afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rooms 7 (elder cell), 9 (interrogation), 10 (dark room) and 11 (storage). */
public class RoomsSevenToElevenTest {

    /** A new game with its opening line read, then the given room built, in free play. */
    private static Phone inRoom(int room) throws Exception {
        Phone phone = Phone.newGame();
        phone.key(53);
        phone.key(53);
        // Unlike RoomsOneToThreeTest.inRoom, no visit counter is preset, so each room is built as
        // the game's counters stand after the opening.
        phone.enter(room);
        return phone;
    }

        /** Lets frames pass until a field holds a value, at most n frames. */
    private static void framesUntil(Phone phone, String name, int value, int n) throws Exception {
        // The field is checked before each frame, so one already at value costs no frame; the
        // assert message names the field, so a timeout shows which wait failed.
        for (int i = 0; i < n && phone.getInt(name) != value; i++) {
            phone.frames(1);
        }
        assertEquals(name, value, phone.getInt(name));
    }

    /** Opens the inventory on the first held item and uses it where the player stands. */
    private static void useHeldItem(Phone phone, int item) throws Exception {
        phone.key(48);
        // Focus starts on the first held item, so this assert holds only when the given item is
        // the first one held; the two confirms then apply it where the player stands.
        assertEquals(item, phone.getInt("focusIndex"));
        phone.key(53);
        phone.key(53);
    }

    /** Confirms dialogue pages while roomMode keeps a value. */
    private static void readWhile(Phone phone, int mode) throws Exception {
        // At most 30 presses and no assert; callers check roomMode themselves after it changes.
        for (int i = 0; i < 30 && phone.getInt("roomMode") == mode; i++) {
            phone.key(53);
        }
    }

    /** Room 7 with the elder's talk list opened by confirm and 打架 chosen: the fight is on. */
    private static Phone fightTheElder() throws Exception {
        Phone phone = inRoom(7);
        // Confirming at (72, 70) facing 1 opens the talk list: roomMode 3 with event flag 49.
        SystemsTest.standAt(phone, 72, 70, 1);
        phone.key(53);
        assertTrue(phone.flag("eventFlags", 49));
        assertEquals(3, phone.getInt("roomMode"));
        // One down press moves talkMenuCursor from 0 to 16; SystemsTest's three presses reach 48,
        // so each step is 16.
        phone.key(56);
        assertEquals(16, phone.getInt("talkMenuCursor"));
        phone.key(53);
        assertTrue(phone.is("fightActive"));
        assertEquals(4, phone.getInt("roomMode"));
        // No cap here; the fight is handed back only after event flag 76 is set, with both
        // fighters still standing.
        while (!phone.flag("eventFlags", 76)) {
            phone.frames(1);
        }
        assertTrue(phone.is("playerStanding"));
        assertTrue(phone.is("opponentStanding"));
        return phone;
    }

    /** Attacks from the command menu whenever the gauge allows, until the foe is down. */
    static void attackUntilWon(Phone phone) throws Exception {
        // opponentHp is cut to 3 first, so a few hits end the fight within the 1000-frame cap.
        phone.set("opponentHp", Byte.valueOf((byte) 3));
        for (int i = 0; i < 1000 && phone.is("opponentStanding"); i++) {
            // Confirm is pressed only when playerGauge is at least 13, neither an opponent attack
            // nor a pending action is under way, and the fight is active; otherwise that frame
            // just runs.
            if (phone.getInt("playerGauge") >= 13 && !phone.is("opponentAttacking") && !phone.is("actionPending")
                    && phone.is("fightActive")) {
                phone.key(53);
            }
            phone.frames(1);
        }
        assertFalse(phone.is("opponentStanding"));
        assertTrue(phone.is("playerStanding"));
    }

    @Test
    public void roomSevenFightFromTheTalkListIsWon() throws Exception {
        Phone phone = fightTheElder();
        // The command cursor starts at row 9 when the fight begins.
        assertEquals(9, phone.getInt("commandCursorY"));
        attackUntilWon(phone);
        phone.frames(2);
        // A win leaves attackBoost at 1; the lost fight below leaves it at 0.
        assertEquals(1, phone.getInt("attackBoost"));
        assertEquals(0, phone.getInt("roomMode"));
        assertFalse(phone.flag("eventFlags", 50));
        // After the win event flag 46 stays set, with flag 50 clear, until one confirm clears flag
        // 46 and ends the fight.
        assertTrue(phone.flag("eventFlags", 46));
        phone.key(53);
        assertFalse(phone.flag("eventFlags", 46));
        assertFalse(phone.is("fightActive"));
    }

    @Test
    public void roomSevenFightLostEndsInTheGameOverPicture() throws Exception {
        Phone phone = fightTheElder();
        phone.set("playerHp", Byte.valueOf((byte) 1));
        for (int i = 0; i < 1000 && phone.is("playerStanding"); i++) {
            phone.frames(1);
        }
        assertFalse(phone.is("playerStanding"));
        // The loss is shown from subStep -300, its text two frames later; one confirm then sets
        // flag 6 and the end picture follows.
        phone.waitFor("subStep", Integer.valueOf(-300));
        assertTrue(phone.is("dialogActive"));
        phone.frames(2);
        assertEquals("滚出我们的地盘", phone.get("dialogText").toString());
        assertEquals(0, phone.getInt("attackBoost"));
        phone.key(53);
        assertTrue(phone.flag("flags", 6));
        phone.frames(2);
        assertNotNull(phone.get("endImage"));
    }

    @Test
    public void theElderPaysForHisAttacksOnlyWithWhatHisGaugeHolds() throws Exception {
        Phone phone = fightTheElder();
        int attacks = 0;
        int gauge = phone.getInt("opponentGauge");
        // Each frame where opponentGauge falls counts as one attack; the loop stops after four, at
        // 2000 frames, or when the player falls, and the gauge must never read below 0.
        for (int i = 0; i < 2000 && attacks < 4 && phone.is("playerStanding"); i++) {
            phone.frames(1);
            int now = phone.getInt("opponentGauge");
            assertTrue("gauge " + now, now >= 0);
            if (now < gauge) {
                attacks++;
            }
            gauge = now;
        }
        assertEquals(4, attacks);
    }

    /** Opens the room-9 lock at the top-right marker: examine, then 是 on its question. */
    private static void openLock(Phone phone) throws Exception {
        // Answering yes at (120, 34) facing 3 opens the lock: roomMode 9 with event flag 36.
        SystemsTest.examineAndAnswerYes(phone, 120, 34, 3);
        assertEquals(9, phone.getInt("roomMode"));
        assertTrue(phone.flag("eventFlags", 36));
    }

    /** Dials the three digits of the selected row, from 2 each, with down (+1) and up (-1). */
    private static void dial(Phone phone, int a, int b, int c) throws Exception {
        int[] digits = {a, b, c};
        for (int i = 0; i < 3; i++) {
            // Each digit starts at 2, and at most one of the two loops runs: for 4 the first
            // presses down twice (2, 3, 4), for 1 the second presses up once, for 2 neither. Key
            // 54 then moves to the next digit.
            for (int d = 2; d < digits[i]; d++) {
                phone.key(56);
            }
            for (int d = 2; d > digits[i]; d--) {
                phone.key(50);
            }
            phone.key(54);
        }
    }

    @Test
    public void roomNineLockOpensOnFourFourOneThreeOneThree() throws Exception {
        Phone phone = inRoom(9);
        assertEquals(0, phone.getInt("interrogationVisits"));
        openLock(phone);
        // The lock cursor starts at X 61 on the upper row.
        assertEquals(61, phone.getInt("lockCursorX"));
        dial(phone, 4, 4, 1);
        // The right soft key steps to the lower row, then checks the code.
        phone.key(22);
        assertEquals(1, phone.getInt("lockRow"));
        dial(phone, 3, 1, 3);
        // codeDigits holds both rows, upper row first, so the six dialled digits read back in
        // order.
        byte[] digits = (byte[]) phone.get("codeDigits");
        assertEquals("[4, 4, 1, 3, 1, 3]", java.util.Arrays.toString(digits));
        // With the lower row dialled, key 22 checks the code; the right code clears flag 36 and
        // opens the first-visit talk at roomMode 1, subStep 0.
        phone.key(22);
        assertEquals(1, phone.getInt("roomMode"));
        assertEquals(0, phone.getInt("subStep"));
        assertTrue(phone.is("dialogActive"));
        assertFalse(phone.flag("eventFlags", 36));
        // The first-visit scene and its scroll follow; the room stays 9, now a later visit.
        readWhile(phone, 1);
        assertEquals(2, phone.getInt("roomMode"));
        phone.key(53);
        // The last confirm raises interrogationVisits to 1 and sets nextScene 9, so the same room
        // is built again as a later visit.
        assertEquals(1, phone.getInt("interrogationVisits"));
        assertEquals(0, phone.getInt("roomMode"));
        assertEquals(9, phone.getInt("nextScene"));
    }

    @Test
    public void roomNineFinancialDocumentsAreTakenAfterTheInterrogatorFight() throws Exception {
        Phone phone = Phone.newGame();
        phone.key(53);
        phone.key(53);
        // Presetting 0 makes the build raise interrogationVisits to 1, the later-visit branch with
        // the interrogator.
        phone.set("interrogationVisits", Short.valueOf((short) 0));
        phone.enter(9);
        assertEquals(1, phone.getInt("interrogationVisits"));
        phone.set("frameDelay", Long.valueOf(5));
        // Item 13 used at (36, 126) facing 1 sets event flag 11; one confirm and its pages then
        // start the fight in roomMode 4.
        SystemsTest.own(phone, 13);
        SystemsTest.standAt(phone, 36, 126, 1);
        useHeldItem(phone, 13);
        assertTrue(phone.flag("eventFlags", 11));
        phone.key(53);
        phone.frames(2);
        assertEquals(1, phone.getInt("roomMode"));
        readWhile(phone, 1);
        assertEquals(4, phone.getInt("roomMode"));
        assertTrue(phone.is("fightActive"));
        while (!phone.flag("eventFlags", 76)) {
            phone.frames(1);
        }
        attackUntilWon(phone);
        // The win swaps item 13 for item 37.
        assertEquals(1, SystemsTest.owned(phone, 37));
        assertEquals(0, SystemsTest.owned(phone, 13));
        // The talk after the fight returns to roomMode 1 within 100 frames, at subStep 5.
        framesUntil(phone, "roomMode", 1, 100);
        assertEquals(5, phone.getInt("subStep"));
        phone.frames(2);
        assertEquals("duiHua.txt line 103", phone.get("dialogText").toString());
        // At most five confirms; the talk must end with nextScene 1.
        for (int i = 0; i < 5 && phone.getInt("nextScene") == 9; i++) {
            phone.key(53);
        }
        assertEquals(1, phone.getInt("nextScene"));
    }

    /** A new game, then a room built as a later visit: its visit counter set to 0 before. */
    private static Phone laterVisit(String counter, int room) throws Exception {
        Phone phone = Phone.newGame();
        phone.key(53);
        phone.key(53);
        // darkRoomVisits is written as a Byte and the other counters as a Short, as fromCorridor
        // does too.
        if (counter.equals("darkRoomVisits")) {
            phone.set(counter, Byte.valueOf((byte) 0));
        } else {
            phone.set(counter, Short.valueOf((short) 0));
        }
        phone.enter(room);
        // The build raises the preset 0 to 1, so every caller gets the later-visit branch.
        assertEquals(1, phone.getInt(counter));
        return phone;
    }

    /** The summed red, green and blue of every pixel of an image. */
    private static long brightness(Object image) throws Exception {
        javax.microedition.lcdui.Image picture = (javax.microedition.lcdui.Image) image;
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] rgb = new int[w * h];
        // getRGB fills one packed ARGB int per pixel, row by row with scanlength w.
        picture.getRGB(rgb, 0, w, 0, 0, w, h);
        long sum = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is dropped and the three 8-bit channels summed: 0xFF102030 adds 16 + 32 + 48 =
            // 96. The total is a long because each pixel can add up to 765.
            sum += ((rgb[i] >> 16) & 255) + ((rgb[i] >> 8) & 255) + (rgb[i] & 255);
        }
        return sum;
    }

    @Test
    public void roomTenLampLitWithOilAndFireBrightensTheRoom() throws Exception {
        Phone phone = laterVisit("darkRoomVisits", 10);
        // The room's drawn buffer is measured before the lamp is lit, as the baseline for the
        // later comparison.
        long dark = brightness(phone.get("bufferImage"));
        // Item 29 used at (48, 36) facing 3 sets event flag 15 and is consumed; key 48 then brings
        // interactMode back to 0 before the second item.
        SystemsTest.own(phone, 29);
        SystemsTest.standAt(phone, 48, 36, 3);
        useHeldItem(phone, 29);
        assertTrue(phone.flag("eventFlags", 15));
        assertEquals(0, SystemsTest.owned(phone, 29));
        phone.key(48);
        assertEquals(0, phone.getInt("interactMode"));
        SystemsTest.own(phone, 12);
        useHeldItem(phone, 12);
        // Using item 12 leads to a rebuild; after it the player stands at (52, 32), event flags 14
        // and 46 are set, and the buffer is brighter than the baseline.
        phone.waitBuilt();
        assertTrue(phone.flag("eventFlags", 14));
        assertEquals(52, phone.getInt("playerX"));
        assertEquals(32, phone.getInt("playerY"));
        assertTrue(phone.flag("eventFlags", 46));
        assertTrue(brightness(phone.get("bufferImage")) > dark);
        // Bonus flag 0 must be set within 60 frames, by which time event flag 46 is cleared.
        for (int i = 0; i < 60 && !phone.flag("bonusFlags", 0); i++) {
            phone.frames(1);
        }
        assertTrue(phone.flag("bonusFlags", 0));
        assertFalse(phone.flag("eventFlags", 46));
    }

    @Test
    public void roomTenFirstVisitSceneEndsInTheCutsceneBackToRoomEight() throws Exception {
        Phone phone = inRoom(10);
        assertEquals(0, phone.getInt("darkRoomVisits"));
        SystemsTest.standAt(phone, 32, 112, 1);
        // Confirming at (32, 112) facing 1 starts a scene in roomMode 3 at subStep -6; after it
        // the description runs through interactMode 1 and 2 to the yes/no.
        phone.key(53);
        assertEquals(3, phone.getInt("roomMode"));
        assertEquals(-6, phone.getInt("subStep"));
        readWhile(phone, 3);
        assertEquals(0, phone.getInt("roomMode"));
        phone.key(53);
        assertEquals(1, phone.getInt("interactMode"));
        // The description's second page asks the question.
        phone.key(53);
        assertEquals(2, phone.getInt("interactMode"));
        phone.key(53);
        assertTrue(phone.is("yesNoOpen"));
        phone.key(53);
        // Yes starts a second scene that ends in roomMode 2 with eventState 1, where a confirm
        // leads to room 8 with event flag 50 set.
        assertEquals(3, phone.getInt("roomMode"));
        readWhile(phone, 3);
        assertEquals(2, phone.getInt("roomMode"));
        assertEquals(1, phone.getInt("eventState"));
        phone.key(53);
        phone.waitFor("nextScene", Integer.valueOf(8));
        phone.waitBuilt();
        assertTrue(phone.flag("eventFlags", 50));
        assertEquals(0, phone.getInt("roomMode"));
    }

    @Test
    public void roomElevenBarrierSlidesAndFreesTheBoxKey() throws Exception {
        Phone phone = inRoom(11);
        // The barrier starts at X 96 and must end 16 to the left, at 80, with event flag 46 set.
        assertEquals(96, phone.getInt("barrierX"));
        SystemsTest.standAt(phone, 112, 48, 5);
        // As with the workshop's block, a press undone by the collision pass is pressed again.
        for (int tries = 0; tries < 3 && !phone.flag("eventFlags", 46); tries++) {
            // Key 52 is held for up to 40 frames, until flag 46, then released with two frames
            // run; at most three tries.
            phone.press(52);
            for (int i = 0; i < 40 && !phone.flag("eventFlags", 46); i++) {
                phone.frames(1);
            }
            phone.release(52);
            phone.frames(2);
        }
        assertEquals(80, phone.getInt("barrierX"));
        assertTrue(phone.flag("eventFlags", 46));
        // After the slide one confirm sets event flag 31 and gives item 41.
        phone.key(53);
        assertTrue(phone.flag("eventFlags", 31));
        assertEquals(1, SystemsTest.owned(phone, 41));
    }

    /** Room 11 with the hammer used on the wall: the dig minigame, past its rules card. */
    private static Phone startDig() throws Exception {
        Phone phone = inRoom(11);
        phone.set("frameDelay", Long.valueOf(5));
        // Item 20 is given directly, then used at (16, 90) in idle sequence 5.
        SystemsTest.own(phone, 20);
        SystemsTest.standAt(phone, 16, 90, 5);
        Object player = phone.get("player");
        // The player's public flip field is set through reflection, and two frames run so the game
        // sees it before the item is used.
        player.getClass().getField("flip").setBoolean(player, true);
        phone.frames(2);
        useHeldItem(phone, 20);
        assertEquals(9, phone.getInt("roomMode"));
        assertTrue(phone.flag("eventFlags", 28));
        // As in the toilet, the dig is left to run past sceneTimer 20 before any dig.
        while (phone.getInt("sceneTimer") <= 20) {
            phone.frames(1);
        }
        return phone;
    }

    @Test
    public void roomElevenDigWonOpensTheWallThenOffersToSave() throws Exception {
        Phone phone = startDig();
        while (phone.getInt("roomMode") == 9) {
            phone.dig();
            // After each dig the loop waits for alarmLevel to fall to 48 or lower; without this
            // wait the dig below ends with the guard.
            while (phone.getInt("alarmLevel") > 48 && phone.getInt("roomMode") == 9) {
                phone.frames(1);
            }
        }
        phone.frames(2);
        // Two frames after the win the room is in scene mode 6 with event flag 9 set and item 20
        // consumed.
        assertEquals(6, phone.getInt("roomMode"));
        assertTrue(phone.flag("eventFlags", 9));
        assertEquals(0, SystemsTest.owned(phone, 20));
        // The scene's text starts within 100 frames; its pages end in roomMode 2, where a confirm
        // opens the save prompt.
        for (int i = 0; i < 100 && !phone.is("dialogActive"); i++) {
            phone.frames(1);
        }
        readWhile(phone, 6);
        assertEquals(2, phone.getInt("roomMode"));
        phone.key(53);
        assertTrue(phone.is("savePromptOpen"));
        // With the wall open barrierY reads 96 and roomMode is back to 0 while the prompt is
        // shown.
        assertEquals(96, phone.getInt("barrierY"));
        assertEquals(0, phone.getInt("roomMode"));
        // Key 22 asks to confirm the save and sets flag 8; key 21 then closes both the
        // confirmation and the prompt.
        phone.key(22);
        assertTrue(phone.is("confirmSave"));
        assertTrue(phone.flag("flags", 8));
        phone.key(21);
        assertFalse(phone.is("savePromptOpen"));
        assertFalse(phone.is("confirmSave"));
    }

    @Test
    public void roomElevenDigLostBringsTheGuard() throws Exception {
        Phone phone = startDig();
        // Digging with no wait for the alarm ends in scene mode 6 with event flag 9 clear; this
        // loop has no cap.
        while (phone.getInt("roomMode") == 9) {
            phone.dig();
        }
        assertEquals(6, phone.getInt("roomMode"));
        assertFalse(phone.flag("eventFlags", 9));
        // The guard's line shows from subStep -300, and one confirm sets flag 6.
        phone.waitFor("subStep", Integer.valueOf(-300));
        phone.frames(2);
        assertEquals("你在做什么！？ 想逃跑，没门！", phone.get("dialogText").toString());
        phone.key(53);
        assertTrue(phone.flag("flags", 6));
    }

    /** Stands at a door, examines it, answers 是, and arrives in the corridor at a spawn. */
    private static void leave(Phone phone, int x, int y, int sequence, int spawnX, int spawnY) throws Exception {
        Object player = phone.get("player");
        // flip is cleared before standing, the opposite of startDig.
        player.getClass().getField("flip").setBoolean(player, false);
        SystemsTest.standAt(phone, x, y, sequence);
        // The first confirm opens the popup, the second examines the door, setting event flag 35
        // and asking yes/no, and the third answers yes, leading to corridor scene 12.
        phone.key(53);
        assertEquals(1, phone.getInt("interactMode"));
        phone.key(53);
        assertTrue(phone.flag("eventFlags", 35));
        assertTrue(phone.is("yesNoOpen"));
        phone.key(53);
        phone.waitFor("nextScene", Integer.valueOf(12));
        phone.waitBuilt();
        assertEquals(spawnX, phone.getInt("playerX"));
        assertEquals(spawnY, phone.getInt("playerY"));
    }

    /**
     * A new game with visits to the corridor and rooms 9 and 10 behind it, then a room built in
     * free play as entered through a corridor door.
     */
    private static Phone fromCorridor(int room, int door) throws Exception {
        Phone phone = Phone.newGame();
        phone.key(53);
        phone.key(53);
        // corridorVisits 1 and the two presets of 0 are all written before the room is built;
        // entranceIndex is the corridor door the room is entered through.
        phone.set("corridorVisits", Short.valueOf((short) 1));
        phone.set("interrogationVisits", Short.valueOf((short) 0));
        phone.set("darkRoomVisits", Byte.valueOf((byte) 0));
        phone.set("entranceIndex", Byte.valueOf((byte) door));
        phone.enter(room);
        return phone;
    }

    @Test
    public void eachRoomsDoorLeadsBackToItsCorridorDoor() throws Exception {
        // Room 7 as entered through the corridor's lower-row door 14.
        Phone phone = fromCorridor(7, 14);
        leave(phone, 80, 34, 3, 1000, 268);
        // Each pair starts a new game, so nothing from one room's exit carries into the next.
        phone = fromCorridor(9, 13);
        leave(phone, 142, 120, 5, 1104, 484);
        phone = fromCorridor(10, 6);
        leave(phone, 76, 140, 1, 1216, 224);
        phone = fromCorridor(11, 5);
        leave(phone, 72, 140, 1, 1120, 224);
    }
}
