/*
 * Has no members; AdvertisingIdConnection's constructor takes one and does not use it.
 */
package c.b.a.p.service;

public class EmptyMarker {
}
