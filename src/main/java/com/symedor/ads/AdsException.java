/*
 * A checked exception that carries no message or cause of its own.
 */
package com.symedor.ads;

public class AdsException extends Exception {
}
