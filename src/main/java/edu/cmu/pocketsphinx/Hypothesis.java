/*
 * Read-only wrapper around a native recognition result that exposes its text, best score and
 * probability through PocketSphinxJNI getters. delete frees the native result only when this
 * wrapper owns it, then zeroes the pointer, so a later call such as the finalizer's does nothing.
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {
  protected transient boolean memOwn;
  private transient long cPtr;

  protected Hypothesis(long cPtr, boolean memOwn) {
    this.memOwn = memOwn;
    this.cPtr = cPtr;
  }

  public synchronized void delete() {
    if (this.cPtr != 0L) {
      if (this.memOwn) {
        this.memOwn = false;
        PocketSphinxJNI.delete_Hypothesis(this.cPtr);
      }
      this.cPtr = 0L;
    }
  }

  public String getHypstr() {
    return PocketSphinxJNI.Hypothesis_hypstr_get(this.cPtr, this);
  }

  public int getBestScore() {
    return PocketSphinxJNI.Hypothesis_bestScore_get(this.cPtr, this);
  }

  public int getProb() {
    return PocketSphinxJNI.Hypothesis_prob_get(this.cPtr, this);
  }

  @Override
  protected void finalize() {
    delete();
  }
}
