/*
 * Wraps a native decoder configuration through a raw pointer and forwards float and string key
 * access to SphinxBaseJNI. memOwn decides whether delete frees the native object. The pointer is
 * zeroed either way, so a repeated delete or the finalizer's call does nothing.
 */
package edu.cmu.pocketsphinx;

public class Config {
  protected transient boolean memOwn;
  private transient long cPtr;

  protected Config(long cPtr, boolean memOwn) {
    this.memOwn = memOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(Config config) {
    // Maps a null config to pointer 0 for native calls.
    return config == null ? 0L : config.cPtr;
  }

  public double getFloat(String key) {
    return SphinxBaseJNI.Config_getFloat(this.cPtr, this, key);
  }

  public void setFloat(String key, double value) {
    SphinxBaseJNI.Config_setFloat(this.cPtr, this, key, value);
  }
  public void setString(String key, String value) {
    SphinxBaseJNI.Config_setString(this.cPtr, this, key, value);
  }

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
