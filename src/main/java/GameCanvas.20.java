/*
 * Scrolls a tile-mapped background by keeping an off-screen image as a wrap-around ring of 13 by
 * 15 cells of 16 px, and tests the player against press points and button areas. scrollMap turns
 * the target position into screen space, adds the step to the sub-tile offsets cameraX/cameraY,
 * and once an offset passes 16 px it paints the one map column or row entering view into the ring
 * slot that has just left it. Only that strip is redrawn, so mapCol/mapRow, scrollX/scrollY and
 * the offsets must change together. The static bufferGraphics is switched for those draws and
 * always put back before return.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ═══════════════════════════════════════════════════════════════════
//  GameCanvas — 게임 캔버스 (Canvas + Runnable)
// ═══════════════════════════════════════════════════════════════════
public final class GameCanvas extends Canvas implements Runnable {

    // ─── static 그래픽스 레퍼런스 ─────────────────────────────────
    public static Graphics    bufferGraphics;  // 현재 렌더링 중인 그래픽스
    /**
     * Addressed only modulo 13 columns and 15 rows below, so cell (scrollX, scrollY) holds the map
     * tile at (mapCol, mapRow).
     */
    public static Image       backgroundImage2; // 맵 배경 버퍼

    // ─── 상태 플래그 ──────────────────────────────────────────────
    public byte          pendingAction = -1;
    public boolean       paused = false;
    public boolean       updatingState = false;
    public boolean       dragging = false;      // 플레이어가 대상 영역에 닿음

    // ─── 텍스트 풀 ────────────────────────────────────────────────
    public StringBuffer[] texts = new StringBuffer[117];

    // ─── 타일 맵 ──────────────────────────────────────────────────
    public int           frameIndex = 7;        // 타일 시트 한 줄의 타일 수
    public byte[][]      tileMap;               // 타일 맵 [행][열]
    public int           mapCol = -1;           // 화면 왼쪽 맵 열 (격자)
    public int           mapRow = -1;           // 화면 위쪽 맵 행 (격자)
    public int           mapWidth = 85;         // 맵 열 수
    public int           mapHeight = 65;        // 맵 행 수

    // ─── 스크롤 상태 ──────────────────────────────────────────────
    public int           scrollX = 0;           // backgroundImage2 내 순환 열 오프셋 (타일 단위)
    /**
     * Kept in 0..14. scrollX, which is unnumbered above, is kept in 0..12.
     */
    public int           scrollY = 0;           // backgroundImage2 내 순환 행 오프셋 (타일 단위)
    /**
     * Starts at -16 with mapCol -1, so the first drawn column sits one tile off the left edge.
     * Each step that crosses ±16 is pulled back by 16.
     */
    public int           cameraX = -16;         // 타일 내 픽셀 스크롤 오프셋 X
    public int           cameraY = -16;         // 타일 내 픽셀 스크롤 오프셋 Y
    /**
     * For example, with dx 100, mapCol -1 and cameraX -16, this gives 100 - 0 - 16 = 84, which is
     * under the 88 px horizontal threshold.
     */
    public int           screenX;               // 추적 대상의 화면상 X
    public int           screenY;               // 추적 대상의 화면상 Y

    // ─── 게임 플레이 상태 ─────────────────────────────────────────
    public Player        player;
    public boolean       movingUp;
    public boolean       movingDown;
    public boolean       movingLeft;
    public boolean       movingRight;
    public int           playerX;               // 플레이어 픽셀 X
    public int           playerY;               // 플레이어 픽셀 Y

    // ═══════════════════════════════════════════════════════════════

    public final void scrollMap(Image tileSheet, int dx, int dy, int camTargetX, int camTargetY) {
        // 카메라가 타일 영역의 올바른 쪽에 있을 때만 새 타일 열/행을 그린다.
        screenX    = dx - (mapCol + 1) * 16 + cameraX;
        screenY    = dy - (mapRow + 1) * 16 + cameraY;
        // drawClippedImage is given no Graphics argument and fillRect goes through the shared
        // field, so the field is pointed at the ring image and this copy is restored at the end.
        Graphics saved = bufferGraphics;

        // Scrolling right starts only once the target is at or past 88 px, and stops once mapCol
        // reaches mapWidth - 12.
        if (camTargetX > 0 && screenX >= 88) {
            // 카메라는 오른쪽으로 이동 중이며 대상은 오른쪽 절반에 있음 → 가장 오른쪽 새 열(오프스크린) 채움
            if (mapCol <= mapWidth - 12) {
                cameraX -= camTargetX;
                // Moving right makes cameraX more negative. Past -16, a full tile has scrolled and
                // column mapCol + 13 must be painted.
                if (cameraX < -16) {
                    // 타일 하나 너비 초과: 오른쪽 오프스크린 열을 버퍼 전환 후 백버퍼에 직접 draw
                    bufferGraphics = backgroundImage2.getGraphics();
                    for (int y = 0; y < 15; y++) {
                        // Rows outside the map are skipped, and mapCol == mapWidth - 13 would
                        // index column mapWidth, so that column is not painted.
                        if (y + mapRow >= 0 && y + mapRow < mapHeight && mapCol != mapWidth - 13) {
                            int tile = tileMap[y + mapRow][mapCol + 13];
                            // Tile 0 paints a black cell. Negative values leave the old contents
                            // of the ring cell in place.
                            if (tile == 0) {
                                bufferGraphics.setColor(0);
                                bufferGraphics.setClip(scrollX * 16, (y + scrollY) % 15 * 16, 16, 16);
                                bufferGraphics.fillRect(scrollX * 16, (y + scrollY) % 15 * 16, 16, 16);
                            } else if (tile > 0) {
                                // Tiles are numbered from 1 across a sheet frameIndex wide. With
                                // frameIndex 7, tile 9 gives (8 % 7) * 16 = 16 and (8 / 7) * 16 =
                                // 16.
                                drawClippedImage(tileSheet,
                                    scrollX * 16, (y + scrollY) % 15 * 16,
                                    (tile - 1) % this.frameIndex * 16,
                                    (tile - 1) / this.frameIndex * 16, 16, 16);
                            }
                        }
                    }
                    cameraX += 16;
                    mapCol++;
                    // The slot just painted becomes the leftmost ring column, for example 12 wraps
                    // to 0.
                    scrollX = (byte)((scrollX + 1) % 13);
                }
                // At the right map edge, the leftover negative offset is zeroed so the view cannot
                // drift past the last column.
                if (mapCol == mapWidth - 12 && cameraX < 0)
                    cameraX = 0;
            }
        } else if (camTargetX < 0 && screenX < 88 && mapCol >= -1) {
            // 카메라는 왼쪽으로 이동 중이며 대상은 왼쪽 절반에 있음 → 가장 왼쪽 새 열(오프스크린) 채움
            cameraX -= camTargetX;
            if (cameraX > 16) {
                bufferGraphics = backgroundImage2.getGraphics();
                // The ring column is stepped back before painting so the new left column lands
                // there, for example 0 becomes (0 - 1 + 13) % 13 = 12.
                scrollX = (byte)((scrollX - 1 + 11 + 2) % 13);   // 11 + 2 = 13, 음수 방지 래핑
                for (int y = 0; y < 15; y++) {
                    // When mapCol is 0, column -1 does not exist, so nothing is painted.
                    if (y + mapRow >= 0 && y + mapRow < mapHeight && mapCol != 0) {
                        int tile = tileMap[y + mapRow][mapCol - 1];
                        if (tile == 0) {
                            bufferGraphics.setColor(0);
                            bufferGraphics.setClip(scrollX * 16, (y + scrollY) % 15 * 16, 16, 16);
                            bufferGraphics.fillRect(scrollX * 16, (y + scrollY) % 15 * 16, 16, 16);
                        } else if (tile > 0) {
                            drawClippedImage(tileSheet,
                                scrollX * 16, (y + scrollY) % 15 * 16,
                                (tile - 1) % this.frameIndex * 16,
                                (tile - 1) / this.frameIndex * 16, 16, 16);
                        }
                    }
                }
                cameraX -= 16;
                mapCol--;
            }
            // Clamps the view at the left map edge the same way as the right edge.
            if (mapCol == -1 && cameraX > 0)
                cameraX = 0;
        }

        // 수직 방향
        if (camTargetY > 0 && screenY >= 104) {
            // 아래로 이동 중 → 아래쪽 새 행 채움
            if (mapRow <= mapHeight - 14) {
                cameraY -= camTargetY;
                if (cameraY < -16) {
                    bufferGraphics = backgroundImage2.getGraphics();
                    for (int x = 0; x < 13; x++) {
                        // mapRow == mapHeight - 15 would read row mapHeight.
                        if (x + mapCol >= 0 && x + mapCol < mapWidth && mapRow != mapHeight - 15) {
                            int tile = tileMap[mapRow + 15][x + mapCol];
                            if (tile == 0) {
                                bufferGraphics.setColor(0);
                                bufferGraphics.setClip((x + scrollX) % 13 * 16, scrollY * 16, 16, 16);
                                bufferGraphics.fillRect((x + scrollX) % 13 * 16, scrollY * 16, 16, 16);
                            } else if (tile > 0) {
                                drawClippedImage(tileSheet,
                                    (x + scrollX) % 13 * 16, scrollY * 16,
                                    (tile - 1) % this.frameIndex * 16,
                                    (tile - 1) / this.frameIndex * 16, 16, 16);
                            }
                        }
                    }
                    cameraY += 16;
                    mapRow++;
                    // For example, with scrollY at 14, the painted row wraps to 0 as the new top
                    // ring row.
                    scrollY = (byte)((scrollY + 1) % 15);
                }
                if (mapRow == mapHeight - 14 && cameraY < 0)
                    cameraY = 0;
            }
        } else if (camTargetY < 0 && screenY < 104 && mapRow >= -1) {
            // 위로 이동 중 → 위쪽 새 행 채움
            cameraY -= camTargetY;
            if (cameraY > 16) {
                bufferGraphics = backgroundImage2.getGraphics();
                // For example, 0 becomes (0 - 1 + 15) % 15 = 14.
                scrollY = (byte)((scrollY - 1 + 13 + 2) % 15);   // 13 + 2 = 15, 음수 방지 래핑
                for (int x = 0; x < 13; x++) {
                    if (x + mapCol >= 0 && x + mapCol < mapWidth && mapRow != 0) {
                        int tile = tileMap[mapRow - 1][x + mapCol];
                        if (tile == 0) {
                            bufferGraphics.setColor(0);
                            bufferGraphics.setClip((x + scrollX) % 13 * 16, scrollY * 16, 16, 16);
                            bufferGraphics.fillRect((x + scrollX) % 13 * 16, scrollY * 16, 16, 16);
                        } else if (tile > 0) {
                            drawClippedImage(tileSheet,
                                (x + scrollX) % 13 * 16, scrollY * 16,
                                (tile - 1) % this.frameIndex * 16,
                                (tile - 1) / this.frameIndex * 16, 16, 16);
                        }
                    }
                }
                cameraY -= 16;
                mapRow--;
            }
            if (mapRow == -1 && cameraY > 0)
                cameraY = 0;
        }

        // The restore runs on every path, including when nothing was drawn.
        bufferGraphics = saved;
    }

    public final boolean isTouchingButton(int ux, int uy) {
        // The player box is 20 by 20, starting 4 px left and 12 px below playerX/playerY. It is
        // tested against a 20 by 36 box around (ux, uy).
        return rectsOverlap(playerX - 4, playerY - 4 + 16, 20, 20, ux - 4, uy - 4, 20, 36);
    }

    public final boolean handlePress(int px, int py) {
        int bx = 0;  // 방향 오프셋 X
        int by = 0;  // 방향 오프셋 Y
        // Only the first set flag, in the order down, up, left, right, chooses the 8 px shift of
        // the probe toward the facing side.
        if (movingDown)  by = 8;
        else if (movingUp)    by = -8;
        else if (movingLeft)  bx = -8;
        else if (movingRight) bx = 8;
        if (rectsOverlap(playerX + bx, playerY + 16 + by, 16, 16, px, py, 16, 32)) {
            dragging  = true;
            // A hit stops all movement, so the next update does not carry the player on.
            movingLeft = movingUp = movingDown = movingRight = false;
            // Even sequences up to 6 step to the following odd one, for example 2 becomes 3. Odd
            // or higher values are left alone.
            if (player != null && player.sequence <= 6 && (player.sequence % 2 == 0))
                player.setSequence(player.sequence + 1);
            return true;
        }
        return false;
    }

}
