/*
 * Loads animation data sets from bundled .dat resources into static fields, one per type code 1 to
 * 9, which are the same codes Animation.setType reads. It also draws a region of a sprite sheet
 * onto GameCanvas.screenGraphics. The region is clipped to its on-screen size and drawn with a
 * MIDP Sprite transform. A type must be loaded here before an Animation of that type draws or
 * changes sequence.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameAssets {

    public static AnimationData shanDianData;
    public static AnimationData sdmData;
    public static AnimationData otherData;
    public static AnimationData policeData;
    public static AnimationData otherLuData;
    public static AnimationData otherLuDaData;
    public static AnimationData sdmDaData;
    public static AnimationData qianData;
    public static AnimationData taoData;
    public static Image[] sprites;
    public static int spriteCount;
    /**
     * Shared between openStream and loadData, open only while one load runs and cleared after
     * closing.
     */
    public static DataInputStream stream;

    public static final DataInputStream openStream(String path) {
        // A leading slash resolves the path from the root of the application's resources.
        return new DataInputStream("a".getClass().getResourceAsStream(path));
    }

    /**
     * A read failure is printed and swallowed; because the field is assigned before load runs, it
     * then holds an object whose load did not complete.
     */
    public static final void loadData(int type) {
        try {
            switch (type) {
                case 1:
                    stream = openStream("/res/date/shanDian.dat");
                    shanDianData = new AnimationData();
                    shanDianData.load(stream);
                    break;
                case 2:
                    stream = openStream("/res/date/sdm.dat");
                    sdmData = new AnimationData();
                    sdmData.load(stream);
                    break;
                case 3:
                    stream = openStream("/res/date/other.dat");
                    otherData = new AnimationData();
                    otherData.load(stream);
                    break;
                case 4:
                    stream = openStream("/res/date/police.dat");
                    policeData = new AnimationData();
                    policeData.load(stream);
                    break;
                case 5:
                    stream = openStream("/res/date/otherlu.dat");
                    otherLuData = new AnimationData();
                    otherLuData.load(stream);
                    break;
                case 6:
                    stream = openStream("/res/date/sdmDa.dat");
                    sdmDaData = new AnimationData();
                    sdmDaData.load(stream);
                    break;
                case 7:
                    stream = openStream("/res/date/otherluDa.dat");
                    otherLuDaData = new AnimationData();
                    otherLuDaData.load(stream);
                    break;
                case 8:
                    stream = openStream("/res/date/qian.dat");
                    qianData = new AnimationData();
                    qianData.load(stream);
                    break;
                case 9:
                    stream = openStream("/res/date/tao.dat");
                    taoData = new AnimationData();
                    taoData.load(stream);
                    break;
            }

            stream.close();
            stream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the caller's trans codes to MIDP Sprite transform constants; an unrecognised code draws
     * untransformed and leaves the clip as the previous draw set it.
     */
    public static final void drawSpriteRegion(int x, int y, int srcX, int srcY, int w, int h, int trans, int sheet) {
        int transform = 0;
        switch (trans) {
            case 0:
                transform = 0;
                GameCanvas.screenGraphics.setClip(x, y, w, h);
                break;
            case 1:
                transform = 2;
                GameCanvas.screenGraphics.setClip(x, y, w, h);
                break;
            case 2:
            case 9:
                transform = 1;
                GameCanvas.screenGraphics.setClip(x, y, w, h);
                break;
            case 3:
            case 8:
                transform = 3;
                GameCanvas.screenGraphics.setClip(x, y, w, h);
                break;
            case 4:
                transform = 5;
                // Transforms 5, 7, 6 and 4 rotate by 90 or 270 degrees, which swaps the drawn
                // width and height, so the clip is h wide and w tall.
                GameCanvas.screenGraphics.setClip(x, y, h, w);
                break;
            case 5:
                transform = 7;
                GameCanvas.screenGraphics.setClip(x, y, h, w);
                break;
            case 16:
                transform = 6;
                GameCanvas.screenGraphics.setClip(x, y, h, w);
                break;
            case 17:
                transform = 4;
                GameCanvas.screenGraphics.setClip(x, y, h, w);
        }
        try {
            // Anchor 20 is TOP and LEFT combined, so x, y is the drawn region's top-left corner;
            // any exception skips the draw, and the clip is not reset afterwards.
            GameCanvas.screenGraphics.drawRegion(sprites[sheet], srcX, srcY, w, h, transform, x, y, 20);
        } catch (Exception ex) {
        }
    }

    public static Font font;
}
