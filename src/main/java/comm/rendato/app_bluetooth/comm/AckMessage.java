/*
 * Builds and reads a three-integer acknowledgement record holding type, id and count, in that
 * order, back to back. packbytes encodes each field with ByteUtils.convertToBytes and joins the
 * results. unpackbytes reads three fields of equal width, and that width comes from
 * ByteUtils.getByteSize applied to the current id. getSize works out its value on the first call
 * and caches it in size. After that, changes to id have no effect on it until setSize is called.
 */
package comm.rendato.app_bluetooth.comm;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class AckMessage implements CommSerializable {

    private static String TAG = "AckMessage";

    private int type = 0;
    private int id = 0;
    private int count = 0;
    /**
     * Set in the constructor to three times the encoded length of id. setLen can overwrite it.
     * packbytes declares its own local len and never reads this field.
     */
    private int len;

    /**
     * setType accepts any int, and nothing here checks it against these two values.
     */
    public static int TYPE_BOT = 1;
    public static int TYPE_PHONE = 2;

    public AckMessage() {
        bytes = ByteUtils.convertToBytes(id);
        len = bytes.length * 3;
    }

    public int getCount() {
        return count;
    }

    public int getId() {
        return id;
    }

    public int getLen() {
        return this.len;
    }

    @Override
    public Integer getSize() {
        // -1 means the size is not yet worked out. The first call fixes it at three field widths:
        // a width of 4 gives 12.
        if (size == -1) {
            size = ByteUtils.getByteSize(id) * 3;
        }
        return size;
    }

    public int getType() {
        return this.type;
    }

    private byte[] bytes;
    /**
     * Shared by getSize and setSize, with -1 meaning not yet computed.
     */
    Integer size = -1;

    @Override
    public byte[] packbytes() {
        List<byte[]> byteList = new ArrayList<byte[]>();
        Integer len = 0;

        int type = getType();
        Log.e(TAG, "type IS is " + type);

        byte[] typeTemp = ByteUtils.convertToBytes(type);
        byteList.add(typeTemp);
        len += typeTemp.length;

        int ack = getId();
        Log.e(TAG, "ACK IS is " + ack);

        byte[] ackTemp = ByteUtils.convertToBytes(ack);
        byteList.add(ackTemp);
        len += ackTemp.length;

        int count = getCount();
        Log.e(TAG, "count IS is " + count);

        byte[] countTemp = ByteUtils.convertToBytes(count);
        byteList.add(countTemp);
        len += countTemp.length;

        // The buffer length is the sum of the three encodings. offset moves forward by each
        // length, so the fields sit back to back in the order type, id, count.
        byte[] bufTemp = new byte[len];
        Integer offset = 0;
        for (Integer i = 0; i < byteList.size(); i++) {
            byte[] temp = byteList.get(i);
            System.arraycopy(temp, 0, bufTemp, offset, temp.length);
            offset += temp.length;
        }

        return bufTemp;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setId(int ack) {
        this.id = ack;
    }

    public void setLen(int len) {
        this.len = len;
    }

    @Override
    public void setSize(Integer size) {
        this.size = size;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void unpackbytes(byte[] bytes) {
        Integer start = 0;
        // One width is used for all three fields, so the input must hold at least three times this
        // many bytes.
        Integer size = ByteUtils.getByteSize(id);
        type = ByteUtils.fromBytes(bytes, start, size);

        start = start + size;
        id = ByteUtils.fromBytes(bytes, start, size);

        start = start + size;
        count = ByteUtils.fromBytes(bytes, start, size);
        start = start + size;
    }

    @Override
    public void unpackbytes(byte[] bytes, Integer start) {
        // Decodes only the getSize() bytes that begin at start. System.arraycopy throws
        // IndexOutOfBoundsException if fewer bytes remain.
        byte[] temp = new byte[getSize()];
        System.arraycopy(bytes, start, temp, 0, getSize());
        unpackbytes(temp);
    }

    public void updateId() {
        // Plain int arithmetic, so the value wraps to a negative number after Integer.MAX_VALUE.
        id = id + 1;
    }

}
