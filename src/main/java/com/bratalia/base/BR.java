/*
 * Data binding id table; _all, zero, stands for every property.
 */
package com.bratalia.base;

public class BR {
  public static final int _all = 0;
}
