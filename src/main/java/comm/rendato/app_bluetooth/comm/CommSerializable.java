/*
 * Contract for objects that encode themselves to bytes and decode from offset 0 or a given start,
 * with a byte size that can be set.
 */
package comm.rendato.app_bluetooth.comm;

public interface CommSerializable {

    public byte[] packbytes();

    public void unpackbytes(byte[] bytes);

    public void unpackbytes(byte[] bytes, Integer start);

    public Integer getSize();

    public void setSize(Integer size);
}
