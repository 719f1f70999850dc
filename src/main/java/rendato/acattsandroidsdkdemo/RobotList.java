/*
 * Serializable wrapper around one public list of strings.
 */
package rendato.acattsandroidsdkdemo;

import java.io.Serializable;
import java.util.ArrayList;

public class RobotList implements Serializable {
    public ArrayList<String> robotList;
}
