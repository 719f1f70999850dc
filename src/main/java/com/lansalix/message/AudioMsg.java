/*
 * Packs audio frames into one byte message and parses it back. The header holds type, datasize,
 * loop and seqCount fields. Each frame follows as a length field, a time field and the raw bytes
 * of its data, with no separators. packbytes stops before the frame that would push the frame
 * bytes past 100, and unpackbytes reads the same layout.
 */
package com.lansalix.message;

import android.support.annotation.Keep;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import comm.rendato.app_bluetooth.comm.CommSerializable;

import java.util.ArrayList;

@Keep
public class AudioMsg implements CommSerializable {

    int size;
    int type;
    int loop;
    ArrayList<AudioFrame> seq;
    int seqCount;
    byte[] data;
    private static String TAG = "AudioMsg";

    public AudioMsg() {
        seq = new ArrayList<AudioFrame>();
    }

    public int getBaseSize() {
        return 2 * ByteUtils.getByteSize(type);
    }

    public int getDatasize() {
        return size;
    }

    public int getLoop() {
        return loop;
    }

    public ArrayList<AudioFrame> getSeq() {
        return seq;
    }

    public int getSeqCount() {
        return seqCount;
    }

    @Override
    public Integer getSize() {
        // Overwrites size with five field widths, replacing any datasize that packbytes or
        // setDatasize stored, since all of them use the size field.
        size = ByteUtils.getByteSize(type) * 5;
        return size;
    }

    public int getType() {
        return type;
    }

    /**
     * The length field written here is the frame's stored length, not a count of data's encoded
     * bytes. unpackbytes reads back the right number of bytes only when the two agree.
     */
    @Override
    public byte[] packbytes() {
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        int offset = 0;
        Integer DataSize = 0;
        int cnt = 0;
        for (cnt = 0; cnt < getSeqCount(); cnt++) {
            AudioFrame frame = seq.get(cnt);

            Integer lengthValue = frame.getLength();
            Log.e(TAG,"getLength IS is " + lengthValue);
            byte[] lengthArr = ByteUtils.convertToBytes(lengthValue);
            list.add(lengthArr);
            offset += lengthArr.length;
            // DataSize restarts for each frame and sums that frame's field and payload bytes,
            // which the overflow step subtracts.
            DataSize = lengthArr.length;

            Integer timeValue = frame.getTime();
            Log.e(TAG,"getTime IS is " + timeValue);
            byte[] timeArr = ByteUtils.convertToBytes(timeValue);
            list.add(timeArr);
            offset += timeArr.length;
            DataSize += timeArr.length;

            String Value = frame.getData();
            Log.e(TAG, "getData IS is " + timeValue);
            byte[] dataArr = Value.getBytes();
            list.add(dataArr);
            offset += dataArr.length;
            DataSize += dataArr.length;
            // Example with 4-byte fields and 40-byte payloads: the first frame makes offset 48,
            // the second reaches 96 and stays, and the third reaches 144, is removed, and seqCount
            // becomes 2. A single frame over 100 bytes leaves seqCount at 0.
            if (offset > 100){
                offset -= DataSize;
                // drop the frame that did not fit
                list.subList(list.size() - 3, list.size()).clear();
                break;
            }
        }
        setSeqCount(cnt);
        Integer seqCount = getSeqCount();
        Log.e(TAG,"getSeqCount IS is " + seqCount);
        byte[] seqCountBytes = ByteUtils.convertToBytes(seqCount);
        list.add(0, seqCountBytes);
        offset += seqCountBytes.length;

        Integer loop = getLoop();
        Log.e(TAG,"getLoop IS is " + loop);
        byte[] loopBytes = ByteUtils.convertToBytes(loop);
        list.add(0, loopBytes);
        offset += loopBytes.length;

        // offset holds the frames, seqCount and loop; getBaseSize adds room for the datasize and
        // type fields inserted next. Those two end up first, giving the order type, datasize,
        // loop, seqCount.
        setDatasize(getBaseSize() + offset);
        Integer datasize = getDatasize();
        Log.e(TAG,"getDatasize IS is " + datasize);
        byte[] datasizeBytes = ByteUtils.convertToBytes(datasize);
        list.add(0, datasizeBytes);
        offset += datasizeBytes.length;

        Integer type = getType();
        Log.e(TAG, "getType IS is " + type);
        byte[] typeBytes = ByteUtils.convertToBytes(type);
        list.add(0, typeBytes);
        offset += typeBytes.length;

        // The copy below fits pack when each field from convertToBytes is as wide as
        // getByteSize(type), the width getBaseSize assumed.
        byte[] pack = new byte[getDatasize()];
        int dest = 0;
        for (int i = 0; i < list.size(); i++) {
            byte[] arraylist = list.get(i);
            System.arraycopy(arraylist, 0, pack, dest, arraylist.length);
            dest += arraylist.length;
        }
        return pack;

    }

