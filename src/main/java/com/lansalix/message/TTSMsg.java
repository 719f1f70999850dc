/*
 * Packs text-to-speech frames into one byte message and parses it back. The layout is type,
 * datasize, loop and seqCount, then each frame as a length field, a time field and its text. The
 * text is data followed by "~" and the dsp text when that is non-empty; a null or empty dsp text
 * adds nothing, not even the separator. packbytes keeps frames while their bytes stay within 2000
 * and records how many it kept in seqCount.
 */
package com.lansalix.message;

import android.support.annotation.Keep;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;
import com.google.gson.annotations.SerializedName;

import comm.rendato.app_bluetooth.comm.CommSerializable;

import java.util.ArrayList;

public class TTSMsg implements CommSerializable {

    @SerializedName("size")
    int size;
    @SerializedName("type")
    int type;
    @SerializedName("loop")
    int loop;
    @SerializedName("seq")
    ArrayList<TTSFrame> seq;
    @SerializedName("seqCount")
    int seqCount;
    byte[] data;
    private static final String TAG = "TTSMsg";

    @Keep
    public TTSMsg() {
        seq = new ArrayList<>();
    }

    @Keep
    public int getBaseSize() {
        return 2 * ByteUtils.getByteSize(type);
    }

    @Keep
    public int getDatasize() {
        return size;
    }

    @Keep
    public int getLoop() {
        return loop;
    }

    @Keep
    public ArrayList<TTSFrame> getSeq() {
        return seq;
    }

    @Keep
    public int getSeqCount() {
        return seqCount;
    }

    @Keep
    @Override
    public Integer getSize() {
        size = ByteUtils.getByteSize(type) * 5;
        return size;
    }

    @Keep
    public int getType() {
        return type;
    }

    @Keep
    @Override
    public byte[] packbytes() {
        ArrayList<byte[]> list = new ArrayList<>();
        int offset = 0;
        Integer frameSize = 0;
        int cnt = 0;
        for (cnt = 0; cnt < getSeqCount(); cnt++) {
            TTSFrame frame = seq.get(cnt);
            frameSize = frame.getData().getBytes().length;
            // Example: data "hi" and dsp text "ab" give 2 + 2 + 1 = 5, the bytes of "hi~ab"; with
            // no dsp text the length is 2, for "hi" alone.
            if (frame.getData_dsp() != null){
                if (frame.getData_dsp().length() > 0) {
                    frameSize += frame.getData_dsp().getBytes().length + 1;
                }
            }
            Log.e(TAG,"getPattern IS is " + frameSize);
            byte[] lengthBytes = ByteUtils.convertToBytes(frameSize);
            list.add(lengthBytes);
            offset += lengthBytes.length;
            // From here frameSize counts this frame's bytes, so an overflowing frame can be
            // subtracted from offset.
            frameSize = lengthBytes.length;

            Integer time = frame.getTime();
            Log.e(TAG,"getRate IS is " + time);
            byte[] timeBytes = ByteUtils.convertToBytes(time);
            list.add(timeBytes);
            offset += timeBytes.length;
            frameSize += timeBytes.length;

            String payload = frame.getData();
            if (frame.getData_dsp() != null){
                if (frame.getData_dsp().length() > 0) {
                    payload += "~" + frame.getData_dsp();
                }
            }
            Log.e(TAG,"getColor IS is " + payload);
            byte[] payloadBytes = payload.getBytes();
            list.add(payloadBytes);
            offset += payloadBytes.length;
            frameSize += payloadBytes.length;
            // A break leaves cnt at the dropped frame's index, which is the number kept. The limit
            // counts frame bytes only, so the header fields come on top of it.
            if (offset > 2000){
                offset -= frameSize;
                // drop the frame that did not fit
                list.subList(list.size() - 3, list.size()).clear();
                break;
            }
        }
        setSeqCount(cnt);
        Integer seqCount = getSeqCount();
        Log.e(TAG,"getSeqCount IS is " + seqCount);
        byte[] seqCountBytes = ByteUtils.convertToBytes(seqCount);
        // Inserting each header field at index 0 puts the fields before the frames in the order
        // type, datasize, loop, seqCount.
        list.add(0, seqCountBytes);
        offset += seqCountBytes.length;

        Integer loop = getLoop();
        Log.e(TAG,"getLoop IS is " + loop);
        byte[] loopBytes = ByteUtils.convertToBytes(loop);
        list.add(0, loopBytes);
        offset += loopBytes.length;

        setDatasize(getBaseSize() + offset);
        Integer datasize = getDatasize();
        Log.e(TAG,"getDatasize IS is " + datasize);
        byte[] datasizeBytes = ByteUtils.convertToBytes(datasize);
        list.add(0, datasizeBytes);
        offset += datasizeBytes.length;

        Integer Type = getType();
        Log.e(TAG, "getType IS is " + Type);
        byte[] typeBytes = ByteUtils.convertToBytes(Type);
        list.add(0, typeBytes);
        offset += typeBytes.length;

        // pack is sized from datasize, so the copy fits when every converted field is
        // getByteSize(type) bytes wide.
        byte[] pack = new byte[getDatasize()];
        int dest = 0;
        for (int i = 0; i < list.size(); i++) {
            byte[] arraylist = list.get(i);
            System.arraycopy(arraylist, 0, pack, dest, arraylist.length);
            dest += arraylist.length;
        }
        return pack;

    }

