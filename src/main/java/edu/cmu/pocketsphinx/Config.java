package edu.cmu.pocketsphinx;

public class Config {
  /**
   * True when this wrapper must free the native object; cleared on the first delete.
   */
  protected transient boolean memOwn;
  private transient long cPtr;

  protected Config(long paramLong, boolean paramBoolean) {
    this.memOwn = paramBoolean;
    this.cPtr = paramLong;
  }

  protected static long getCPtr(Config paramConfig) {
    // A null config is passed to native code as a 0 pointer.
    return paramConfig == null ? 0L : paramConfig.cPtr;
  }

  public double getFloat(String paramString) {
    // Passing this with the pointer keeps the wrapper reachable during the call, so finalize
    // cannot free it mid-call.
    return SphinxBaseJNI.Config_getFloat(this.cPtr, this, paramString);
  }

  public void setFloat(String paramString, double paramDouble) {
    SphinxBaseJNI.Config_setFloat(this.cPtr, this, paramString, paramDouble);
  }
  public void setString(String paramString1, String paramString2) {
    SphinxBaseJNI.Config_setString(this.cPtr, this, paramString1, paramString2);
  }

  /**
   * Safe to call more than once: cPtr becomes 0 and later calls do nothing.
   */
  public synchronized void delete() {
    if (this.cPtr != 0L) {
      if (this.memOwn) {
        this.memOwn = false;
        SphinxBaseJNI.delete_Config(this.cPtr);
      }
      this.cPtr = 0L;
    }
  }

  @Override
  protected void finalize() {
    delete();
  }
}
