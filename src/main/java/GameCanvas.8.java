/*
 * Draws an inventory screen and settles pending combine and use requests in a single pass of
 * drawScreen. It builds a frame from tiles cut out of one background image, can show a
 * four-command bar, and shows up to three owned item icons taken from a sprite sheet. It also
 * shows the focused item's name and count, and its description when dragging is set. After that it
 * checks a combine pair and then a use request against the scene number, player position and
 * stage, and updates item states, counts and flags. The static flag arrays and text buffers are
 * shared state. Every array and screenGraphics must be set up before the first call, because
 * nothing here checks them for null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold inventory and interaction state that drawScreen reads and rewrites on each
 * frame. Static fields hold images, text buffers and flag arrays that are the same for every
 * instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public byte pendingAction = -1;
  public int textOffsetY = 0;

  public byte phase = 0;

  public byte subPhase = 0;
  public boolean paused2 = false;

  public boolean busy = false;

  public boolean forceEnd = false;

  /**
   * The screen is 176 by 204 pixels, but several clips below are hard-coded to 176 by 208.
   */
  public static int screenWidth = 0xb0;

  public static int screenHeight = 0xcc;

  public static int pendingSlot = -1;

  /**
   * drawScreen writes only index 3 of this array.
   */
  public static boolean[] achievements;

  /**
   * Per-item ownership, indexed like counts. A value of 1 means the item is owned and drawn in the
   * strip. The scans below read 48 entries, so the array needs at least that many.
   */
  public byte[] objectStates;

  /**
   * Quantity held of each item, using the same index as objectStates. The arrow scans run to
   * counts.length, but the icon scans stop at 48.
   */
  public byte[] counts;

  public short selectedItem = -1;

  public short actionCode = -1;

  public boolean blinkOn = false;

  /**
   * Holds the itemTypes position found for the focused item, so the description lookup can reuse
   * it as lastKey + 199.
   */
  public short lastKey = 0;
  /**
   * The description buffer. It is read after loadDialog calls whose second argument is 1, and set
   * to null whenever the menu closes.
   */
  public static StringBuffer dialogText;
  /**
   * The name buffer. It is read after loadDialog calls whose second argument is 2.
   */
  public static StringBuffer messageText;

  /**
   * One row per item, shifted by one: row i+1 describes item i. Each row holds the sheet x, sheet
   * y, width and height of the icon inside overlayImage. Row 0 is zeroed on the first frame.
   */
  public byte[][] itemInfo;

  public boolean dialogActive = false;

  public byte dialogStep = 0;

  public byte phase2 = 1;

  public short subStep = 0;

  public boolean hasItem = false;

  /**
   * Left edge of the 39-pixel highlight behind the command labels. The starting value of 8 puts it
   * under the first label, which is at x 13.
   */
  public short cursorPos = 8;

  /**
   * While true, the next drawScreen clears both text buffers, patches several itemInfo rows and
   * picks the first owned item as the focus.
   */
  public boolean firstFrame = true;

  /**
   * Index of the item in the first strip slot, whose name and count are shown. The value -1 means
   * none. Every successful use sets it back to 0.
   */
  public int focusIndex = -1;

  /**
   * While true, the focused item's description is drawn. It is forced to false whenever nothing is
   * owned.
   */
  public boolean dragging = false;

  public byte interactMode;
  public byte charmLevel;

  /**
   * The two item indices tested by the recipes while unlocked[52] is set. Each recipe accepts them
   * in either order.
   */
  public byte combineA;

  public byte combineB;

  public static int nextScene = 0;

  /**
   * Most frame and strip drawing goes to this static target. Text and command-bar drawing goes to
   * the g parameter, so both must point at the same surface for one coherent frame.
   */
  public static Graphics screenGraphics;

  public boolean digging;

  public Animation player;

  public Animation effectF;

  /**
   * Loaded lazily from /res/pic/5.png. Its tiles are cut out through clip windows to build the
   * frame.
   */
  public static Image backgroundImage;

  /**
   * The item sprite sheet, loaded lazily from /res/pic/8.png.
   */
  public static Image overlayImage;

  /**
   * Player position in pixels. The use checks compare it with windows that are mostly built from
   * multiples of 16.
   */
  public int playerX;

  public int playerY;

  /**
   * Shared flag array addressed by fixed indices. drawScreen reads and writes indices up to 81, so
   * it needs at least 82 entries.
   */
  public static boolean[] unlocked;

  /**
   * Paints everything in a fixed order: frame, command bar, arrows, icons, name, count and
   * description, then combine and use results, then phase messages. Later steps draw over earlier
   * ones, so a result box always sits above the inventory. Each call can also consume or grant
   * items, which makes the method mutate state as well as paint.
   */
  public final void drawScreen(Graphics g) {
    try {
      // A failed load is ignored. The field stays null, so the next call tries again.
      if (backgroundImage == null) {
        backgroundImage = Image.createImage("/res/pic/5.png");
      }
    } catch (Exception exception) {
    }
    clearImageCache();
    // Clears the whole screen to black before anything is drawn.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    // Frames the top band. The same call with y set to screenHeight - 32 frames the bottom item
    // strip.
    drawBorderGrid(2, 0xb, 0, 0, g);
    // Draws the command bar, with labels meaning use, investigate, combine and cancel. They sit 41
    // pixels apart, and the highlight at cursorPos is drawn under them first.
    if (unlocked[71]) {
      g.setColor(0xffff);
      g.fillRect(cursorPos, 8, 39, 20);
      g.setColor(16777215);
      g.drawString("使用", 13, 9, 20);
      g.drawString("调查", 54, 9, 20);
      g.drawString("组合", 95, 9, 20);
      g.drawString("取消", 136, 9, 20);
    }
    g.setColor(0xffffff);
    int i2 = 0;
    // Each tile is cut out by clipping a window and drawing the whole image offset, so the window
    // shows source pixel (clipX - drawX, clipY - drawY). Here, a clip at (0,32) with the image
    // drawn at (-48,32) shows source (48,0).
    screenGraphics.setClip(0, 32, 16, 16);
    screenGraphics.drawImage(backgroundImage, -48, 32, 0x14);
    screenGraphics.setClip(16, 32, 16, 16);
    screenGraphics.drawImage(backgroundImage, -48, 32, 0x14);
    // For column x = (2+i)*16 the image is drawn at x - 64, so every column repeats the same 16 by
    // 5 strip from source (64,6).
    for(i2 = 0; i2 < 7; ++i2) {
      screenGraphics.setClip((2 + i2) * 16, 38, 16, 5);
      screenGraphics.drawImage(backgroundImage, -64 + (2 + i2) * 16, 32, 0x14);
    }
    screenGraphics.setClip(144, 32, 16, 16);
    screenGraphics.drawImage(backgroundImage, 80, 16, 0x14);
    screenGraphics.setClip(160, 32, 16, 16);
    screenGraphics.drawImage(backgroundImage, 112, 0, 0x14);
    screenGraphics.setClip(159, 48, 16, 16);
    screenGraphics.drawImage(backgroundImage, 95, 16, 0x14);
    // The right edge clip at x 164 uses a draw y that is always the clip y minus 32. Every segment
    // therefore repeats source (69,32), five pixels wide.
    for(i2 = 0; i2 < 8; ++i2) {
      screenGraphics.setClip(164, (2 + i2) * 16 + 32, 5, 16);
      screenGraphics.drawImage(backgroundImage, 95, -32 + (2 + i2) * 16 + 32, 0x14);
    }
    screenGraphics.setClip(0, 48, 16, 16);
    screenGraphics.drawImage(backgroundImage, -48, 32, 0x14);
    // Left edge: a clip at x 7 with the image at -48 and a y offset of -16 repeats a 6-pixel strip
    // from source (55,16).
    for(i2 = 0; i2 < 8; ++i2) {
      screenGraphics.setClip(7, (2 + i2) * 16 + 32, 6, 16);
      screenGraphics.drawImage(backgroundImage, -48, -16 + (2 + i2) * 16 + 32, 0x14);
    }
    // The bottom edge repeats source (64,6) across eleven columns at y 178.
    for(i2 = 0; i2 < 11; ++i2) {
      screenGraphics.setClip((0 + i2) * 16, 178, 16, 5);
      screenGraphics.drawImage(backgroundImage, -64 + (0 + i2) * 16, 172, 0x14);
    }
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    screenGraphics.setColor(0);
    // These black fills mask the frame corners and the strip below the bottom edge.
    screenGraphics.fillRect(0, 170, 7, 20);
    screenGraphics.fillRect(169, 170, 8, 20);
    screenGraphics.fillRect(0, 182, 176, 6);
    drawBorderGrid(2, 0xb, 0, screenHeight - 32, g);
    // arrow hints when more items lie to the right or left
    for(i2 = focusIndex + 1; i2 < counts.length; ++i2) {
      // A right arrow is drawn only if some later item has a positive count. The break stops the
      // scan at the first one. With focusIndex at -1, the scan covers the whole array.
      if (counts[i2] > 0) {
        screenGraphics.setColor(-1997694968);
        screenGraphics.fillTriangle(151, screenHeight - 32 + 5 + 5, 151 + 10, screenHeight - 32 + 5 + 5 + 5, 151, screenHeight - 32 + 5 + 5 + 5 + 5);
        screenGraphics.setColor(16777215);
        break;
      }
    }
    // Mirror of the scan above: the first earlier item with a count draws a left-pointing arrow at
    // x 15 to 25. With focusIndex at 0 or -1, the loop body never runs.
    for(i2 = focusIndex - 1; i2 > -1; --i2) {
      if (counts[i2] > 0) {
        screenGraphics.setColor(-1997694968);
        screenGraphics.fillTriangle(25, screenHeight - 32 + 5 + 5, 25 - 10, screenHeight - 32 + 5 + 5 + 5, 25, screenHeight - 32 + 5 + 5 + 5 + 5);


        screenGraphics.setColor(16777215);
        break;
      }
    }
    // The first slot's border is yellow by default, red under unlocked[69] and green under
    // unlocked[55]. Green wins when both flags are set because it is applied last.
    screenGraphics.setColor(0xffff00);
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    if (unlocked[69]) {
      screenGraphics.setColor(0xff0000);
    }
    if (unlocked[55]) {
      screenGraphics.setColor(65280);
    }
    // The 38 by 24 rectangle sits inside the first 42-pixel slot, which starts at x 25.
    screenGraphics.drawRect(27, screenHeight - 28, 38, 24);
    if (firstFrame) {
      firstFrame = false;
      messageText=null;
      dialogText=null;
      try {
        // Overwrites the icon rows for items 40, 41 and 42 and zeroes row 0. An index error is
        // logged and the rest of the first-frame setup still runs.
        itemInfo[0][0] = 0; itemInfo[0][1] = 0; itemInfo[0][2] = 0; itemInfo[0][3] = 0;
        itemInfo[41][0] = 94; itemInfo[41][1] = 15; itemInfo[41][2] = 9; itemInfo[41][3] = 14;
        itemInfo[42][0] = 43; itemInfo[42][1] = 17; itemInfo[42][2] = 18; itemInfo[42][3] = 21;
        itemInfo[43][0] = 89; itemInfo[43][1] = 74; itemInfo[43][2] = 16; itemInfo[43][3] = 23;
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println("13");
      }




      // Focus goes to the lowest owned index. If nothing is owned, focusIndex keeps its previous
      // value.
      for (i2 = 0; i2 < 48;++i2)
      {
        if (objectStates[i2] == 1)
        {
          focusIndex = i2;
          break;
        }
      }
    }
    int i3 = 0;
    try {
      if (overlayImage == null) {
        overlayImage = Image.createImage("/res/pic/8.png");
      }
    } catch (Exception e) {
      System.out.println("v600---1");
    }

    // draw up to three owned items starting at the focused one
    int i1;
    // Walks forward from focusIndex and draws owned items into slots 42 pixels apart, centred in a
    // 42 by 32 cell. For row 42 (18 by 21 at sheet 43,17) in slot 0 on this screen, the clip is x
    // = 12+25 = 37, y = 5+172 = 177. Drawing the sheet at (37-43, 177-17) puts the icon inside
    // that clip.
    for(i1 = focusIndex; i1 < 48 && focusIndex >= 0; ++i1) {
      if (objectStates[i1] == 1 && i3 < 3) {
        screenGraphics.setClip((42 - itemInfo[i1 + 1][2]) / 2 + 25 + i3 * 42, (32 - itemInfo[i1 + 1][3]) / 2 + (screenHeight - 32), itemInfo[i1 + 1][2], itemInfo[i1 + 1][3]);

        screenGraphics.drawImage(overlayImage, (42 - itemInfo[i1 + 1][2]) / 2 + 25 + i3 * 42 - itemInfo[i1 + 1][0], (32 - itemInfo[i1 + 1][3]) / 2 + (screenHeight - 32) - itemInfo[i1 + 1][1], 0x14);

        ++i3;
      } else if (i3 == 3) {
        break;
      }
    }

    screenGraphics.setColor(0xffffff);
    screenGraphics.setClip(0, 0, 176, 208);
    // The labels mean quantity and name. Their y values, 93 and 52, are where the values are drawn
    // further down.
    screenGraphics.drawString("数量： ", 20, 93, 20);
    screenGraphics.drawString("名称： ", 20, 52, 20);
    if (messageText == null) {
      unlocked[81] = true;
    }
    // Maps a list position to focusIndex + 1. The first matching position p selects name text 150
    // + p, and later description text 199 + p. For focusIndex 3, value 4 first appears at position
    // 3, giving 153 and 202; the later 4 at position 8 is never reached. The -1 entries can never
    // match, because focusIndex + 1 is at least 0.
    byte[] itemTypes = {0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7,
                        0x8, 0x4, 0x1, 0x9, 0xa, -1, 0xb, 0xc, 0x13,
                        0xd, 0x25, 0xe, 0x15, 0x11, 0x12, 0xf, 0x10,
                        0x14, 0x16, 0xb, 0x18, 0x1e, 0x19, 0x1a,
                        0x1b, 0x1c, 0x1d, 0x1f, 0x17, 0xb, 0x20, 13,
                        0x21, 14, 38, -1, 34, 40, 36, 38,
                        35, 39};

    boolean hasAnyItem = false;
    for (int i4 = 0; i4 < objectStates.length; i4++) {
      if (objectStates[i4] == 1) {
        hasAnyItem = true;

        break;
      }
    }
    int i5;
    // Flag-dependent special cases come before the table lookup. Item 8 under unlocked[22] gets
    // its name written directly, and unlocked[81] is cleared, which matches the rule used
    // elsewhere that this flag goes true when a buffer is null.
    if (unlocked[42] && focusIndex == 9)
    {

      loadDialog(162, 2);
    } else if (focusIndex == 40)
    {

      loadDialog(190, 2);
    } else if (focusIndex == 42)
    {

      loadDialog(196, 2);
    } else if (unlocked[44] && focusIndex == 7)
    {

      loadDialog(158, 2);
    } else if (unlocked[22] && focusIndex == 8)
    {
      messageText = null;
      messageText=new StringBuffer();
      messageText.append("试剂瓶");
      unlocked[81] = false;
    } else
    if (unlocked[17] && focusIndex == 10)
    {

      loadDialog(190, 2);
    } else if (unlocked[17] && focusIndex == 12)
    {

      loadDialog(188, 2);
    } else
    if ((unlocked[14] && focusIndex == 13))
    {

      loadDialog(190, 2);
    } else
    if (focusIndex != 41)
    {
      // Reached for every focus except 41, which is handled in the final else.
      for (i5 = 0; i5 < itemTypes.length; ++i5) {
        if (focusIndex + 1 == itemTypes[i5]) {
          lastKey = (short) i5;

          loadDialog(i5 + 150, 2);
          break;
        }
      }
    } else {

      loadDialog(168, 2);
    }
    if (hasAnyItem) {
      // Names of up to six characters fit on one line. Longer ones are split after the sixth
      // character, with the rest drawn 20 pixels lower.
      if (messageText.length() < 7) {
        screenGraphics.drawString(messageText.toString(), 60, 52, 20);
      } else {

        screenGraphics.drawString(messageText.toString().substring(0, 6), 60, 52, 20);

        screenGraphics.drawString(messageText.toString().substring(6, messageText.length()), 60, 72, 20);
      }




      // The count comes from the same index as the name, so it follows focusIndex even when that
      // item's count has dropped to zero.
      screenGraphics.drawString(counts[focusIndex] + "", 60, 93, 20);
    } else {
      dragging = false;
    }
    if (dragging) {
      // This one combination of focus, dialog step and scene records achievement 3, closes the
      // description and item selection, and starts a dialog at subStep 200.
      if (focusIndex == 38 && dialogStep == 2 && nextScene == 5) {
        achievements[3] = true;



        dialogStep = 0;
        dragging = false;
        hasItem = false;
        interactMode = 0;
        phase2 = 1;
        subStep = 200;
        dialogActive = true;
      }
      if (dialogText == null) {
        unlocked[81] = true;
      }

      // The description chain mirrors the name chain, but the conditions come in a different
      // order, and item 17 has its own text. The fallback reuses lastKey, so lastKey must have
      // been set by the name lookup on this frame.
      if (unlocked[42] && focusIndex == 9)
      {
        loadDialog(211, 1);
      } else if (unlocked[44] && focusIndex == 7)
      {

        loadDialog(252, 1);
      } else if (focusIndex == 40)
      {

        loadDialog(225, 1);
      } else if (unlocked[22] && focusIndex == 8)
      {
        // Like the name override above, this fills the buffer directly and clears unlocked[81].
        dialogText = null;
        dialogText=new StringBuffer();
        dialogText.append("用于盛放溶液");
        unlocked[81] = false;
      } else if (focusIndex == 42)
      {

        loadDialog(245, 1);
      } else if (unlocked[17] && focusIndex == 10)
      {

        loadDialog(235, 1);
      } else if (unlocked[17] && focusIndex == 12)
      {

        loadDialog(237, 1);
      } else if (unlocked[14] && focusIndex == 13)
      {

        loadDialog(239, 1);
      } else if (focusIndex == 41)
      {

        loadDialog(217, 1);
      } else if (focusIndex == 17)
      {

        loadDialog(280, 1);
      } else
      {

        loadDialog(lastKey + 199, 1);
      }
      // Extra clauses are appended only when the loaded text is short. For this one, a
      // ten-character text grows to 21 characters, so on the next frame the length check fails and
      // the clause is not appended again.
      if (focusIndex == 0 && dialogText.length() <= 10) {
        dialogText.append("，正好可以用来包裹烟丝");
      }
      if ((focusIndex == 3 && dialogText.length() <= 19)) {
        dialogText.append("，这些烟丝要重新包裹才能派上用场");
      }

      // This clause depends on the scene as well as the item: it is added to item 8's description
      // only in scene 4.
      if ((focusIndex == 8 && nextScene == 4) &&
              dialogText.length() <= (10 + 8)) {
        dialogText.append("，要是有热水就好办了");
      }
      g.setClip(0, 0, 176, 208);

      i5 = 0;
      g.setColor(16777215);

      drawDialogText(g, 1, 65 + 25, 4 + 1, ~0x24);
    }
    // combine the two chosen items
    if (unlocked[52]) {
      // Recipe pattern: on the first frame with unlocked[51] false, one of each input is consumed,
      // an input whose count hits 0 loses its owned state, the result is granted and focused, and
      // unlocked[51] is set. Later redraws only repeat the message, so the items change once.
      // Example: 0 with 3 turns counts[0] and counts[3] down by one and counts[1] up by one, and
      // focuses item 1.
      if ((combineA == 0 && combineB == 3)
          || (combineA == 3 && combineB == 0)) {
        g.setClip(0, 0, 176, 208);


        drawMessage("获得自制香烟");

        if (!unlocked[51]) {
          unlocked[51] = true;
          messageText=null;
          focusIndex = 1;
          --counts[0];
          if (counts[0] == 0) {
            objectStates[0] = 0;
          }
          --counts[3];
          if (counts[3] == 0) {
            objectStates[3] = 0;
          }
          objectStates[1] = 1;
          ++counts[1];
        }
        if(messageText == null){
          unlocked[81]=true;
        }
      }
      else if (unlocked[44]&& ((combineA == 7
                                               && combineB == 8) ||
                                              (combineA == 8
                                               && combineB == 7))) {
        // Needs unlocked[44]. Items 7 and 8 combine into item 9, which is focused afterwards.
        drawMessage("获得未经调查的香料罐");
        if (!unlocked[51]) {
          unlocked[51] = true;
          messageText=null;
          focusIndex = 9;
          --counts[7];
          if (counts[7] == 0) {
            objectStates[7] = 0;
          }
          --counts[8];
          if (counts[8] == 0) {
            objectStates[8] = 0;
          }
          objectStates[9] = 1;
          ++counts[9];
        }
        if(messageText == null){
          unlocked[81]=true;

        }
      }
      else if (unlocked[42]&& ((combineA == 4
                                               && combineB == 9) ||
                                              (combineA == 9
                                               && combineB == 4))) {
        // Needs unlocked[42], which is also the flag that changes item 9's name and description
        // above. Items 4 and 9 produce item 5.
        drawMessage("获得拌香料的牛肉");
        if (!unlocked[51]) {
          unlocked[51] = true;
          messageText=null;
          focusIndex = 5;
          --counts[4];
          if (counts[4] == 0) {
            objectStates[4] = 0;
          }
          --counts[9];
          if (counts[9] == 0) {
            objectStates[9] = 0;
          }
          objectStates[5] = 1;
          ++counts[5];
        }
        if(messageText == null){
          unlocked[81]=true;

        }
      }
      else if ((combineA == 14
                                               && combineB == 31) ||
                                              (combineA == 31
                                               && combineB == 14)) {
        // Items 14 and 31 produce item 15. No flag is required.
        drawMessage("获得干净的羊皮纸");
        if (!unlocked[51]) {
          unlocked[51] = true;
          messageText=null;
          focusIndex = 15;
          --counts[14];
          if (counts[14] == 0) {
            objectStates[14] = 0;
          }
          --counts[31];
          if (counts[31] == 0) {
            objectStates[31] = 0;
          }
          objectStates[15] = 1;
          ++counts[15];
        }
        if(messageText == null){
          unlocked[81]=true;
        }
      }
      else if ((combineA == 15
                                               && combineB == 22) ||
                                              (combineA == 22
                                               && combineB == 15)) {
        // Only item 15 is consumed here. Item 22 keeps its count and state while item 19 is
        // granted.
        drawMessage("获得可以读懂的羊皮纸");

        if (!unlocked[51]) {
          unlocked[51] = true;
          messageText=null;
          focusIndex = 19;
          --counts[15];
          if (counts[15] == 0) {
            objectStates[15] = 0;
          }
          objectStates[19] = 1;
          ++counts[19];
        }
        if(messageText == null){
          unlocked[81]=true;

        }
      }
      else {
        // For any pair without a recipe, unlocked[51] is still set, and a framed box shows a
        // message meaning the items cannot be combined.
        unlocked[51] = true;


        g.setClip(0, 0, 176, 208);

        drawBorderGrid(2, 6, 40, 88, g);

        g.drawString("无法组合", 64, 96, 20);
      }
    }
    // use the focused item at the player's current position
    if (unlocked[54]) {
      // Each branch needs a scene number, a focused item, a player position window and a stage
      // check, and the first one that matches wins. Here the window is x 68 to 88 and y 88 to 112.
      // Every successful branch clears unlocked[54], so the use is handled on one frame only. Most
      // branches also clear unlocked[71] and unlocked[69], which hides the command bar and drops
      // the red border.
      if (nextScene == 8 && actionCode == 1 && focusIndex == 1 &&
          playerX >= 4 * 16 + 4 && playerX <= 88 &&
          playerY >= 5 * 17 + 3 && playerY <= 7 * 16 && isStage(3)) {
        dialogStep = 0;
        unlocked[54] = false;
        dialogActive = true;
        interactMode = 0;
        phase2 = 1;
        subStep = 2;
        --counts[1];
        focusIndex = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        blinkOn = true;
        if (counts[1] == 0) {
          objectStates[1] = 0;
        }
      } else if ((nextScene == 4 && selectedItem == 0 && focusIndex == 1 &&
                  player.flip)
                 && (playerX >= 36 && playerX <= 44) &&
                 (playerY >= 256 && playerY <= 280) &&
                 (isStage(5))) {
        // Same spot and facing as the next branch, but using item 1 sets forceEnd, whereas item 6
        // sets unlocked[56] and subStep 9.
        forceEnd = true;


        dialogStep = 0;
        unlocked[54] = false;
        dialogActive = true;
        interactMode = 0;
        phase2 = 1;
        subStep = 2;
        --counts[1];
        focusIndex = 0;
        unlocked[71] = false;
        unlocked[69] = false;

        if (counts[1] == 0) {
          objectStates[1] = 0;
        }
      }




      else if ((nextScene == 4 && selectedItem == 0 && focusIndex == 6 &&
                player.flip)
               && (playerX >= 36 && playerX <= 44) &&
               (playerY >= 256 && playerY <= 280) &&
               (isStage(5))) {
        // Consumes one of item 6. Its owned state is cleared only when the count reaches zero.
        unlocked[56] = true;


        dialogStep = 0;
        unlocked[54] = false;
        dialogActive = true;
        interactMode = 0;
        phase2 = 1;
        subStep = 9;
        --counts[6];
        focusIndex = 0;
        unlocked[71] = false;
        unlocked[69] = false;

        if (counts[6] == 0) {
          objectStates[6] = 0;
        }
      }




      else if ((nextScene == 4 && selectedItem == 0 && focusIndex == 12 &&
                      playerX >= 4 * 16 && playerX <= 5 * 16 &&
                      playerY >= 32 + 4 * 4 && playerY <= 52 && isStage(3))) {
        // Consuming item 12 here sets unlocked[45]. The next branch requires that flag before item
        // 7 can be used at the same window.
        dialogStep = 0;
        unlocked[54] = false;
        interactMode = 2;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        hasItem = true;
        unlocked[45] = true;
        unlocked[81] = true;


        dialogText = null;
        messageText=null;
        --counts[12];
        focusIndex = 0;
        if (counts[12] == 0) {
          objectStates[12] = 0;
        }
      } else if ((!unlocked[44]) && (unlocked[45]) &&
                 (nextScene == 4 && selectedItem == 0 && focusIndex == 7 &&
                  playerX >= 4 * 16 && playerX <= 5 * 16 &&
                  playerY >= 32 + 4 * 4 && playerY <= 52) && isStage(3)) {
        // Nothing is consumed here. The branch only sets unlocked[46] and closes the selection.
        unlocked[46] = true;
        interactMode = 0;
        hasItem = false;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[54] = false;
        focusIndex = 0;
      } else if ((nextScene == 4 && selectedItem == 0 && focusIndex == 5 &&
                      playerX >= 4 * 16 && playerX <= 5 * 16 &&
                      playerY >= 32 + 4 * 4 && playerY <= 52 && isStage(3))) {
        // Replaces item 5 outright with one of item 6 by assigning both counts, so any extra
        // copies of item 5 are dropped.
        unlocked[46] = true;
        unlocked[54] = false;
        interactMode = 0;
        hasItem = false;
        unlocked[71] = false;
        unlocked[69] = false;
        objectStates[5] = 0;
        counts[5] = 0;
        objectStates[6] = 1;
        counts[6] = 1;
      } else if ((!unlocked[57] &&
                  nextScene == 4 && selectedItem == 0 && focusIndex == 11 &&
                  (!player.flip
                   && (playerX >= 124 && playerX <= 8 * 16) &&
                   (playerY >= 344 && playerY <= 352) &&
                   (isStage(5)) ||
                  ((playerX >= 8 * 16 + 8 && playerX <= 9 * 16) &&
                   (playerY >= 320 && playerY <= 320) &&
                   (isStage(1)))))) {
        // Two alternative spots are accepted: x 124 to 128 and y 344 to 352 facing away at stage
        // 5, or x 136 to 144 at y exactly 320 at stage 1. unlocked[57] makes the grant of item 18
        // happen once, and item 11 is not consumed.
        unlocked[46] = true;
        unlocked[54] = false;
        interactMode = 0;
        hasItem = false;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[57] = true;

        objectStates[18] = 1;
        counts[18] = 1;
        subStep = 901;
      } else if (focusIndex == 10 &&
                 (nextScene == 4 && selectedItem == 0 &&
                  playerX >= 1 * 16 && playerX <= 3 * 16 &&
                  playerY >= 176 && playerY <= 180) && isStage(3)) {
        // Uses item 10 in scene 4 and sets unlocked[41]. The same item is handled differently in
        // scene 6 under unlocked[17].
        dialogStep = 0;
        unlocked[54] = false;
        interactMode = 2;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        hasItem = true;
        unlocked[41] = true;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;
        --counts[10];
        focusIndex = 0;
        if (counts[10] == 0) {
          objectStates[10] = 0;
        }
      } else if (!unlocked[29] &&
                 focusIndex == 41 &&
                 (nextScene == 11
                  && (playerX >= 124 && playerX <= 8 * 16 + 8) &&
                  (playerY >= 28 && playerY <= 3 * 16) && isStage(3))) {
        // This can succeed only once, because unlocked[29] is set here and tested as false. That
        // same flag later lets item 36 be used at this spot to get item 20.
        dialogStep = 0;
        unlocked[29] = true;

        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        interactMode = 2;
        unlocked[69] = false;
        hasItem = true;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;
        --counts[41];

        focusIndex = 0;
        if (counts[41] == 0) {
          objectStates[41] = 0;
        }
      }

      else if ((!unlocked[9]) &&
               (focusIndex == 20 && nextScene == 11
                && (player.flip)
                && (playerX >= 1 * 16 && playerX <= 20) &&
                (playerY >= 5 * 16 + 4 * 4 - 7 && playerY <= 96) &&
                (isStage(5)))) {
        // Item 20 is not consumed. The branch switches effectF to sequence 4 facing flipped and
        // sets unlocked[28].
        effectF.setSequence(4);
        digging = false;
        effectF.flip = true;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 9;
        unlocked[71] = false;
        interactMode = 0;
        unlocked[69] = false;


        unlocked[81] = true;
        dialogText = null;
          messageText=null;
        unlocked[28] = true;
      }

      else if ((charmLevel < 60 && nextScene == 3 &&
          objectStates[17] == 1 && focusIndex == 17 &&
           (isInRegion(8*16, 9*16, 3*16, 3*16)
          || isInRegion(6*16+12, 7*16, 2*16, 3*16)))) {
        // Here item 17 is accepted only while charmLevel is below 60 and the player is inside one
        // of two regions. It starts effect sequence 3 and sets the same unlocked[28] flag as the
        // branch above.
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 9;
        effectF.setSequence(3);
        digging = false;

        unlocked[71] = false;
        interactMode = 0;
        unlocked[69] = false;

        unlocked[81] = true;
        dialogText = null;
          messageText=null;
        unlocked[28] = true;
      }




      else if ((unlocked[29] &&
                focusIndex == 36 &&
                (nextScene == 11
                 && (playerX >= 124 && playerX <= 8 * 16 + 8) &&
                 (playerY >= 28 && playerY <= 3 * 16) && isStage(3)))) {
        unlocked[46] = true;


        interactMode = 0;
        hasItem = false;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;
        --counts[36];

        focusIndex = 0;
        if (counts[36] == 0) {
          objectStates[36] = 0;
        }
        objectStates[20] = 1;
        counts[20] = 1;
      } else if ((focusIndex == 40 &&
                 (nextScene == 6
                 && (playerX >= 6 * 16 && playerX <= 7 * 16) &&
                 (playerY >= 3 * 16 && playerY <= 52) && isStage(3)))) {
               // Using item 40 here grants seven of item 8 and sets unlocked[22]. The four
               // branches below use up exactly those seven: 1 + 3 + 2 + 1.
               unlocked[46] = true;


        interactMode = 0;
        hasItem = false;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;
        --counts[40];

        focusIndex = 0;
        if (counts[40] == 0) {
          objectStates[40] = 0;
        }
        objectStates[8] = 1;
        counts[8] += 7;
        unlocked[22] = true;
      }
      else if ((objectStates[24] == 0 && unlocked[22] && focusIndex == 23 &&
          nextScene == 6)
         && ((playerX >= 16 && playerX <= 24) &&
             (playerY >= 3 * 16 && playerY <= 3 * 16) ||
             ((playerX >= 2 * 16 && playerX <= 2 * 16 + 4) &&
           (playerY >= 2 * 16 && playerY <= 2 * 16 + 4 + 4) &&
             player.flip && isStage(5)))) {
        // The first spot has no stage or facing test, and y must be exactly 48. The second needs
        // stage 5 while facing flipped. This branch takes one item 8 and grants item 24, which the
        // next two branches require.
        unlocked[46] = true;


        interactMode = 0;
        hasItem = false;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[81] = true;
        dialogText = null;
        messageText=null;

        focusIndex = 0;
        objectStates[24] = 1;
        ++counts[24];
        --counts[8];
      } else if ((objectStates[25] == 0 && focusIndex == 24 &&
           nextScene == 6)
         && ((playerX >= 1 * 16 && playerX <= 4 * 16) &&
             (playerY >= 7 * 16 && playerY <= 7 * 16) ||
             ((playerX >= 1 * 16 && playerX <= 4 * 16) &&
          (playerY >= 144 && playerY <= 164)
             && isStage(3)))) {
        // Using item 24 here turns three of item 8 into three of item 25. When item 8 runs out,
        // item 24 is removed as well.
        unlocked[46] = true;


        interactMode = 0;
        hasItem = false;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[25] = 1;
        counts[25] += 3;
        counts[8] -= 3;
        if (counts[8] == 0) {
          objectStates[8] = 0;
          objectStates[24] = 0;
          counts[24] = 0;
        }
      } else if ((objectStates[26] == 0 && focusIndex == 24 &&
           nextScene == 6)
         && ((playerX >= 6 * 16 && playerX <= 9 * 16) &&
             (playerY >= 11 * 16 && playerY <= 11 * 16) ||
             ((playerX >= 6 * 16 && playerX <= 9 * 16) &&
                 (playerY >= 8*16+12 && playerY <= 8*16+12+4)
             && isStage(1)))) {
        // Turns two of item 8 into two of item 26, with the same cleanup as the branch above when
        // item 8 runs out.
        unlocked[46] = true;


        interactMode = 0;
        hasItem = false;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[26] = 1;
        counts[26] += 2;
        counts[8] -= 2;
        if (counts[8] == 0) {
          objectStates[8] = 0;
          objectStates[24] = 0;
          counts[24] = 0;
        }
      } else if ((objectStates[27] == 0 && unlocked[22] && focusIndex == 23 &&
           nextScene == 6)
         && ((playerX >= 8 * 16 + 4 && playerX <= 9 * 16) &&
             (playerY >= 320 && playerY <= 320) ||
          ((playerX >= 124 && playerX <= 8 * 16) &&
             (playerY >= 344 && playerY <= 352)
             && !player.flip && isStage(5))
             )) {
        // Turns the last item 8 into item 27. With items 26 and 27 both held, the next branch can
        // produce item 28.
        unlocked[46] = true;


        interactMode = 0;
        hasItem = false;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[27] = 1;
        ++counts[27];
        --counts[8];
        if (counts[8] == 0) {
          objectStates[8] = 0;
          objectStates[24] = 0;
          counts[24] = 0;
        }
      } else if ((objectStates[27] == 1 && objectStates[26] == 1 &&
          (focusIndex == 26 || focusIndex == 27) &&
           nextScene == 6)
         && ((playerX >= 6 * 16 && playerX <= 9 * 16) &&
             (playerY >= 12 * 16 && playerY <= 12 * 16) ||
             ((playerX >= 6 * 16 && playerX <= 8 * 16) &&
              (playerY >= 224 && playerY <= 244)
             && isStage(3)))) {
        // Either of items 26 and 27 may be focused. Both lose their owned state, but their counts
        // are left unchanged.
        unlocked[46] = true;


        interactMode = 0;
        hasItem = false;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[28] = 1;
        counts[28] += 2;
        objectStates[27] = 0;
        objectStates[26] = 0;
      } else if ((objectStates[28] == 1 && objectStates[25] == 1 &&
          (focusIndex == 28 || focusIndex == 25) &&
           nextScene == 6)
         && ((playerX >= 1 * 16 && playerX <= 4 * 16) &&
             (playerY >= 6 * 16 && playerY <= 6 * 16) ||
             ((playerX >= 1 * 16 && playerX <= 4 * 16) &&
              (playerY >= 3*16+12 && playerY <= 3*16+12+4)
             && isStage(1)))) {
        // Combines items 28 and 25 into item 30 and sets unlocked[19].
        unlocked[46] = true;


        interactMode = 0;
        hasItem = false;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[30] = 1;
        ++counts[30];
        objectStates[28] = 0;
        objectStates[25] = 0;
        unlocked[19] = true;
      } else if (unlocked[17] == true && focusIndex == 10 && nextScene == 6 &&
                 (playerX >= 1 * 16 && playerX <= 2 * 16) &&
                 (playerY >= 316 && playerY <= 320) && isStage(1)) {
        // Item 10 is cleared outright and its count is decremented, and items 31 and 12 are each
        // granted once. Item 31 feeds the 14 + 31 recipe.
        unlocked[46] = true;


        interactMode = 0;
        hasItem = false;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[31] = 1;
        ++counts[31];
        objectStates[12] = 1;
        ++counts[12];
        objectStates[10] = 0;
        --counts[10];
      }
      else if ((focusIndex == 29 &&
                (nextScene == 10 &&
                 (playerX >= 44 && playerX <= 3 * 16 + 8) &&
                 (playerY >= 2 * 16 && playerY <= 40) && isStage(3)))) {
        // Sets unlocked[15], which the next branch requires before item 12 can be used at the same
        // window in scene 10 (x 44 to 56, y 32 to 40).
        unlocked[15] = true;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        interactMode = 2;
        unlocked[69] = false;
        hasItem = true;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;

        --counts[29];
        focusIndex = 0;
        if (counts[29] == 0) {
          objectStates[29] = 0;
        }
      }
      else if ((!unlocked[14] &&
                unlocked[15] &&
                (focusIndex == 12 && nextScene == 10)
                && ((playerX >= 44 && playerX <= 3 * 16 + 8) &&
                    (playerY >= 2 * 16 && playerY <= 40) && isStage(3)))) {
        // Sets unlocked[14], which lets item 22 be used further right in the next branch. Nothing
        // is consumed before resetLevel is called.
        unlocked[14] = true;
        unlocked[15] = true;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        interactMode = 0;
        unlocked[69] = false;
        hasItem = false;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        resetLevel();
      } else if (unlocked[14] && focusIndex == 22 && nextScene == 10 &&
                 (playerX >= 108 && playerX <= 9 * 16) &&
                 (playerY >= 2 * 16 && playerY <= 40) && isStage(3)) {
        unlocked[12] = true;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        interactMode = 2;
        unlocked[69] = false;
        hasItem = true;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
      }

      else if ((focusIndex == 16 &&
                nextScene == 9 && (player.flip)
                && (playerX >= 2 * 16 && playerX <= 2 * 16 + 4) &&
                  (playerY >= 6 * 16 + 8 && playerY <= 120) &&
                (isStage(5)))) {
        // Removes item 16 completely, whatever its count, and sets unlocked[1].
        unlocked[1] = true;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        interactMode = 2;
        unlocked[69] = false;
        hasItem = true;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[16] = 0;
        counts[16] = 0;
      }
      else if (objectStates[37]==0
               && (focusIndex == 13 && nextScene == 9) &&
               (playerX >= 2 * 16 && playerX <= 40) &&
                 (playerY >= 124 && playerY <= 128) && isStage(1)) {
        // This is allowed only while item 37 is not owned. Nothing is consumed; the branch sets
        // unlocked[11].
        unlocked[46] = true;
        interactMode = 0;
        hasItem = false;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;
        focusIndex = 0;
        unlocked[11] = true;
      }
      else if ((focusIndex == 30 &&
                nextScene == 3 &&
                unlocked[20] & unlocked[18] &&
                unlocked[21])) {
        // With unlocked flags 18, 20 and 21 all set, item 30 is exchanged for item 17. The single
        // & evaluates both operands but gives the same result as &&.
        unlocked[46] = true;
        interactMode = 0;
        hasItem = false;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;
        focusIndex = 0;
        objectStates[17] = 1;
        ++counts[17];
        objectStates[30] = 0;
        --counts[30];

      } else if ((focusIndex == 30 &&
                nextScene == 3)) {
        // When those flags are missing, item 30 only closes the selection and nothing changes
        // hands.
        unlocked[46] = true;
        interactMode = 0;
        hasItem = false;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[81] = true;
        dialogText = null;
          messageText=null;
        focusIndex = 0;

      }
      else if ((objectStates[34] == 1 && (focusIndex == 34 || focusIndex == 35) &&
                 nextScene == 5)
                && ((playerX >= 4 *16+8 && playerX <= 5*16+4)
                  && (playerY >= 0 && playerY <= 3*16+4)
                  && isStage(3))) {
        // Either item 34 or item 35 can be focused, but only item 34 is removed, with its count
        // zeroed.
        objectStates[34] = 0;
        counts[34] = 0;
        unlocked[4] = true;
        dialogStep = 0;
        unlocked[54] = false;
        phase2 = 0;
        interactMode = 0;
        hasItem = false;
        unlocked[71] = false;
        unlocked[69] = false;
        unlocked[81] = true;
          dialogText = null;
            messageText=null;
          focusIndex = 0;
      } else {
        // A use with no match draws a message meaning it cannot be used. unlocked[54] stays set,
        // so the message is redrawn on every frame.
        drawMessage("无法使用");
      }
    }

    g.setClip(0, 0, 176, 208);
    // Phase 1 and phase 2 draw messages meaning a spice jar and a key were obtained. They are
    // drawn last so they cover everything else.
    if (phase == 1) {
      drawMessage("获得香料罐");
      return;
    }
    else if (phase == 2) {
      drawMessage("获得钥匙");
    }
  }
}