    /**
     * Replaces the sequence with a new one-frame list and sets seqCount to 1.
     */
    public void playFrame(AudioFrame frame) {
        seq = new ArrayList<>();
        seq.add(frame);
        setSeqCount(seq.size());
    }

    /**
     * setSeq here shares the source's list, so adding frames through either message changes both.
     * seqCount is copied separately because this setSeq does not set it.
     */
    public void setAudioMsg(AudioMsg audioMsg) {
        setLoop(audioMsg.getLoop());
        setSeq(audioMsg.getSeq());
        setType(audioMsg.getType());
        setDatasize(audioMsg.getDatasize());
        setSeqCount(audioMsg.getSeqCount());
    }

    public void setDatasize(int size) {
        this.size = size;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    /**
     * Stores the caller's list itself and leaves seqCount as it was, so seqCount must be set to
     * match before packbytes.
     */
    public void setSeq(ArrayList<AudioFrame> seq) {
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
        int from = 0;

        Integer byteSize = ByteUtils.getByteSize(type);

        int TYPE = ByteUtils.fromBytes(data, from, byteSize);
        setType(TYPE);
        from += byteSize;

        int DATASIZE = ByteUtils.fromBytes(data, from, byteSize);
        setDatasize(DATASIZE);
        from += byteSize;

        int LOOP = ByteUtils.fromBytes(data, from, byteSize);
        setLoop(LOOP);
        from += byteSize;

        int SEQCOUNT = ByteUtils.fromBytes(data, from, byteSize);
        setSeqCount(SEQCOUNT);
        from += byteSize;

        Log.e(TAG, "TTS is " + getType() +":" + getDatasize() +":" + getLoop() +":"
                + getSeqCount() +":");

        seq = new ArrayList<AudioFrame>();
        for(int i =0 ; i < getSeqCount(); i++)
        {
            if (from + 2 * byteSize > data.length) {
                break;
            }
            AudioFrame frame = new AudioFrame();
            int LENGTH = ByteUtils.fromBytes(data, from, byteSize);
            frame.setLength(LENGTH);
            from += byteSize;

            int TIME = ByteUtils.fromBytes(data, from, byteSize);
            frame.setTime(TIME);
            from += byteSize;

            if (frame.getLength() < 0 || frame.getLength() > data.length - from) {
                break;
            }
            byte[] DATA = new byte[frame.getLength()];
            System.arraycopy(data, from, DATA, 0, DATA.length);
            // The bytes are decoded into a String with the platform default charset.
            frame.setData(new String(DATA));
            from += DATA.length;

            seq.add(frame);
            Log.e(TAG, "TTS is " + frame.getLength() +":" + frame.getData() +":"
                    + frame.getTime());
        }
        setSeqCount(seq.size());

    }

    /**
     * Always throws; only the single-argument unpackbytes parses.
     */
    @Override
    public void unpackbytes(byte[] data, Integer index) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
