/*
 * Holds an RGB light sequence, made of a loop value and a list of frames with pattern, rate, color
 * and time, and packs it into one byte array. Callers fill it through setSeq, setLoop and setType,
 * or copy another message with setRGBMsg, and then call packbytes. packbytes writes a header of
 * type, data size, loop and frame count, followed by the frame fields. The size field is shared:
 * packbytes stores the packed length there, and getSize overwrites it with its own fixed figure.
 */
package rendato.acattsandroidsdkdemo;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

public class RGBMsg implements CommSerializable {

    private static String TAG = "RGBMsg";

    byte[] data;

    int type;

    int size;

    int loop;

    ArrayList<RGBFrame> seq = new ArrayList<RGBFrame>();

    /**
     * Frame count, used both as the header value and as the packing loop bound. setSeq keeps it
     * equal to seq's size, and it must not exceed that size or seq.get throws during packing.
     */
    int seqCount;

    /**
     * Reserves room for the two header fields, type and data size, which packbytes adds after it
     * has summed the rest. Both fields are counted at the byte size of type.
     */
    public int getBaseSize() {
        return +2 * ByteUtils.getByteSize(type);
    }

    public int getDatasize() {
        return size;
    }

    public int getLoop() {
        return loop;
    }


    public ArrayList<RGBFrame> getSeq() {
        return seq;
    }

    public int getSeqCount() {
        return seqCount;
    }

    @Override
    public Integer getSize() {
        // Replaces the size left by packbytes with five times the byte size of type, without
        // regard to the frames.
        size = 0 + 5 * ByteUtils.getByteSize(type);
        return size;
    }

    public int getType() {
        return type;
    }

    @Override
    public byte[] packbytes() {
        int byteCount = 0;
        byte[] fieldBytes;
        ArrayList<byte[]> byteData = new ArrayList<byte[]>();
        byte[]  data;

        // Each frame adds four values in the order pattern, rate, color, time, each converted by
        // ByteUtils.convertToBytes, and byteCount sums their lengths.
        for (int i = 0; i < getSeqCount(); i++) {
            RGBFrame frame = seq.get(i);
            Integer val = frame.getPattern();
            Log.e(TAG, "getPattern IS is "+val);
            fieldBytes = ByteUtils.convertToBytes(val);
            byteData.add(fieldBytes);
            byteCount += fieldBytes.length;

            val = frame.getRate();
            Log.e(TAG, "getRate IS is "+val);
            fieldBytes = ByteUtils.convertToBytes(val);
            byteData.add(fieldBytes);
            byteCount += fieldBytes.length;

            val = frame.getColor();
            Log.e(TAG, "getColor IS is "+val);
            fieldBytes = ByteUtils.convertToBytes(val);
            byteData.add(fieldBytes);
            byteCount += fieldBytes.length;

            val = frame.getTime();
            Log.e(TAG, "getTime IS is "+val);
            fieldBytes = ByteUtils.convertToBytes(val);
            byteData.add(fieldBytes);
            byteCount += fieldBytes.length;

        }


        // Header values are inserted at index 0, so each one lands before the previous one, giving
        // the final order type, data size, loop, seq count, then the frame fields.
        Integer val = getSeqCount();
        Log.e(TAG, "getSeqCount IS is "+val);
        fieldBytes = ByteUtils.convertToBytes(val);
        byteData.add(0,fieldBytes);
        byteCount += fieldBytes.length;

        val = getLoop();
        Log.e(TAG, "getLoop IS is "+val);
        fieldBytes = ByteUtils.convertToBytes(val);
        byteData.add(0, fieldBytes);
        byteCount += fieldBytes.length;

        // The data size also counts the type and size fields that are still to be added. If every
        // value converted to 4 bytes and getBaseSize gave 8, one frame would give 16 bytes, loop
        // and count would add 8, and 24 + 8 = 32.
        Integer datasize = byteCount + getBaseSize();
        setDatasize(datasize);

        val = getDatasize();
        Log.e(TAG, "getDatasize IS is "+val);
        fieldBytes = ByteUtils.convertToBytes(val);
        byteData.add(0, fieldBytes);
        byteCount += fieldBytes.length;

        val = getType();
        Log.e(TAG, "getType IS is "+val);
        fieldBytes = ByteUtils.convertToBytes(val);
        byteData.add(0,fieldBytes);
        byteCount += fieldBytes.length;


        Integer array_pos = 0;
        data = new byte[getDatasize()];
        byte[] temp;
        for (Integer i = 0; i < byteData.size(); i++) {
            temp = byteData.get(i);
            System.arraycopy(temp, 0, data, array_pos, temp.length);
            array_pos += temp.length;
        }

        return data;
    }



    @Override
    public void setSize(Integer val) {
        size = val;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    /**
     * Copies each field from another message. seqCount is set last from the source, so it replaces
     * the count that setSeq took from the list size.
     */
    public void setRGBMsg(RGBMsg message) {

        this.setLoop(message.getLoop());
        this.setSeq(message.getSeq());
        this.setType(message.getType());
        this.setDatasize(message.getDatasize());
        this.setSeqCount(message.getSeqCount());
    }


    /**
     * Copies the elements into a new list, so later changes to the caller's list leave this
     * message alone, while the frame objects themselves stay shared.
     */
    public void setSeq(ArrayList<RGBFrame> seq) {
        this.seq = new ArrayList<RGBFrame>();
        for (int i=0; i<seq.size(); i++) {
            this.seq.add(i, seq.get(i));
        }
        this.setSeqCount(seq.size());
    }

    public void setSeqCount(int seqCount) {
        this.seqCount = seqCount;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void unpackbytes(byte[] bytes, Integer val) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void unpackbytes(byte[] bytes) {
    }

    public void setDatasize(int size) {
        this.size = size;
    }

}
