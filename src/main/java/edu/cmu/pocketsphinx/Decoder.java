/*
 * Wraps a native speech decoder through a raw pointer and forwards each call to PocketSphinxJNI.
 * In pocketsphinx usage, audio is fed with processRaw between startUtt and endUtt, and hyp reads
 * the current hypothesis. Config and Hypothesis results come back as owning wrappers. delete frees
 * the native decoder at most once, whether called directly or from the finalizer.
 */
package edu.cmu.pocketsphinx;

public class Decoder {
  protected transient boolean memOwn;
  private transient long cPtr;

  public Decoder() {
    this(PocketSphinxJNI.new_Decoder__SWIG_0(), true);
  }

  protected Decoder(long cPtr, boolean memOwn) {
    this.memOwn = memOwn;
    this.cPtr = cPtr;
  }

  public Decoder(Config config) {
    // Passes the config's pointer, or 0 when config is null, together with the Java object.
    this(PocketSphinxJNI.new_Decoder__SWIG_1(Config.getCPtr(config), config), true);
  }

  public static Config defaultConfig() {
    long cPtr = PocketSphinxJNI.Decoder_defaultConfig();
    return cPtr == 0L ? null : new Config(cPtr, true);
  }

  public int processRaw(short[] data, long count, boolean noSearch, boolean fullUtt) {
    return PocketSphinxJNI.Decoder_processRaw(this.cPtr, this, data, count, noSearch, fullUtt);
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
    delete();
  }

  public void setSearch(String name) {
    PocketSphinxJNI.Decoder_setSearch(this.cPtr, this, name);
  }

  public void setKeyphrase(String name, String phrase) {
    PocketSphinxJNI.Decoder_setKeyphrase(this.cPtr, this, name, phrase);
  }

  public Config getConfig() {
    long cPtr = PocketSphinxJNI.Decoder_getConfig(this.cPtr, this);
    // Each call wraps the returned pointer in a new owning Config, and a 0 pointer yields null.
    return cPtr == 0L ? null : new Config(cPtr, true);
  }

  public void startUtt() {
    PocketSphinxJNI.Decoder_startUtt(this.cPtr, this);
  }

  public void endUtt() {
    PocketSphinxJNI.Decoder_endUtt(this.cPtr, this);
  }

  public Hypothesis hyp() {
    long cPtr = PocketSphinxJNI.Decoder_hyp(this.cPtr, this);
    // Returns null when the native side reports no hypothesis, signalled by pointer 0.
    return cPtr == 0L ? null : new Hypothesis(cPtr, true);
  }

  public boolean getInSpeech() {
    return PocketSphinxJNI.Decoder_getInSpeech(this.cPtr, this);
  }
}
