package rendato.acattsandroidsdkdemo;

/**
 * Interface to convert message object to byte(messagePack) and vice versa.
 *
 */
public interface CommSerializable {

    /**
     * Produces the wire form of this message, with header fields first and then any frame fields.
     */
    public byte[] packbytes();

    public void unpackbytes(byte[] data);
    
    public void unpackbytes(byte[] data, Integer offset);
    
    public void setSize(Integer size);

    public Integer getSize();
    
}
