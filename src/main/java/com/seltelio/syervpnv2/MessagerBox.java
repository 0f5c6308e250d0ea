/*
 * Declares an empty public class with no fields or methods.
 */
package com.seltelio.syervpnv2;

public class MessagerBox {
}
