/*
 * Empty subclass that ZongWrapperBase finds by name; it inherits the no-op startZong.
 */
package com.jalvedex.payment;

public class ZongWrapper extends ZongWrapperBase {
}
