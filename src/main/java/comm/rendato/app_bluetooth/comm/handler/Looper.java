/*
 * Declares an empty looper class with no fields and no methods of its own.
 */
package comm.rendato.app_bluetooth.comm.handler;

public class Looper {
}
