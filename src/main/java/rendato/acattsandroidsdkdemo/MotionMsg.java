/*
 * Serializes a list of motion frames into a byte array made of a header (type, data size, motion
 * type, loop, sequence count) followed by four values per frame: signed linear, signed angular,
 * time and frame type. Only the first seqCount frames of seq are written, whatever the motion
 * type. packbytes computes the total length, stores it through setDatasize and uses it as the
 * output size; setMotionMsg copies header fields and the frame list from another MotionMsg.
 */
package rendato.acattsandroidsdkdemo;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

public class MotionMsg implements CommSerializable {

    public static int M1 =1;
    public static int M2 =2;
    public static int M3 =3;
    public static int M4 =4;
    public static int M5 =5;

    private static String TAG= "MotionMsg";
    int loop;
    int size;
    int type;
    /**
     * Frame list read by packbytes; seqCount must not exceed its size or packbytes throws
     * IndexOutOfBoundsException.
     */
    ArrayList<MotionFrame>seq;
    int seqCount;
    int motion_type;




    byte [] data;

    public MotionMsg() {
        seq =new ArrayList<>();
    }

    /**
     * Twice the byte width ByteUtils reports for type, reserved for the type and data size fields
     * that packbytes inserts last.
     */
    public int getBaseSize() {
        return ByteUtils.getByteSize(type)*2;

    }

    /**
     * @return the loop
     */
    public int getLoop() {
        return loop;
    }

    /**
     * @param loop the loop to set
     */
    public void setLoop(int loop) {
        this.loop = loop;
    }

    /**
     * @return the datasize
     */
    public int getDatasize() {
        return size;
    }

    /**
     * @param datasize the datasize to set
     */
    public void setDatasize(int datasize) {
        this.size = datasize;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return the seq
     */
    public ArrayList<MotionFrame> getSeq() {
        return seq;
    }

    /**
     * @param seq the seq to set
     */
    public void setSeq(ArrayList<MotionFrame> seq) {
        this.seq = seq;
    }

    /**
     * @return the seqCount
     */
    public int getSeqCount() {
        return seqCount;
    }

    /**
     * @param seqCount the seqCount to set
     */
    public void setSeqCount(int seqCount) {
        this.seqCount = seqCount;
    }

    public int getMotiontype() {
        return motion_type;
    }

    public void setMotiontype(int motion_type) {
        this.motion_type = motion_type;
    }


    @Override
    public Integer getSize() {
        // Writes five times the width of type into the field that getDatasize reads, replacing any
        // length packbytes stored.
        size = ByteUtils.getByteSize(type)*5;
        return size;
    }

    @Override
    public void setSize(Integer size) {
        this.size =size;
    }

    @Override
    public byte[] packbytes() 
    {
        // Pieces are joined at the end; frames go in first in order and header pieces are each
        // inserted at the front, so type ends up first and the sequence count just before the
        // frames.
        ArrayList<byte[]> outputarray =new ArrayList<>();
        Integer size= 0;

        Log.e("AAA","Sequence count "+this.getSeqCount()+" frames "+seq.size());
        int length=0;
        // Four pieces per frame: for example, seqCount 3 yields 12 frame pieces and 17 pieces in
        // all with the header.
        for(int i=0; i<this.getSeqCount(); i++)
        {
            MotionFrame frame= seq.get(i);

            Integer linear = frame.getLinear();
            Log.e("AAA","Linear "+linear);  
            byte []l= ByteUtils.convertToBytesSigned(linear);
            outputarray.add(l);
            length+= l.length;



            Integer angular = frame.getAngular();
            byte []a= ByteUtils.convertToBytesSigned(angular);
            outputarray.add(a);
            length+= a.length;

            // Time and frame type use the unsigned conversion, unlike linear and angular.
            Integer t1 = frame.getTime();
            byte []t= ByteUtils.convertToBytes(t1);
            outputarray.add(t);
            length+= t.length;

            Integer ft = frame.getType();
            byte []ftb= ByteUtils.convertToBytes(ft);
            outputarray.add(ftb);
            length+= ftb.length;
        }
        byte []seqcount= ByteUtils.convertToBytes(this.getSeqCount());
        outputarray.add(0,seqcount);
        length+= seqcount.length;
        byte []loop= ByteUtils.convertToBytes(this.getLoop());
        outputarray.add(0,loop);
        length+= loop.length;
        Integer motionType= this.getMotiontype();
        Log.e(TAG,"getMotiontype IS is "+motionType);
        byte motionTypeBytes[]= ByteUtils.convertToBytes(motionType);
        outputarray.add(0,motionTypeBytes);
        length+=motionTypeBytes.length;
        // The stored length is payload plus sequence count, loop and motion type, plus getBaseSize
        // for the type and data size pieces added after this.
        this.setDatasize(this.getBaseSize()+length);
        byte[] ds= ByteUtils.convertToBytes(this.getDatasize());
        outputarray.add(0,ds);
        length+=ds.length;
        byte[] dt= ByteUtils.convertToBytes(this.getType());
        outputarray.add(0,dt);
        length+=dt.length;

        size=0;
        // Sized from the stored data size; arraycopy throws if the pieces together outgrow it.
        byte[] output= new byte[this.getDatasize()];
        for(Integer j=0;j<outputarray.size();j++)
        {
            byte[]bytes= outputarray.get(j);
            System.arraycopy(bytes ,0,output,size,bytes.length);
            size+=bytes.length;

        }
        return output;
    }

    @Override
    public void unpackbytes(byte[] data) {

    }

    @Override
    public void unpackbytes(byte[] data, Integer size) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Shares the other message's frame list rather than copying its frames, and leaves motion_type
     * unchanged.
     */
    public void setMotionMsg(MotionMsg motionmsg) {
        this.setLoop(motionmsg.getLoop());
        this.setSeq(motionmsg.getSeq());
        this.setType(motionmsg.getType());
        this.setDatasize(motionmsg.getDatasize());
        this.setSeqCount(motionmsg.getSeqCount());

    }
}
