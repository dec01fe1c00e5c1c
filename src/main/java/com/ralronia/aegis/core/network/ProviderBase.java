/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.ralronia.aegis.core.network;

public abstract class ProviderBase {

}
