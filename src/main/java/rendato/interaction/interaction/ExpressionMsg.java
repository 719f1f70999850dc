/*
 * Holds one message per output channel of a single expression (speech, audio, attribution, three
 * motion kinds, image, RGB and delay) and turns them into a list of fixed-size byte frames. The
 * constructor fills every channel with an empty message and gives the expression a random id; the
 * clear methods swap one channel for a fresh empty message; compareTo orders expressions by id.
 * packData visits the channels in a fixed order, adds a frame only for channels whose sequence
 * count is positive, and leaves vel2_shape set for the caller to read afterwards. fallstatus and
 * chargerStatus are set from outside and can hold back motion2 output.
 */
package rendato.interaction.interaction;

import com.rendato.arya.comm.utils.Log;
import com.lansalix.message.AttributionMsg;
import com.lansalix.message.AudioMsg;
import com.lansalix.message.TTSMsg;

import comm.rendato.app_bluetooth.comm.message.commandInterface;

import rendato.acattsandroidsdkdemo.DelayMsg;
import rendato.acattsandroidsdkdemo.ImageMsg;
import rendato.acattsandroidsdkdemo.Motion2Msg;
import rendato.acattsandroidsdkdemo.Motion3Msg;
import rendato.acattsandroidsdkdemo.MotionMsg;
import rendato.acattsandroidsdkdemo.RGBMsg;

import java.util.ArrayList;
import java.util.Random;

public class ExpressionMsg implements Comparable<ExpressionMsg> {

    /**
     * An output of packData, not an input: it is reset to false at the start of each call and set
     * true only when motion2 is of type M4 and neither the fall state nor the charger state blocks
     * it.
     */
    public boolean vel2_shape = false;
    public TTSMsg tx;
    public AudioMsg ax;
    public AttributionMsg atx;
    public MotionMsg mx;
    public ImageMsg ix;
    public RGBMsg rx;
    public DelayMsg dx;
    /**
     * Used only for ordering through compareTo. setId gives a random value in -1000..1000, so two
     * expressions can share an id.
     */
    int id;
    String name;
    public Motion2Msg mx2;
    public Motion3Msg mx3;

    /**
     * A value of 1 stops packData from adding the MST3=1 frame and the VEL2 frame, and keeps
     * vel2_shape false; any other value blocks nothing.
     */
    public int fallstatus = 0;
    /**
     * When true, blocks the same motion2 output as fallstatus == 1.
     */
    public boolean chargerStatus = false;


    public ExpressionMsg() {

        tx = new TTSMsg();
        ax = new AudioMsg();
        atx = new AttributionMsg();
        mx = new MotionMsg();
        ix = new ImageMsg();
        rx = new RGBMsg();
        dx = new DelayMsg();

        mx2 = new Motion2Msg();
        mx3 = new Motion3Msg();


        setId();
    }

    public void clearAttributionMsg() {
        atx = new AttributionMsg();
    }

    public void clearAudioMsg() {
        ax = new AudioMsg();
    }

    public void clearImageMsg() {
        ix = new ImageMsg();
    }

    public void clearMotion2Msg() {
        mx2 = new Motion2Msg();
    }

    public void clearMotion3Msg() {
        mx3 = new Motion3Msg();
    }

    /*
     *
     * Motion Message is used for velocity mod
     *
     * */
    public void clearMotionMsg() {
        mx = new MotionMsg();
    }

    public void clearRGBMsg() {
        rx = new RGBMsg();
    }

    public void clearTTSMsg() {
        tx = new TTSMsg();
    }

    /**
     * Compares instead of subtracting, so ids set through setId(int) near the int limits cannot
     * overflow into the wrong sign.
     */
    @Override
    public int compareTo(ExpressionMsg o) {
        return getId() > o.getId() ? 1 : getId() < o.getId() ? -1 : 0;
    }

    public AttributionMsg getAttributionMsg() {
        return atx;
    }

    public AudioMsg getAudioMsg() {
        return ax;
    }

    public DelayMsg getDelayMsg() {
        return dx;
    }


    public int getId() {
        return id;
    }

    public ImageMsg getImageMsg() {
        return ix;
    }


    public Motion2Msg getMotion2Msg() {
        return mx2;
    }

    public Motion3Msg getMotion3Msg() {
        return mx3;
    }

    public MotionMsg getMotionMsg() {
        return mx;
    }

    public String getName() {
        return name;
    }

    public RGBMsg getRGBMsg() {
        return rx;
    }

    public TTSMsg getTTSMsg() {
        return tx;
    }

