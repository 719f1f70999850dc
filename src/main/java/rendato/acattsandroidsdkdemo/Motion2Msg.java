/*
 * Serializes a motion command into a byte array with a header of type, data size, motion type,
 * loop and sequence count, followed by a payload chosen by the motion type. M1 sends the control
 * gains, the target angle, both zones, the three position scales, the stop and move velocity
 * scales and the one-wheel value. M2 sends steer, M3 sends zonea and zoneb as signed values, and
 * M4 sends a signed linear and angular pair for each of the first seqCount frames of seq. Callers
 * fill the fields through the setters and then call packbytes, which stores the computed total
 * length through setDatasize. The size field is shared by getDatasize, setDatasize, setSize and
 * getSize, so each of them can overwrite what another stored.
 */
package rendato.acattsandroidsdkdemo;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

public class Motion2Msg implements CommSerializable {

    /**
     * Motion type codes compared against motion_type in packbytes to choose the payload; any other
     * value produces a message with the header only.
     */
    public static int M1 =1;
    public static int M2 =2;
    public static int M3 =3;
    public static int M4 =4;

    private static String TAG= "MotionMsg";
    int loop;
    /**
     * Holds the total packed length that packbytes stores through setDatasize, but setSize and
     * getSize also write it.
     */
    int size;
    int type;
    /**
     * Frames read only by the M4 payload; just the first seqCount entries are packed.
     */
    ArrayList<MotionFrame>seq;
    int seqCount;
    int motion_type;
    public int kp;
    public int ki;
    public int kd;
    public int target_angle;
    public int zonea;
    public int zoneb;
    public int positionScaleA;
    public int positionScaleB;
    public int positionScaleC;
    public int velocityScaleStop;
    public int velocityScaleMove;
    public int onewheel;
    public int mston;
    public int falst;
    public int mston_flag;
    int steer;







    byte [] data;

    public Motion2Msg() {
        seq =new ArrayList<>();
    }

