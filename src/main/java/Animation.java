/**
 * Animation plays one frame sequence from a shared AnimationData, chosen by setType from the
 * GameAssets fields for type codes 1 to 9. The data for that type must already be loaded, and
 * setType must run before setSequence, changeSequence, draw or nextFrame, because they all
 * dereference data. A sequence call sets the frame index to 0 and fetches that frame's id and
 * offset arrays. draw renders the current frame at x, y and advances every speed ticks. Playback
 * stops on the last frame and sets finished; restartIfFinished starts it again from frame 0.
 */
public final class Animation {

    public AnimationData data = null;
    /**
     * Sequence, frame and frameIndex use -1 for no sequence; frameCount is then 0.
     */
    public int sequence = -1;

    public int frameCount;
    public int frameIndex;
    public int frame;
    public int type;
    public int x;
    public int y;
    /**
     * draw advances only on ticks divisible by speed: speed 3 advances on ticks 0, 3, 6; 0 makes
     * the modulo throw ArithmeticException.
     */
    public int speed = 1;
    public boolean finished;
    public boolean flip = false;
    /**
     * Both arrays are references into data's per-frame tables, so changes to them change the
     * shared data.
     */
    public short[] xOffsets;
    public short[] yOffsets;

    public Animation() {
    }

    public Animation(int loadType, int clipping) {
        this();
        setType(loadType, clipping);
    }

    /**
     * Type codes outside 1 to 9 leave data as it was, which is null on a new instance.
     */
    public final void setType(int loadType, int clipping) {
        this.type = loadType;
        switch (type) {
            case 1:
                this.data = GameAssets.shanDianData;
                break;
            case 2:
                this.data = GameAssets.sdmData;
                break;
            case 3:
                this.data = GameAssets.otherData;
                break;
            case 4:
                this.data = GameAssets.policeData;
                break;
            case 5:
                this.data = GameAssets.otherLuData;
                break;
            case 6:
                this.data = GameAssets.sdmDaData;
                break;
            case 7:
                this.data = GameAssets.otherLuDaData;
                break;
            case 8:
                this.data = GameAssets.qianData;
                break;
            case 9:
                this.data = GameAssets.taoData;
        }
    }

    public final void setSequence(int seq) {
        finished = false;
        // A negative sequence clears playback state without touching data.
        if (seq < 0) {
            sequence = -1;
            frame = -1;
            frameCount = 0;
            frameIndex = -1;
            return;
        }
        sequence = seq;

        frameCount = data.sequences[sequence].length;
        frameIndex = 0;
        frame = data.getFrame(sequence, frameIndex);

        loadFrameData(frame);
    }

    public final void changeSequence(int seq, int YCB) {
        finished = false;
        if (seq < 0) {
            sequence = -1;
            frame = -1;
            frameCount = 0;
            frameIndex = -1;
            return;
        }
        // Asking for the current sequence keeps its frame position, unlike setSequence, which
        // always restarts at frame 0.
        if (seq == sequence) {
            return;
        }
        sequence = seq;
        frameCount = data.sequences[sequence].length;
        frameIndex = 0;
        frame = data.getFrame(sequence, frameIndex);
        loadFrameData(frame);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void loadFrameData(int frameId) {
        // A negative frame id keeps the previous offset arrays.
        if (frameId < 0) {
            return;
        }
        xOffsets = data.frameXOffsets[frameId];
        yOffsets = data.frameYOffsets[frameId];
    }

    public final void draw() {
        data.drawFrame(x, y, frame, flip);
        if (GameCanvas.frameTicks % speed == 0L) {
            nextFrame();
        }
    }

    public final int nextFrame() {

        // With no sequence loaded, nextFrame reports finished and returns -1.
        if (frameIndex < 0 || frame < 0) {
            finished = true;
            frame = -1;
            frameIndex = -1;
            frameCount = 0;
            return frame;
        }
        frameIndex++;

        // The index stays on the last frame: with frameCount 4, index 3 becomes 4, goes back to 3,
        // and finished is set, so that frame repeats.
        if (frameIndex >= frameCount) {
            frameIndex--;
            finished = true;
        }
        frame = data.getFrame(sequence, frameIndex);
        loadFrameData(frame);
        return frame;
    }

    /**
     * loadFrameData is not called here, so the offsets stay those of the previous frame until the
     * next advance.
     */
    public final void resetFrame() {
        frameIndex = 0;
        frame = data.getFrame(sequence, frameIndex);
        finished = false;
    }

    public final void restartIfFinished() {
        if (finished) {
            resetFrame();
        }
    }
}
