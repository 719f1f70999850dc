/*
 * Serializes a delay message to and from one byte array: a header of type, size, loop and frame
 * count, followed by a sequence of DelayFrame records. packbytes writes the frames, caps them at
 * 300 bytes, then puts the header in front. unpackbytes reads the same layout back, reading each
 * field with the width ByteUtils.getByteSize gives for the type already held. The frame list and
 * its count are kept in step by setSeq, playFrame and unpackbytes.
 */
package rendato.acattsandroidsdkdemo;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

public class DelayMsg
implements CommSerializable {
    private static final String TAG = "DelayMsg";
    byte[] data;
    int loop;
    int seqCount;
    /**
     * Frames in send order; setSeq, playFrame and unpackbytes each set seqCount to this list's
     * size.
     */
    ArrayList<DelayFrame> seq = new ArrayList<>();
    int size;
    int type;

    /**
     * Width of the two header fields, type and size, that packbytes puts in front without adding
     * them to its running sum.
     */
    public int getBaseSize() {
        return 2 * ByteUtils.getByteSize(this.type);
    }

    public int getDatasize() {
        return this.size;
    }

    public int getLoop() {
        return this.loop;
    }

    public ArrayList<DelayFrame> getSeq() {
        return this.seq;
    }

    public int getSeqCount() {
        return this.seqCount;
    }

    @Override
    public Integer getSize() {
        // Overwrites the stored size with five field widths, replacing any total that packbytes or
        // unpackbytes stored.
        this.size = 5 * ByteUtils.getByteSize(this.type);
        return this.size;
    }

    public int getType() {
        return this.type;
    }

    @Override
    public byte[] packbytes() {
        ArrayList<byte[]> arrayList = new ArrayList<>();
        int frameCount = 0;
        int sumSize = 0;
        // Each frame becomes its length field, its time field and its data bytes in the platform
        // charset; unpackbytes reads exactly length bytes of data, so getLength must equal the
        // byte count of getData.
        for (int i = 0; i < this.getSeqCount(); ++i) {
            DelayFrame delayFrame = this.seq.get(i);
            Integer value = delayFrame.getLength();
            Log.e("DelayMsg", "getPattern IS is " + value);
            byte[] bytes = ByteUtils.convertToBytes(value);
            arrayList.add(bytes);
            int frameSize = bytes.length;
            value = delayFrame.getTime();
            Log.e("DelayMsg", "getRate IS is " + value);
            bytes = ByteUtils.convertToBytes(value);
            arrayList.add(bytes);
            frameSize += bytes.length;
            String frameData = delayFrame.getData();
            Log.e("DelayMsg", "getColor IS is " + frameData);
            bytes = frameData.getBytes();
            arrayList.add(bytes);
            frameSize += bytes.length;
            sumSize += frameSize;
            // frames are packed only up to 300 bytes; the frame crossing it is left out
            if (sumSize > 300) {
                sumSize -= frameSize;
                arrayList.remove(arrayList.size() - 1);
                arrayList.remove(arrayList.size() - 1);
                arrayList.remove(arrayList.size() - 1);
                break;
            }
            ++frameCount;
        }
        // After a cut, the count written is the number of frames kept, so the header matches the
        // body.
        this.setSeqCount(frameCount);
        Integer value = frameCount;
        Log.e("DelayMsg", "getSeqCount IS is " + value);
        byte[] bytes = ByteUtils.convertToBytes(value);
        // Each header field is inserted at index 0, so the later insert lands first; the final
        // order is type, size, loop, count, then the frames.
        arrayList.add(0, bytes);
        sumSize += bytes.length;
        value = this.getLoop();
        Log.e("DelayMsg", "getLoop IS is " + value);
        bytes = ByteUtils.convertToBytes(value);
        arrayList.add(0, bytes);
        sumSize += bytes.length;
        // Example, if every int packs to 4 bytes: one frame with data "ab" is 4+4+2 = 10, count
        // and loop add 8 to give 18, and the base of 8 makes a size of 26.
        this.setDatasize(this.getBaseSize() + sumSize);
        value = this.getDatasize();
        Log.e("DelayMsg", "getDatasize IS is " + value);
        bytes = ByteUtils.convertToBytes(value);
        arrayList.add(0, bytes);
        value = this.getType();
        Log.e("DelayMsg", "getType IS is " + value);
        bytes = ByteUtils.convertToBytes(value);
        arrayList.add(0, bytes);
        int offset = 0;
        byte[] output = new byte[this.getDatasize()];
        for (int i = 0; i < arrayList.size(); ++i) {
            byte[] part = arrayList.get(i);
            System.arraycopy(part, 0, output, offset, part.length);
            offset += part.length;
        }
        return output;
    }

    public void playFrame(DelayFrame delayFrame) {
        this.seq = new ArrayList<>();
        this.seq.add(delayFrame);
        this.setSeqCount(this.seq.size());
    }

    public void setDatasize(int size) {
        this.size = size;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public void setSeq(ArrayList<DelayFrame> arrayList) {
        this.seq = new ArrayList<>();
        for (int i = 0; i < arrayList.size(); ++i) {
            this.seq.add(i, arrayList.get(i));
        }
        this.setSeqCount(arrayList.size());
    }

    public void setSeqCount(int seqCount) {
        this.seqCount = seqCount;
    }

    @Override
    public void setSize(Integer size) {
        this.size = size;
    }

    public void setDelayMsg(DelayMsg delayMsg) {
        this.setLoop(delayMsg.getLoop());
        this.setSeq(delayMsg.getSeq());
        this.setType(delayMsg.getType());
        this.setDatasize(delayMsg.getDatasize());
        this.setSeqCount(delayMsg.getSeqCount());
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void unpackbytes(byte[] bytes) {
        Integer offset = 0;
        // The width comes from the type held before this call, since the type field itself is read
        // with it.
        int byteSize = ByteUtils.getByteSize(this.type);
        this.setType(ByteUtils.fromBytes(bytes, offset, byteSize));
        offset = offset + byteSize;
        this.setDatasize(ByteUtils.fromBytes(bytes, offset, byteSize));
        offset = offset + byteSize;
        this.setLoop(ByteUtils.fromBytes(bytes, offset, byteSize));
        offset = offset + byteSize;
        this.setSeqCount(ByteUtils.fromBytes(bytes, offset, byteSize));
        offset = offset + byteSize;
        Log.e("DelayMsg", "TTS is " + this.getType() + ":" + this.getDatasize() + ":" + this.getLoop() + ":" + this.getSeqCount() + ":");
        this.seq = new ArrayList<>();
        for (int i = 0; i < this.getSeqCount(); ++i) {
            // Reading stops at the first frame whose header or data would run past the array, and
            // the count is then set to the frames actually read.
            if (bytes.length - offset < 2 * byteSize) {
                Log.e("DelayMsg", "frame header exceeds message at frame " + i);
                break;
            }
            DelayFrame delayFrame = new DelayFrame();
            delayFrame.setLength(ByteUtils.fromBytes(bytes, offset, byteSize));
            offset = offset + byteSize;
            delayFrame.setTime(ByteUtils.fromBytes(bytes, offset, byteSize));
            offset = offset + byteSize;
            int frameLength = delayFrame.getLength();
            if (frameLength < 0 || frameLength > bytes.length - offset) {
                Log.e("DelayMsg", "invalid frame length " + frameLength + " at frame " + i);
                break;
            }
            byte[] frameBytes = new byte[frameLength];
            System.arraycopy(bytes, offset, frameBytes, 0, frameBytes.length);
            delayFrame.setData(new String(frameBytes));
            offset = offset + frameBytes.length;
            this.seq.add(delayFrame);
            Log.e("DelayMsg", "TTS is " + delayFrame.getLength() + ":" + delayFrame.getData() + ":" + delayFrame.getTime());
        }
        this.setSeqCount(this.seq.size());
    }

    @Override
    public void unpackbytes(byte[] bytes, Integer offset) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
