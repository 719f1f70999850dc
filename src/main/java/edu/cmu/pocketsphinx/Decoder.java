package edu.cmu.pocketsphinx;

public class Decoder {
  protected transient boolean memOwn;
  private transient long cPtr;

  public Decoder() {
    // The new native decoder is owned by this wrapper and freed by delete.
    this(PocketSphinxJNI.new_Decoder__SWIG_0(), true);
  }

  protected Decoder(long paramLong, boolean paramBoolean) {
    this.memOwn = paramBoolean;
    this.cPtr = paramLong;
  }

  public Decoder(Config paramConfig) {
    this(PocketSphinxJNI.new_Decoder__SWIG_1(Config.getCPtr(paramConfig), paramConfig), true);
  }

  public static Config defaultConfig() {
    long l = PocketSphinxJNI.Decoder_defaultConfig();
    // Returns null when the native call yields no config; otherwise the wrapper owns and frees it.
    return l == 0L ? null : new Config(l, true);
  }

  public int processRaw(short[] paramArrayOfShort, long paramLong, boolean paramBoolean1, boolean paramBoolean2) {
    return PocketSphinxJNI.Decoder_processRaw(this.cPtr, this, paramArrayOfShort, paramLong, paramBoolean1, paramBoolean2);
  }

  public synchronized void delete() {
    if (this.cPtr != 0L) {
      if (this.memOwn) {
        this.memOwn = false;
        PocketSphinxJNI.delete_Decoder(this.cPtr);
      }
      this.cPtr = 0L;
    }
  }

  @Override
  protected void finalize() {
    // Frees the native decoder if delete was not called explicitly.
    delete();
  }

  public void setSearch(String paramString) {
    PocketSphinxJNI.Decoder_setSearch(this.cPtr, this, paramString);
  }

  public void setKeyphrase(String paramString1, String paramString2) {
    PocketSphinxJNI.Decoder_setKeyphrase(this.cPtr, this, paramString1, paramString2);
  }

  public Config getConfig() {
    long l = PocketSphinxJNI.Decoder_getConfig(this.cPtr, this);
    // Wrapped with ownership, so deleting this Config frees the native object it points to.
    return l == 0L ? null : new Config(l, true);
  }

  public void startUtt() {
    PocketSphinxJNI.Decoder_startUtt(this.cPtr, this);
  }

  public void endUtt() {
    PocketSphinxJNI.Decoder_endUtt(this.cPtr, this);
  }

  public Hypothesis hyp() {
    long l = PocketSphinxJNI.Decoder_hyp(this.cPtr, this);
    // Null when there is no hypothesis yet; a returned one is owned and freed on delete.
    return l == 0L ? null : new Hypothesis(l, true);
  }

  public boolean getInSpeech() {
    return PocketSphinxJNI.Decoder_getInSpeech(this.cPtr, this);
  }
}
