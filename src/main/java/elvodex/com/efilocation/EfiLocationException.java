/*
 * Checked exception that location listeners receive through onError.
 */
package elvodex.com.efilocation;

public class EfiLocationException extends Exception {

}
