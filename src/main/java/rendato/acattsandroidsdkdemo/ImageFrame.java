/*
 * Holds one image frame's frame value, rate and id; ordering compares id alone, so frames with
 * equal ids compare as equal whatever their frame and rate.
 */
package rendato.acattsandroidsdkdemo;

public class ImageFrame
        implements Comparable<ImageFrame> {
    int frame;
    int id;
    int rate;

    @Override
    public int compareTo(ImageFrame imageFrame) {
        if (this.getId() > imageFrame.getId()) {
            return 1;
        }
        if (this.getId() < imageFrame.getId()) {
            return -1;
        }
        return 0;
    }

    public int getFrame() {
        return this.frame;
    }

    public int getId() {
        return this.id;
    }

    public int getRate() {
        return this.rate;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }
}
