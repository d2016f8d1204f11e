/*
 * Holds one connection state as an int code, numbered by the four constants. The constructor
 * stores any int unchecked, and only CONNECTING and OPEN have factory methods.
 */
package com.sytavex.connections;

public class Event {
	
	public static final int CONNECTING = 0;
	public static final int OPEN = 1;
	public static final int CLOSING = 2;
	public static final int CLOSED = 3;
	

    private int type = 0;

    public Event(int type){
        this.type = type;
    }

    public int type() {
        return type;
    }

    public static Event emitConnecting(){
        return new Event(CONNECTING);
    }

    public static Event emitOpened(){
        return new Event(OPEN);
    }

    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("EVENT:- ");
        // Prints the raw code, so an OPEN event reads "type=1".
        ret.append("type=").append(this.type);
        return ret.toString();
    }

}
