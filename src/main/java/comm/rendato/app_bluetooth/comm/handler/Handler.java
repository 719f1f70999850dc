/*
 * Empty handler class; the only use shown is as the type of Message's target field.
 */
package comm.rendato.app_bluetooth.comm.handler;

public class Handler {
}
