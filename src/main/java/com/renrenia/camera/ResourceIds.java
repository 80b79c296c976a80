/*
 * Holds no members, and its private constructor blocks instantiation.
 */
package com.renrenia.camera;

public final class ResourceIds {

    private ResourceIds() {
    }
}
