import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation table from a /res/date/*.dat file. The file holds the frames, each a list of
 * parts cut from a GameAssets.sprites sheet, then the sequences, each a list of frame ids. All
 * numbers are big-endian: u16 frame count; per frame u8 part count, then per part u8 sheet, s16
 * srcX, srcY, w, h, s16 dx, dy (top-left of the part relative to the anchor, the feet) and u8
 * trans (a GameAssets.drawSpriteRegion code); then u8 sequence count, per sequence u8 length and
 * that many u16 frame ids.
 */
public final class AnimationData {

    public short[][] sequences;
    public short[][] frameXOffsets;
    public short[][] frameYOffsets;
    private byte[][] sheets;
    private short[][] srcX;
    private short[][] srcY;
    private short[][] widths;
    private short[][] heights;
    private byte[][] transforms;

    public final void load(DataInputStream in) throws IOException {
        int frames = in.readUnsignedShort();
        frameXOffsets = new short[frames][];
        frameYOffsets = new short[frames][];
        sheets = new byte[frames][];
        srcX = new short[frames][];
        srcY = new short[frames][];
        widths = new short[frames][];
        heights = new short[frames][];
        transforms = new byte[frames][];
        for (int f = 0; f < frames; f++) {
            int parts = in.readUnsignedByte();
            frameXOffsets[f] = new short[parts];
            frameYOffsets[f] = new short[parts];
            sheets[f] = new byte[parts];
            srcX[f] = new short[parts];
            srcY[f] = new short[parts];
            widths[f] = new short[parts];
            heights[f] = new short[parts];
            transforms[f] = new byte[parts];
            for (int p = 0; p < parts; p++) {
                sheets[f][p] = in.readByte();
                srcX[f][p] = in.readShort();
                srcY[f][p] = in.readShort();
                widths[f][p] = in.readShort();
                heights[f][p] = in.readShort();
                frameXOffsets[f][p] = in.readShort();
                frameYOffsets[f][p] = in.readShort();
                transforms[f][p] = in.readByte();
            }
        }
        sequences = new short[in.readUnsignedByte()][];
        for (int s = 0; s < sequences.length; s++) {
            sequences[s] = new short[in.readUnsignedByte()];
            for (int i = 0; i < sequences[s].length; i++) {
                sequences[s][i] = in.readShort();
            }
        }
    }

    /**
     * -1 for a sequence or index out of range, which Animation takes as a cleared frame.
     */
    public final int getFrame(int seq, int index) {
        if (seq < 0 || seq >= sequences.length || index < 0 || index >= sequences[seq].length) {
            return -1;
        }
        return sequences[seq][index];
    }

    /**
     * Draws the parts of one frame with the anchor at (x, y); flip mirrors them about x. A
     * cleared frame draws nothing. The clip is left on the whole screen.
     */
    public final void drawFrame(int x, int y, int frame, boolean flip) {
        if (frame < 0 || frame >= sheets.length || GameCanvas.screenGraphics == null) {
            return;
        }
        for (int p = 0; p < sheets[frame].length; p++) {
            int trans = transforms[frame][p];
            boolean turned = trans == 4 || trans == 5 || trans == 16 || trans == 17;
            int drawnWidth = turned ? heights[frame][p] : widths[frame][p];
            int dx = x + frameXOffsets[frame][p];
            if (flip) {
                dx = x - frameXOffsets[frame][p] - drawnWidth;
                if (trans == 4) {
                    trans = 17;
                } else if (trans == 17) {
                    trans = 4;
                } else if (trans == 5) {
                    trans = 16;
                } else if (trans == 16) {
                    trans = 5;
                } else {
                    trans ^= 1;
                }
            }
            GameAssets.drawSpriteRegion(dx, y + frameYOffsets[frame][p], srcX[frame][p], srcY[frame][p],
                    widths[frame][p], heights[frame][p], trans, sheets[frame][p]);
        }
        GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
    }
}
