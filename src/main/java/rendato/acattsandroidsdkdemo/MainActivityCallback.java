/*
 * Single callback through which an implementer receives a response string.
 */
package rendato.acattsandroidsdkdemo;

public interface MainActivityCallback {
    void getResponse(String response);
}
