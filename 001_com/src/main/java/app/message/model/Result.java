/*
 * Generic holder for a response code, message and payload; code starts at -1 and msg starts empty.
 */
package app.message.model;

public class Result<T> {
    public int code = -1;
    public String msg = "";
    public T data;
}
