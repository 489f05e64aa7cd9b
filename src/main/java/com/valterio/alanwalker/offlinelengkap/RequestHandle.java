package com.valterio.alanwalker.offlinelengkap;

/**
 * What the screens hold of the cache service that takes their download requests.
 */
public interface RequestHandle {
}
