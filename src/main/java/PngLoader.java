/*
 * Reads a PNG resource into one static byte array, finds its PLTE chunk and recolours the palette
 * entries in place. Before decoding the bytes into an Image, it rewrites that chunk's CRC. Calls
 * run in the order loadPng or setData, any number of tint calls, then createImage. All state is
 * static, so only one image is prepared at a time. The CRC is recomputed only when tint has marked
 * the data dirty, which keeps the PLTE chunk consistent with its checksum.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngLoader {

    /**
     * Index of the first palette byte in data.
     */
    public static int paletteOffset;
    /**
     * Index of the four-byte CRC that follows the PLTE data.
     */
    public static int crcOffset;
    /**
     * Number of three-byte RGB palette entries.
     */
    public static int paletteSize;
    public static byte[] data;
    public static boolean dirty = false;
    /**
     * Built on the first CRC computation and reused afterwards.
     */
    private static int[] crcTable;

    /**
     * The array is kept by reference and parsed at once, so it must be a PNG that contains a PLTE
     * chunk.
     */
    public static final void setData(byte[] inData) {
        if (inData == null) {
            throw new NullPointerException();
        }

        data = inData;

        parseChunks();
    }

    public static final void loadPng(int pngId) throws IOException {
        InputStream stream = null;
        String fileName = null;
        ByteArrayOutputStream outputStream = null;

        // For example, pngId 12 gives "/res/pic/12.png".
        fileName = new StringBuffer().append("/res/pic/").append(pngId).append(".png").toString();

        if (fileName == null) {
            throw new NullPointerException();
        }

        try {
            stream = fileName.getClass().getResourceAsStream(fileName);

            if (stream == null) {
                throw new IllegalArgumentException();
            }

            outputStream = new ByteArrayOutputStream();
            int value = 0;

            // Copies byte by byte until read returns -1 at end of stream.
            while ((value = stream.read()) != -1) {
                outputStream.write(value);
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                }
            }

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                }
            }
        }
        // toByteArray still works after close, since closing a ByteArrayOutputStream has no
        // effect.
        setData(outputStream.toByteArray());
    }

    public static final Image createImage() {
        if (dirty == true) {
            finalizeData();
        }

        return Image.createImage(data, 0, data.length);
    }

    /**
     * Changes accumulate over calls. Types 1 to 3 add fixed per-channel offsets clamped to 0..255:
     * type 2 turns (200,100,30) into (250,30,80). Type 4 swaps three fixed palette colours, and
     * type 5 turns (200,100,30) into (110,110,110). Other types leave colours unchanged but still
     * mark the data dirty.
     */
    public static final void tint(int colorType) {
        for (int i = 0, entry = paletteOffset; i < paletteSize; i++, entry += 3) {
            int[] rgb = new int[3];

            for (int j = 0; j < 3; j++) {
                // Java bytes are signed, so 200 is read as -56, and adding 256 restores 200.
                rgb[j] = data[entry + j];

                if (rgb[j] < 0) {
                    rgb[j] += 256;
                }
            }
            int[] offsets = new int[3];

            if (colorType == 1) {
                offsets[0] = -120;
                offsets[1] = -100;
                offsets[2] = -50;
            } else if (colorType == 2) {
                offsets[0] = 50;
                offsets[1] = -70;
                offsets[2] = 50;
            } // Red
            else if (colorType == 3) {
                offsets[0] = 40;
                offsets[1] = -40;
                offsets[2] = -40;
            }

            // Type 1 turns (200,100,30) into (80,0,0), because 30 minus 50 is clamped to 0.
            if (colorType < 4) {
                for (int j = 0; j < 3; j++) {
                    rgb[j] = rgb[j] + offsets[j];
                    if (rgb[j] < 0) {
                        rgb[j] = 0;
                    } else if (rgb[j] > 0xff) {
                        rgb[j] = 0xff;
                    }
                    data[entry + j] = (byte) rgb[j];
                }

            } else if (colorType == 4) {
                // Swap three specific palette colours for fixed replacements
                if (rgb[0] == 0xa1 && rgb[1] == 0x0f && rgb[2] == 0x2b) {
                    rgb[0] = 0x12;
                    rgb[1] = 0x3f;
                    rgb[2] = 0xbe;
                } else if (rgb[0] == 0xc6 && rgb[1] == 0x4f && rgb[2] == 0x66) {
                    rgb[0] = 0x5d;
                    rgb[1] = 0x82;
                    rgb[2] = 0xea;
                } else if (rgb[0] == 0x67 && rgb[1] == 0x25 && rgb[2] == 0x31) {
                    rgb[0] = 0x2c;
                    rgb[1] = 0x3f;
                    rgb[2] = 0x7a;
                }
                for (int j = 0; j < 3; j++) {
                    data[entry + j] = (byte) rgb[j];
                }

            } // Grey scale
            else if (colorType == 5) {
                for (int j = 0; j < 3; j++) {
                    // Integer division truncates: (1,1,2) averages to 1.
                    data[entry + j] = (byte) ((rgb[0] + rgb[1] + rgb[2]) / 3);
                }
            }
        }
        // Set even when no colour changed, so createImage will still recompute the CRC.
        dirty = true;
    }

    /**
     * Clearing the flag lets later createImage calls skip the CRC until tint runs again.
     */
    private static void finalizeData() {
        writeCrc();

        dirty = false;

        System.gc();
    }

    private static void parseChunks() {
        // Index 8 skips the PNG signature; each chunk is a 4-byte length, a 4-byte type, the data
        // and a 4-byte CRC, hence length plus 12 per step.
        int index = 8;
        int length = 0;

        while (!((data[index + 4] == 80) && (data[index + 5] == 76)
                && (data[index + 6] == 84) && (data[index + 7] == 69))) // "PLTE" header
        {
            index += readInt(index) + 8 + 4;
        }
        length = readInt(index);
        // A 48-byte PLTE gives 16 entries, palette bytes from index+8, and the CRC at index+56.
        paletteSize = length / 3;
        paletteOffset = index + 8;
        crcOffset = index + 8 + length;
    }

    private static int readInt(int offset) {
        // Big-endian: masking each byte with 0xff stops sign extension before the shift.
        return ((data[offset] & 0x000000ff) << 24)
                | ((data[offset + 1] & 0x000000ff) << 16)
                | ((data[offset + 2] & 0x000000ff) << 8)
                | (data[offset + 3] & 0x000000ff);
    }

    private static void writeCrc() {
        // A PNG chunk CRC covers the type field and the data but not the length, so it starts 4
        // bytes before the palette and spans 4 + 3 * paletteSize bytes.
        int crc = crc32(data, paletteOffset - 4, paletteSize * 3 + 4);

        data[crcOffset] = (byte) ((crc >> 24) & 0xff);
        data[crcOffset + 1] = (byte) ((crc >> 16) & 0xff);
        data[crcOffset + 2] = (byte) ((crc >> 8) & 0xff);
        data[crcOffset + 3] = (byte) (crc & 0xff);
    }

    /**
     * Builds the standard reflected CRC-32 table for polynomial 0xedb88320, the one PNG uses.
     */
    private static void buildCrcTable() {
        crcTable = new int[256];

        for (int n = 0; n < 256; n++) {
            int value = n;

            for (int k = 0; k < 8; k++) {
                if ((value & 1) == 1) {
                    value = (value >>> 1) ^ 0xedb88320;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[n] = value;
        }
    }

    private static int updateCrc(byte[] array, int offset, int n) {
        int c = 0xffffffff;

        if (crcTable == null) {
            buildCrcTable();
        }

        for (int k = offset; k < (n + offset); k++) {
            // The XOR sign-extends a negative byte, but only the low 8 bits index the table, so
            // the result is unaffected.
            c = crcTable[(c ^ array[k]) & 0xff] ^ (c >>> 8);
        }

        return c;
    }

    public static final int crc32(byte[] array, int offset, int n) {
        // The final inversion, together with the all-ones start value, completes standard CRC-32.
        return updateCrc(array, offset, n) ^ 0xffffffff;
    }
}
