/*
 * Declares an empty class with no fields or methods.
 */
package com.seltelio.syervpnv2;

public class CosActivity {}
