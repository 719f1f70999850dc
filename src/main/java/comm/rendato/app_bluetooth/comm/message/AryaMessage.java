package comm.rendato.app_bluetooth.comm.message;

/**
 * The Class AryaMessage holds the type, id, length and byte data of a message.
 */
public class AryaMessage {
	
	/** message type. */
	private String type;
	
	/** Number of bytes in bdata that needs to be sent or is received. */
	private int len;
	
	/** Type of message.. see the Interface commandInterface. */
	private int id;
	
	/** Byte data array. */
	private byte[] bdata;
	
	/**
	 * Null unless setData is called; the constructor never sets it.
	 */
	String data;
	
	/**
	 * Instantiates a new data structure.
	 *
	 * @param type the type
	 * @param bdata the bdata
	 * @param len the len
	 * @param id the id
	 */
	public AryaMessage(
			String type,
			byte[] bdata, 
			int len,
			int id
			)
	{
		// This array is replaced by the clone below; a null argument leaves bdata null, an empty
		// one gives an empty copy.
		if(bdata != null && bdata.length != 0)
		{
			this.bdata = new byte[bdata.length];
		}
		this.type = type;
		// Not checked against bdata.length.
		this.len = len;
		this.id = id;
		if(bdata != null)
		{
			this.bdata = bdata.clone();
		}
	}
	
	/**
 * Gets the bdata.
 *
 * @return the bdata
 */
public byte[] getBdata() {
		return bdata;
	}
	
	/**
 * Gets the data.
 *
 * @return the data
 */
public String getData() {
		return data;
	}
	
	/**
 * Gets the id.
 *
 * @return the id
 */
public int getId() {
		return id;
	}
	
	/**
 * Gets the len.
 *
 * @return the len
 */
public int getLen() {
		return len;
	}
	
	/**
 * Gets the type.
 *
 * @return the type
 */
public String getType() {
		return type;
	}
	
	/**
 * Sets the bdata.
 *
 * @param bdata the bdata to set
 */
public void setBdata(byte[] bdata) {
		// Stores the caller's array as is, unlike the constructor, which copies.
		this.bdata = bdata;
	}
	
	/**
 * Sets the data.
 *
 * @param data the data to set
 */
public void setData(String data) {
		this.data = data;
	}
	
	/**
 * Sets the id.
 *
 * @param id the id to set
 */
public void setId(int id) {
		this.id = id;
	}
	
	/** 
 * Sets the len.
 *
 * @param len the len to set
 */
public void setLen(int len) {
		this.len = len;
	}
	
	/** 
 * Sets the type.
 *
 * @param type the type to set
 */
public void setType(String type) {
		this.type = type;
	}

}
