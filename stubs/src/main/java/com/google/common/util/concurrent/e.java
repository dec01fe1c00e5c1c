// Stand-in for a helper of an obfuscated library build that no registry serves, written from its
// one caller (c_2): a type that has no known way to be released is refused.
package com.google.common.util.concurrent;

public final class e {
    public static void a(Object obj) {
        throw new IllegalArgumentException("Cannot release " + obj.getClass().getName());
    }
}
