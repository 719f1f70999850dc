package comm.rendato.app_bluetooth.comm.handler;

/**
 * Message class represents the data/message structure that is passed through the MessageQueue.
 */
public class Message {

    /**
     * -99 is the tag until setTag is called; shutdown detection compares against this field.
     */
    public int what = -99;

    public Object obj = null;

    public Handler target = null;

    public Handler getHandler(){

        return target;
    }

    public Object getObject(){

        return obj;
    }

    /**
     * Null when no object is set, so callers must check before use.
     */
    public String getString(){

        return (obj != null) ? obj.toString() : null;
    }

    /**
     * Same value as getWhat; both read the one field.
     */
    public int getTag(){

        return what;
    }

    public int getWhat(){

        return what;
    }

    /**
     * Sets the data or object of the message.
     *
     * @param obj the object in the message
     */
    public void setObject(Object obj){

        this.obj = obj;
    }

    /**
     * Sets the tag for this message.
     *
     * @param tag the new tag
     */
    public void setTag(int tag){

        what = tag;
    }

}
