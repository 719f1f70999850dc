/*
 * Declares a class that has no fields, constructors or methods.
 */
package rendato.apis;

public class mikoAPIImplementation {

}
