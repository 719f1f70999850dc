/*
 * Builds the byte form of an image-sequence message: a header of type, size, image type, loop and
 * frame count, then each ImageFrame as its frame value followed by its rate. Only packing is
 * implemented; unpackbytes(byte[]) does nothing and the offset version throws. Callers set the
 * fields, including seq, and then call packbytes, which also stores the computed size.
 */
package rendato.acattsandroidsdkdemo;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

public class ImageMsg implements CommSerializable {

    private static String TAG = "ImageMsg";
    public static int IMAGE_TYPE_1 = 0x00;
    public static int IMAGE_TYPE_2 = 0x01;
    public static int IMAGE_TYPE_3 = 0x02;

    int seqCount;
    /**
     * Null until setSeq is called, and packbytes reads it, so it must be set first; setSeq stores
     * the caller's list object itself.
     */
    ArrayList<ImageFrame> seq;
    int loop;
    int imagetype;
    int type;
    int size;
    byte[] data;

    /**
     * Logs through getSize, which overwrites the stored size with five field widths.
     */
    public void display() {
        Log.e(TAG, "type:" + getType() + "\tsize:" + getSize() + "\tImageTYPE:" + getImagetype() + "\tLoop:" + getLoop());
        Log.e(TAG, "seqcount:" + getSeqCount());
        for (int i = 0; i < getSeqCount(); i++) {
            Log.e(TAG, i + ") frame:" + getSeq().get(i).getFrame() + "\tid:" + getSeq().get(i).getId() + "\trate" + getSeq().get(i).getRate());
        }
    }

    public int getBaseSize() {
        return 2 * ByteUtils.getByteSize(type);
    }

    public int getDatasize() {
        return size;
    }

    public int getImagetype() {
        return imagetype;
    }

    public int getLoop() {
        return loop;
    }

    public ArrayList<ImageFrame> getSeq() {
        return seq;
    }

    public int getSeqCount() {
        return seqCount;
    }

    @Override
    public Integer getSize() {
        // Replaces the stored size with five field widths, dropping any total packbytes stored.
        size = 5 * ByteUtils.getByteSize(type);
        return size;
    }

    public int getType() {
        return type;
    }

    @Override
    public byte[] packbytes() {
        ArrayList<byte[]> arrayBytes = new ArrayList<>();
        Integer valdata = 0;
        Integer sumSize = 0;
        byte[] msgdata;
        int i = 0;
        // A mismatch is only logged; the loop below follows seqCount, so a count above seq.size()
        // makes seq.get throw IndexOutOfBoundsException.
        if (getSeqCount() != seq.size()) {
            Log.e(TAG, "seqcount:" + getSeqCount() + "\tseq size:" + seq.size());
        }
        // Pack frames first
        i = 0;
        while (i < getSeqCount()) {
            ImageFrame frame = seq.get(i);
            // Only frame and rate are written; id, which orders frames, is not part of the bytes.
            valdata = frame.getFrame();

            Log.e(TAG, "ImageFrame IS is " + valdata);
            msgdata = ByteUtils.convertToBytes(valdata);
            arrayBytes.add(msgdata);
            sumSize += msgdata.length;

            valdata = frame.getRate();
            Log.e(TAG, "ImageFrame IS is " + valdata);
            msgdata = ByteUtils.convertToBytes(valdata);
            arrayBytes.add(msgdata);
            sumSize += msgdata.length;
            i++;
        }

        valdata = getSeqCount();
        Log.e(TAG, "getSeqCount IS is " + valdata);
        msgdata = ByteUtils.convertToBytes(valdata);
        // Header fields are inserted at index 0, so the last insert ends up first: type, size,
        // image type, loop, count.
        arrayBytes.add(0, msgdata);
        sumSize += msgdata.length;

        valdata = getLoop();
        Log.e(TAG, "getLoop IS is " + valdata);
        msgdata = ByteUtils.convertToBytes(valdata);
        arrayBytes.add(0, msgdata);
        sumSize += msgdata.length;

        valdata = getImagetype();
        Log.e(TAG, "getImagetype IS is " + valdata);
        msgdata = ByteUtils.convertToBytes(valdata);
        arrayBytes.add(0, msgdata);
        sumSize += msgdata.length;

        // Example, if every int packs to 4 bytes: two frames give 16, the three fields above add
        // 12 for 28, and the base of 8 makes 36.
        valdata = getBaseSize() + sumSize;
        setDatasize(valdata);
        Log.e(TAG, "getDatasize IS is " + valdata);
        msgdata = ByteUtils.convertToBytes(valdata);
        arrayBytes.add(0, msgdata);
        sumSize += msgdata.length;

        valdata = getType();
        Log.e(TAG, "getType IS is " + valdata);
        msgdata = ByteUtils.convertToBytes(valdata);
        arrayBytes.add(0, msgdata);
        sumSize += msgdata.length;

        i = 0;
        // The array is sized from the stored size, so the type and size fields must fit within the
        // base size from getBaseSize.
        byte[] output = new byte[getDatasize()];

        for (valdata = 0; valdata < arrayBytes.size(); valdata += 1) {
            msgdata = arrayBytes.get(valdata);
            System.arraycopy(msgdata, 0, output, i, msgdata.length);
            i += msgdata.length;
        }
        return output;
    }

    public void setDatasize(int size) {
        this.size = size;
    }

    public void setImageMsg(ImageMsg msg) {
        setLoop(msg.getLoop());
        // The frame list is shared with msg, not copied.
        setSeq(msg.getSeq());
        setType(msg.getType());
        setDatasize(msg.getDatasize());
        setSeqCount(msg.getSeqCount());
        setImagetype(msg.getImagetype());
    }

    public void setImagetype(int imagetype) {
        this.imagetype = imagetype;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public void setSeq(ArrayList<ImageFrame> seq) {
        this.seq = seq;
    }

    public void setSeqCount(int seqCount) {
        this.seqCount = seqCount;
    }

    @Override
    public void setSize(Integer size) {
        this.size = size;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void unpackbytes(byte[] data) {
    }

    @Override
    public void unpackbytes(byte[] data, Integer dsOffset) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
