/*
 * Declares an abstract class with no fields or methods, which can only be used through subclasses.
 */
package com.ralronia.aegis.ui.view;

public abstract class UiViewBase {
}
