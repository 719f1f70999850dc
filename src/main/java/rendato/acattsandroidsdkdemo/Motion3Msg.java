/*
 * Serializes a sequence of motion frames into a byte array: a header of type, data size, motion
 * type, loop and sequence count, then signed linear, signed angular, time and frame type for each
 * of the first seqCount frames. The payload does not depend on the motion type, which only goes
 * into the header. setMotionMsg fills the header fields and the frame list from a MotionMsg, after
 * which packbytes builds the output and stores its length through setDatasize.
 */
package rendato.acattsandroidsdkdemo;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

public class Motion3Msg implements CommSerializable 
{
    /**
     * Motion type codes; packbytes writes motion_type into the header without checking it against
     * these.
     */
    public static int M1 =1;
    public static int M2 =2;
    public static int M3 =3;
    public static int M4 =4;
    public static int M5 =5;

    private static String TAG= "Motion3Msg";
    int loop;
    int size;
    int type;
    ArrayList<MotionFrame>seq;
    int seqCount;
    int motion_type;




    byte [] data;

    public Motion3Msg() 
    {
        seq =new ArrayList<>();
    }

    /**
     * Width reserved for the type and data size fields, twice the ByteUtils byte width of type,
     * added to the rest of the length in packbytes.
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
        // Replaces the shared size field, so calling this after packbytes discards the data size
        // packbytes stored.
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
        // Frame pieces are appended in order, then header pieces are inserted at index 0 one by
        // one, so the final order is type, data size, motion type, loop, sequence count, frames.
        ArrayList<byte[]> outputarray =new ArrayList<>();
        Integer size= 0;
        int length=0;
        
        Log.e("AAA","Sequence count "+this.getSeqCount()+" frames "+seq.size());    
        // Each frame adds four pieces, so two frames give eight pieces after the five header
        // pieces; seq.get throws IndexOutOfBoundsException if seqCount is larger than seq.size().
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
            
            Integer tt = frame.getTime();
            byte []t= ByteUtils.convertToBytes(tt);
            outputarray.add(t);
            length+= t.length;

            Integer ty = frame.getType();
            byte []y1= ByteUtils.convertToBytes(ty);
            outputarray.add(y1);
            length+= y1.length;                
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
        
        // Computed before the data size and type pieces exist, so getBaseSize stands in for their
        // width in the total.
        this.setDatasize(this.getBaseSize()+length);
        byte[] ds= ByteUtils.convertToBytes(this.getDatasize());
        outputarray.add(0,ds);
        length+=ds.length;
        
        byte[] dt= ByteUtils.convertToBytes(this.getType());
        outputarray.add(0,dt);
        length+=dt.length;

        size=0;
        // The copy fills this buffer at a running offset; it overruns and throws if the type and
        // data size pieces together are wider than getBaseSize.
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
     * Copies loop, type, data size, sequence count and the same frame list reference, so later
     * changes to that list show in both messages; motion_type is not copied and must be set with
     * setMotiontype.
     */
    public void setMotionMsg(MotionMsg m) {
        this.setLoop(m.getLoop());
        this.setSeq(m.getSeq());
        this.setType(m.getType());
        this.setDatasize(m.getDatasize());
        this.setSeqCount(m.getSeqCount());
       
    }
}
