// Stand-in for a helper of an obfuscated library build that no registry serves, written from its
// one caller (ResourceReleaser): a type that has no known way to be released is refused.
package com.google.common.util.concurrent;

public final class UnreleasableResource {
    public static void reject(Object obj) {
        throw new IllegalArgumentException("Cannot release " + obj.getClass().getName());
    }
}
