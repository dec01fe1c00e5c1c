/*
 * Empty abstract base type that declares no fields or methods.
 */
package com.ralronia.aegis.ui.view.internal;

public abstract class BaseCueView {
}
