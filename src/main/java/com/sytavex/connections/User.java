/*
 * Declares an empty User class, with no fields or methods yet.
 */
package com.sytavex.connections;

public class User{

}
