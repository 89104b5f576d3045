/*
 * Declares a checked exception with no fields, constructors or message of its own.
 */
package com.braredex.client.gptom;

public class HttpLoggedException extends Exception{
}
