package rendato.acattsandroidsdkdemo;

/**
 * Frames are ordered by id only, so sorting a sequence puts frames in id order.
 */
public class MotionFrame implements Comparable<MotionFrame>
{
    int id;
    int linear ;
    int angular;
    int time;
    int type;

 
    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the linear
     */
    public int getLinear() {
        return linear;
    }

    /**
     * @param linear the linear to set
     */
    public void setLinear(int linear) {
        this.linear = linear;
    }

    /**
     * @return the angular
     */
    public int getAngular() {
        return angular;
    }

    /**
     * @param angular the angular to set
     */
    public void setAngular(int angular) {
        this.angular = angular;
    }

    /**
     * @return the time
     */
    public int getTime() {
        return time;
    }

    /**
     * @param time the time to set
     */
    public void setTime(int time) {
        this.time = time;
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

    /**
     * setPosition, setVelocity and setPoint all write the same two fields; the latest call wins.
     */
    public void setPosition(int l, int a) {
        this.linear=l;
        this.angular=a;
    }

    public void setVelocity(int lin, int ang) {
      this.linear=lin;
      this.angular=ang;
    }

    public void setPoint(int lin, int ang) {
        this.linear=lin;
        this.angular=ang;
    }

    /**
     * Uses plain comparison rather than subtraction, so ids of opposite sign cannot overflow the
     * result.
     */
    @Override
    public int compareTo(MotionFrame t) {
        if (this.getId() > t.getId()) return 1;
        if (this.getId() < t.getId()) return -1;
        return 0;
    }
}
