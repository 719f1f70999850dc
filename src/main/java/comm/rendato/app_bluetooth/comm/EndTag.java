/*
 * Single-integer frame marker with default value 62. packbytes always resets id to DEFAULT_ID
 * before encoding, so a value given to setId or read by unpackbytes never gets packed. unpackbytes
 * reads getByteSize(id) bytes. getSize caches that width on its first call.
 */
package comm.rendato.app_bluetooth.comm;

import com.rendato.arya.comm.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class EndTag implements CommSerializable {

    /**
     * Public and not final, so changing it alters every later packbytes call on every instance.
     */
    public static int DEFAULT_ID = 62;

    private int id = 62;
    private byte[] bytes;

    public byte[] getBytes() {
        this.bytes = ByteUtils.convertToBytes(id);
        return bytes;
    }

    public int getId() {
        return id;
    }

    Integer size = -1;

    @Override
    public Integer getSize() {
        if (size == -1) {
            size = ByteUtils.getByteSize(id);
        }
        return size;
    }

    @Override
    public byte[] packbytes() {
        // Overwrites any id set earlier or unpacked.
        setId(DEFAULT_ID);
        List<byte[]> byteList = new ArrayList<byte[]>();
        Integer len = 0;

        int id = getId();
        byte[] idTemp = ByteUtils.convertToBytes(id);
        byteList.add(idTemp);
        len += idTemp.length;

        byte[] bufTemp = new byte[len];
        Integer offset = 0;
        for (Integer i = 0; i < byteList.size(); i++) {
            byte[] temp = byteList.get(i);
            System.arraycopy(temp, 0, bufTemp, offset, temp.length);
            offset += temp.length;
        }
        return bufTemp;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void setSize(Integer size) {
        this.size = size;
    }

    @Override
    public void unpackbytes(byte[] bytes) {
        Integer start = 0;
        // The width comes from the current id before it is replaced.
        Integer size = ByteUtils.getByteSize(getId());
        id = ByteUtils.fromBytes(bytes, start, size);
        start = start + size;
    }

    @Override
    public void unpackbytes(byte[] bytes, Integer start) {
        // Throws IndexOutOfBoundsException if fewer than getSize() bytes follow start.
        byte[] temp = new byte[getSize()];
        System.arraycopy(bytes, start, temp, 0, getSize());
        unpackbytes(temp);
    }
}