    @Keep
    public void playFrame(TTSFrame frame) {
        // Replaces the sequence with a new one-frame list, dropping any earlier frames, and sets
        // seqCount to 1.
        seq = new ArrayList<>();
        seq.add(frame);
        setSeqCount(seq.size());
    }

    @Keep
    public void setDatasize(int size) {
        this.size = size;
    }

    @Keep
    public void setLoop(int loop) {
        this.loop = loop;
    }

    @Keep
    public void setSeq(ArrayList<TTSFrame> seq) {
        // Copies the frames into a new list, so later changes to the caller's list leave this
        // message alone, though the frame objects are shared. A null list throws
        // NullPointerException.
        this.seq = new ArrayList<>();
        for (int i = 0; i < seq.size(); i++) {
            this.seq.add(i, seq.get(i));
        }
        setSeqCount(seq.size());
    }

    @Keep
    public void setSeqCount(int seqCount) {
        this.seqCount = seqCount;
    }

    @Keep
    @Override
    public void setSize(Integer size) {
        this.size = size;
    }

    @Keep
    public void setTTSMsg(TTSMsg ttsMsg) {
        setLoop(ttsMsg.getLoop());
        setSeq(ttsMsg.getSeq());
        setType(ttsMsg.getType());
        setDatasize(ttsMsg.getDatasize());
        setSeqCount(ttsMsg.getSeqCount());
    }

    @Keep
    public void setType(int type) {
        this.type = type;
    }

    @Keep
    @Override
    public void unpackbytes(byte[] data) {
        // The width comes from the type already held here, before the incoming type replaces it.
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

        seq = new ArrayList<TTSFrame>();
        for(int i =0 ; i < getSeqCount(); i++)
        {
            if (from + 2 * byteSize > data.length) {
                break;
            }
            TTSFrame frame = new TTSFrame();
            int LENGTH = ByteUtils.fromBytes(data, from, byteSize);
            frame.setLength(LENGTH);
            from += byteSize;

            int TIME = ByteUtils.fromBytes(data, from, byteSize);
            frame.setTime(TIME);
            from += byteSize;

            // A negative length or one past the end stops parsing, keeping the frames read so far.
            if (frame.getLength() < 0 || frame.getLength() > data.length - from) {
                break;
            }
            byte[] DATA = new byte[frame.getLength()];
            System.arraycopy(data, from, DATA, 0, DATA.length);
            // The text is decoded with the default charset and kept whole, "~" included, so
            // data_dsp stays null; setData then resets length to the char count.
            frame.setData(new String(DATA));
            from += DATA.length;

            seq.add(frame);
            Log.e(TAG, "TTS is " + frame.getLength() +":" + frame.getData() +":"
            + frame.getTime());
        }
        setSeqCount(seq.size());

    }

    @Override
    @Keep
    public void unpackbytes(byte[] data, Integer index) {
        // Always throws; callers must use the single-argument unpackbytes.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