    /**
     * Frames are added in this order: IMG1 for image type 1, RGB1, TTS, ATT, DEL, VEL1, VEL3, AUD,
     * IMG1 for image type 2, then MST3 and VEL2 from motion2. Each frame is an ASCII tag ending in
     * '=', then the bytes from packbytes, then 'X' padding up to a fixed length. The call also
     * changes state: it sets each packed message's type and may change the image type. If the
     * packed bytes are longer than the space after the header, System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    public ArrayList<byte[]> packData() {
        // Cleared first so that a true left by an earlier call cannot carry over when motion2 is
        // empty or blocked.
        vel2_shape = false;

        ArrayList<byte[]> res = new ArrayList<byte[]>();


        //send image of type 1
        if (this.getImageMsg().getImagetype() == 1 || (this.getImageMsg().getSeqCount() > 0 && this.getImageMsg().getImagetype() == 0)) {

            Log.e("XXXXXXXXXXXXX", "found image of type 1");
            ImageMsg imageMsg = this.getImageMsg();
            // The type-0 case is rewritten to type 1 on the stored message, so it is sent here and
            // the type-2 block near the end skips it.
            imageMsg.setImagetype(1);

            // An image marked type 1 with no sequences adds no frame and is only logged.
            if (imageMsg != null && imageMsg.getSeqCount() > 0) {

                imageMsg.setType(commandInterface.IMAGE_MESSAGE);

                byte[] packed = imageMsg.packbytes();

                // Example: a 12-byte packed image fills indexes 5..16 after the 5-byte header
                // IMG1=, and indexes 17..99 become 'X'; at most 95 packed bytes fit.
                byte[] frame = new byte[100];
                frame[0] = 'I';
                frame[1] = 'M';
                frame[2] = 'G';
                frame[3] = '1';
                frame[4] = '=';

                System.arraycopy(packed, 0, frame, 5, packed.length);

                //filling remaining bytes
                for (int k = packed.length + 5; k < frame.length; k++) {
                    frame[k] = (byte) 'X';
                }

                res.add(frame);
            } else {
                //no message
                Log.e("ZZ","image not found");
            }
        }

        RGBMsg rgbMsg = this.getRGBMsg();

        // A zero sequence count means the channel is unused for this expression, so no frame is
        // added and only a log line results.
        if (rgbMsg != null && rgbMsg.getSeqCount() > 0) {
            rgbMsg.setType(commandInterface.RGB_MESSAGE);
            byte[] packed = rgbMsg.packbytes();

            byte[] frame = new byte[100];
            frame[0] = 'R';
            frame[1] = 'G';
            frame[2] = 'B';
            frame[3] = '1';
            frame[4] = '=';

            System.arraycopy(packed, 0, frame, 5, packed.length);

            //filling remaining bytes
            for (int k = packed.length + 5; k < frame.length; k++) {
                frame[k] = (byte) 'X';
            }

            res.add(frame);
        } else {
            //no message
            Log.e("AA","RGB Message not found");
        }


        TTSMsg ttsMsg = this.getTTSMsg();

        if (ttsMsg != null && ttsMsg.getSeqCount() > 0) {
            ttsMsg.setType(commandInterface.SPEECH_MESSAGE);

            //TTS Message;
            byte[] packed = ttsMsg.packbytes();

            // Speech frames are 2000 bytes with the 4-byte header TTS=, which leaves room for 1996
            // packed bytes.
            int seq_len = 2000;

            byte[] frame = new byte[seq_len];
            frame[0] = 'T';
            frame[1] = 'T';
            frame[2] = 'S';
            frame[3] = '=';

            String ss = "";
            for (int p = 0; p < packed.length; p++) {
                // toHexString widens the byte to an int first, so 10 logs as 0a but -1 logs as
                // ffffffff; this dump only feeds the log and does not change the frame.
                String hex = Integer.toHexString(packed[p]);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                ss += hex;
            }
            Log.e("ImageUIHandler", "TTS Bytes to be sent are " + ss + ":" + ss.length() + "::" + packed.length);

            System.arraycopy(packed, 0, frame, 4, packed.length);

            //filling remaining bytes

            for (int k = packed.length + 4; k < frame.length; k++) {
                frame[k] = (byte) 'X';
            }

            //convert to hexa;
            ss = "";
            // This second dump covers the whole padded frame, so each 'X' shows as 58.
            for (int p = 0; p < frame.length; p++) {
                String hex = Integer.toHexString(frame[p]);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                ss += hex;
            }
            Log.e("ImageUIHandler", "TTS Bytes to be sent are " + ss + ":" + ss.length() + ":");

            res.add(frame);
        } else {
            //no message
            Log.e("ZZ", "TTS not found");
        }


        AttributionMsg atx_msg = this.getAttributionMsg();

        if (atx_msg != null && atx_msg.getSeqCount() > 0) {

            atx_msg.setType(commandInterface.ATTRIBUTION_MESSAGE);

            byte[] packed = atx_msg.packbytes();

            // Attribution frames use the same 2000-byte layout as speech, with the header ATT=.
            int seq_len = 2000;

            byte[] frame = new byte[seq_len];
            frame[0] = 'A';
            frame[1] = 'T';
            frame[2] = 'T';
            frame[3] = '=';

            String ss = "";
            for (int p = 0; p < packed.length; p++) {
                String hex = Integer.toHexString(packed[p]);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                ss += hex;
            }
            Log.e("ImageUIHandler", "TTS Bytes to be sent are " + ss + ":" + ss.length() + "::" + packed.length);

            System.arraycopy(packed, 0, frame, 4, packed.length);

            //filling remaining bytes

            for (int k = packed.length + 4; k < frame.length; k++) {
                frame[k] = (byte) 'X';
            }

            //convert to hexa;
            ss = "";
            for (int p = 0; p < frame.length; p++) {
                String hex = Integer.toHexString(frame[p]);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                ss += hex;
            }
            Log.e("ImageUIHandler", "ATX Bytes to be sent are " + ss + ":" + ss.length() + ":");

            res.add(frame);

        } else {
            Log.e("ZZ","ATX not found");
        }

        DelayMsg delay_msg = this.getDelayMsg();
        if (delay_msg != null && delay_msg.getSeqCount() > 0) {

            delay_msg.setType(commandInterface.DELAY_MESSAGE);

            byte[] packed = delay_msg.packbytes();

            // Delay frames are 300 bytes; after the header DEL= there is room for 296 packed
            // bytes.
            int seq_len = 300;

            byte[] frame = new byte[seq_len];
            frame[0] = 'D';
            frame[1] = 'E';
            frame[2] = 'L';
            frame[3] = '=';

            String ss = "";
            for (int p = 0; p < packed.length; p++) {
                String hex = Integer.toHexString(packed[p]);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                ss += hex;
            }
            Log.e("ImageUIHandler", "TTS Bytes to be sent are " + ss + ":" + ss.length() + "::" + packed.length);

            System.arraycopy(packed, 0, frame, 4, packed.length);

            //filling remaining bytes

            for (int k = packed.length + 4; k < frame.length; k++) {
                frame[k] = (byte) 'X';
            }

            //convert to hexa;
            ss = "";
            for (int p = 0; p < frame.length; p++) {
                String hex = Integer.toHexString(frame[p]);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                ss += hex;
            }

            Log.e("ImageUIHandler", "delay Bytes to be sent are " + ss + ":" + ss.length() + ":");


            res.add(frame);

        } else {

            Log.e("ZZ","delay not found");
        }

        MotionMsg motion_msg = this.getMotionMsg();
        if (motion_msg != null && motion_msg.getSeqCount() > 0) {
            motion_msg.setType(commandInterface.MOTION_MESSAGE);
            byte[] packed = motion_msg.packbytes();

            // VEL1 carries MotionMsg behind a 5-byte header, leaving room for 95 bytes.
            byte[] frame = new byte[100];
            frame[0] = 'V';
            frame[1] = 'E';
            frame[2] = 'L';
            frame[3] = '1';
            frame[4] = '=';

            System.arraycopy(packed, 0, frame, 5, packed.length);

            //filling remaining bytes
            for (int k = packed.length + 5; k < frame.length; k++) {
                frame[k] = (byte) 'X';
            }

            res.add(frame);

        } else {
            Log.e("AA","motion Message not found");

        }

        Motion3Msg motion3_msg = this.getMotion3Msg();
        if (motion3_msg != null && motion3_msg.getSeqCount() > 0) {
            // Motion3 is typed MOTION_MESSAGE just like MotionMsg; only the VEL3 tag in the header
            // sets its frame apart.
            motion3_msg.setType(commandInterface.MOTION_MESSAGE);
            byte[] packed = motion3_msg.packbytes();

            byte[] frame = new byte[100];
            frame[0] = 'V';
            frame[1] = 'E';
            frame[2] = 'L';
            frame[3] = '3';
            frame[4] = '=';

            System.arraycopy(packed, 0, frame, 5, packed.length);

            //filling remaining bytes
            for (int k = packed.length + 5; k < frame.length; k++) {
                frame[k] = (byte) 'X';
            }

            res.add(frame);

        } else {
            Log.e("AA","motion Message 3 not found");

        }

        AudioMsg audio_msg = this.getAudioMsg();
        if (audio_msg != null && audio_msg.getSeqCount() > 0) {

            audio_msg.setType(commandInterface.AUDIO_MESSAGE);

            byte[] packed = audio_msg.packbytes();

            // Audio frames are 100 bytes with the 4-byte header AUD=, leaving room for 96 packed
            // bytes.
            int seq_len = 100;

            byte[] frame = new byte[seq_len];
            frame[0] = 'A';
            frame[1] = 'U';
            frame[2] = 'D';
            frame[3] = '=';


            //copy header and replace remaining with "X"

            System.arraycopy(packed, 0, frame, 4, packed.length);

            //filling remaining bytes
            for (int k = packed.length + 4; k < frame.length; k++) {
                frame[k] = (byte) 'X';
            }

            //convert to hexa;
            String ss = "";
            for (int p = 0; p < frame.length; p++) {
                String hex = Integer.toHexString(frame[p]);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                ss += hex;
            }

            res.add(frame);
        } else {
            //no message
            Log.e("ZZ","no command not found");

        }


        // Type-2 images use the same IMG1= header as type 1; in the list they differ only by being
        // placed after the audio frame.
        if (this.getImageMsg().getImagetype() == 2) {

            Log.e("XXXXXXXXXXXXX", "found image of type 2");
            ImageMsg imageMsg = this.getImageMsg();


            if (imageMsg != null && imageMsg.getSeqCount() > 0) {
                imageMsg.setType(commandInterface.IMAGE_MESSAGE);

                byte[] packed = imageMsg.packbytes();

                byte[] frame = new byte[100];
                frame[0] = 'I';
                frame[1] = 'M';
                frame[2] = 'G';
                frame[3] = '1';
                frame[4] = '=';

                System.arraycopy(packed, 0, frame, 5, packed.length);

                //filling remaining bytes
                for (int k = packed.length + 5; k < frame.length; k++) {
                    frame[k] = (byte) 'X';
                }

                res.add(frame);
            } else {
                //no message
                Log.e("ZZ","image not found");
            }
        }

        //vel2
        if (mx2 != null && mx2.getMotiontype() != 0) {

            //checking the mston flag and sending the mston message
            if (mx2.getMstonFlag() == 1) {
                // MST3=1 is added only when the motion type is nonzero, the mston flag is 1, mston
                // is 1, fallstatus is not 1 and chargerStatus is false.
                if (mx2.getMston() == 1 && fallstatus != 1 && (!chargerStatus)) {

                    byte[] frame = new byte[100];
                    frame[0] = 'M';
                    frame[1] = 'S';
                    frame[2] = 'T';
                    frame[3] = '3';
                    frame[4] = '=';


                    // The payload is a single ASCII digit at index 5; indexes 6..99 are 'X'.
                    frame[5] = '1';


                    for (int k = 6; k < 100; k++) {
                        frame[k] = (byte) 'X';
                    }

                    res.add(frame);
                } else if (mx2.getMston() == 0) {

                    // MST3=0 ignores fallstatus and chargerStatus, so a switch-off is still sent
                    // during a fall or while chargerStatus is true.
                    byte[] frame = new byte[100];
                    frame[0] = 'M';
                    frame[1] = 'S';
                    frame[2] = 'T';
                    frame[3] = '3';
                    frame[4] = '=';


                    frame[5] = '0';


                    for (int k = 6; k < 100; k++) {
                        frame[k] = (byte) 'X';
                    }

                    res.add(frame);
                }

            }


            //verify if shape type is 4
            if (mx2.getMotiontype() == Motion2Msg.M4 && fallstatus != 1 && (!chargerStatus)) {
                vel2_shape = true;
            } else {
                vel2_shape = false;
            }

            // During a fall, or while chargerStatus is true, the VEL2 frame is left out, though an
            // MST3=0 frame may already be in the list.
            if (fallstatus != 1 && (!chargerStatus)) {

                byte[] packed = mx2.packbytes();


                byte[] frame = new byte[100];
                frame[0] = 'V';
                frame[1] = 'E';
                frame[2] = 'L';
                frame[3] = '2';
                frame[4] = '=';

                System.arraycopy(packed, 0, frame, 5, packed.length);

                //filling remaining bytes
                for (int k = packed.length + 5; k < frame.length; k++) {
                    frame[k] = (byte) 'X';
                }

                res.add(frame);

            }

        }


        // The list is empty when every channel has a zero sequence count and motion2's type is 0,
        // so callers should expect that case.
        return res;

    }

    /**
     * nextInt can be negative and Java's % keeps the sign, so ids span -1000..1000; for example,
     * -2003 % 1001 gives -1.
     */
    public void setId() {
        Random rand = new Random();
        id = 0;
        id = rand.nextInt() % 1001;
    }

    /**
     * Replaces the random id, so callers can fix the order that compareTo produces.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * name is only stored and returned by getName; packData does not use it.
     */
    public void setName(String name) {
        this.name = name;
    }

}
