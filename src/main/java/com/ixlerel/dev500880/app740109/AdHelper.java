package com.ixlerel.dev500880.app740109;

/**
 * Marks the cache service for the screens, which keep it in a field of this type; it has no
 * members of its own.
 */
public interface AdHelper {
}
