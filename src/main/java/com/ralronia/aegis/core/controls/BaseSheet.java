/*
 * Declares an empty abstract class; being abstract, it can only be instantiated through
 * subclasses.
 */
package com.ralronia.aegis.core.controls;

public abstract class BaseSheet {}
