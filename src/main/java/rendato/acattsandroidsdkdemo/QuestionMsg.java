/*
 * Holds up to 100 raw bytes given through setBytes and packs them with a trailing '|' byte as a
 * delimiter.
 */
package rendato.acattsandroidsdkdemo;

public class QuestionMsg implements CommSerializable {

    /**
     * Fixed 100-byte buffer; setBytes with a longer array throws IndexOutOfBoundsException from
     * arraycopy.
     */
    byte[] data= new byte[100];
    int type;
    private static String TAG="QUESMsg";
    int size=0;

    @Override
    public Integer getSize() 
    {
        return size;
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

    @Override
    public void setSize(Integer size) {
       this.size=size;
    }

    @Override
    public byte[] packbytes() 
    {
        // The output is size bytes plus one, so 5 stored bytes give a 6-byte array ending in '|';
        // a size above 100 set through setSize makes the copy throw.
        byte[] output=new byte[this.size+1];
        System.arraycopy(data, 0, output, 0, size);
        output[size]='|';
        return output;        
    }

    @Override
    public void unpackbytes(byte[] data) 
    {
       
    }

    @Override
    public void unpackbytes(byte[] data, Integer size) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setBytes(byte[] b) {
        // size tracks the length of the last array given, so packbytes sends exactly those bytes.
        this.size= b.length;
        System.arraycopy(b,0,data,0,size);
        
    }


}