    /**
     * Bytes reserved for the type and data size header fields, taken as twice the byte width
     * ByteUtils reports for type; packbytes adds this to the length of the other pieces.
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

    public void setFalst(int f)
    {
        this.falst= f;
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

    public int getMston() {
        return mston;
    }

    public void setMston(int mston) {
        this.mston = mston;
    }

    public int getMstonFlag() {
        return mston_flag;
    }

    public int getSteer() {
        return steer;
    }

    public void setSteer(int steer) {
        this.steer = steer;
    }



    public void setMstonFlag(int mston_flag) {
        this.mston_flag = mston_flag;
    }

    public int getFalst() {
        return falst;
    }

    @Override
    public Integer getSize() {
        // Overwrites the shared size field with five times the byte width of type, so calling this
        // after packbytes replaces the length packbytes stored.
        size = ByteUtils.getByteSize(type)*5;
        return size;
    }

    @Override
    public void setSize(Integer size) {
        this.size =size;
    }

    @Override
    public byte[] packbytes() {
        // Pieces are kept as separate arrays and joined at the end: payload pieces are appended in
        // order, and header pieces are then inserted at index 0 one by one, so the last one
        // inserted comes first, giving type, data size, motion type, loop, sequence count,
        // payload.
        ArrayList<byte[]> outputarray =new ArrayList<>();
        // Local counter that shadows the size field; it is reused below as the write offset while
        // copying pieces into the output.
        Integer size= 0;
        int length=0;
        if(this.getMotiontype()== M1)
        {
            byte[] k= ByteUtils.convertToBytes(kp);
            outputarray.add(0, k);
            length += k.length;
            byte[] k1= ByteUtils.convertToBytes(ki);
            outputarray.add(k1);
            length += k1.length;
            byte[] k2= ByteUtils.convertToBytes(kd);
            outputarray.add(k2);
            length += k2.length;
            // The target angle is the only M1 field encoded with the signed conversion.
            byte[] a= ByteUtils.convertToBytesSigned(target_angle);
            outputarray.add(a);
            length+=a.length;
            byte[] z1= ByteUtils.convertToBytes(zonea);
            outputarray.add(z1);
            length+=z1.length;
            byte[] z2= ByteUtils.convertToBytes(zoneb);
            outputarray.add(z2);
            length+=z2.length;
            byte[] sca= ByteUtils.convertToBytes(positionScaleA);
            outputarray.add(sca);
            length+=sca.length;
            byte[] scb= ByteUtils.convertToBytes(positionScaleB);
            outputarray.add(scb);
            length+=scb.length;
            byte[] scc= ByteUtils.convertToBytes(positionScaleC);
            outputarray.add(scc);
            length+=scc.length;
            // The stop scale is written before the move scale; setVelStop takes the move scale
            // first, so its second argument lands ahead of its first.
            byte[] ss= ByteUtils.convertToBytes(velocityScaleStop);
            outputarray.add(ss);
            length+=ss.length;
            byte[] sm= ByteUtils.convertToBytes(velocityScaleMove);
            outputarray.add(sm);
            length+=sm.length;
            byte[] ow= ByteUtils.convertToBytes(onewheel);
            outputarray.add(ow);
            length+=ow.length;
        }
        else if(this.getMotiontype() == M2)
        {
            byte []l= ByteUtils.convertToBytes(steer);
            outputarray.add(l);
            length+= l.length;
        }
        else if(this.getMotiontype() == M3)
        {
            // M3 sends the two zone values set by setTargetAngles, both signed, as its only
            // payload.
            byte []l= ByteUtils.convertToBytesSigned(zonea);
            outputarray.add(l);
            length+= l.length;
            System.out.println("Linear="+steer);
            byte []a= ByteUtils.convertToBytesSigned(zoneb);
            outputarray.add(a);
            length+= a.length;
            System.out.println("Angular="+steer);
        }
        else if(this.getMotiontype() == M4)
        {
            // Each frame adds two pieces, so a seqCount of 3 yields 6 payload pieces; seq.get
            // throws IndexOutOfBoundsException if seqCount exceeds seq.size().
            for(int i=0; i<seqCount; i++)
            {
                MotionFrame frame= seq.get(i);

                Integer linear = frame.getLinear();
                byte []l= ByteUtils.convertToBytesSigned(linear);
                outputarray.add(l);
                length+= l.length;
                System.out.println("Linear="+linear);
                Integer angular = frame.getAngular();
                byte []a= ByteUtils.convertToBytesSigned(angular);
                outputarray.add(a);
                length+= a.length;
                System.out.println("Angular="+angular);



            }
        }
        // The sequence count is written for every motion type, not only for M4.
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
        // The data size covers the payload, sequence count, loop and motion type pieces plus
        // getBaseSize for the two pieces not yet added, which is why it is computed before the
        // data size and type pieces are inserted.
        this.setDatasize(this.getBaseSize()+length);
        byte[] ds= ByteUtils.convertToBytes(this.getDatasize());
        outputarray.add(0,ds);
        length+=ds.length;
        byte[] dt= ByteUtils.convertToBytes(this.getType());
        outputarray.add(0,dt);
        length+=dt.length;

        size=0;
        // The buffer is as long as the stored data size, so the copy fits only while the type and
        // data size pieces together take no more than getBaseSize bytes; otherwise arraycopy
        // throws IndexOutOfBoundsException.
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

    public void setPID(int kp, int ki, int kd) {
        this.kp=kp;
        this.ki=ki;
        this.kd=kd;
    }

    /**
     * zonea and zoneb set here are also the two values M3 packs.
     */
    public void setTargetAngles(int t, int a, int b) {
        this.target_angle =t;
        this.zonea =a;
        this.zoneb =b;
    }

    public void setPositionScale(int f, int b, int c) {
        this.positionScaleA=f;
        this.positionScaleB=b;
        this.positionScaleC=c;
    }

    /**
     * The first argument becomes the move scale, the second the stop scale and the third the
     * one-wheel value.
     */
    public void setVelStop(int s, int d, int e) {
        this.velocityScaleMove=s;
        this.velocityScaleStop=d;
        this.onewheel=e;
    }
}
