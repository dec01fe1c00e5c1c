/*
 * An empty abstract class with no members; it serves only as a type.
 */
package com.ralronia.aegis.cast.internal;

public abstract class CastSessionBase {
}
