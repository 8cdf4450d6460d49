/*
 * Holds only a nested Listener interface that declares no methods.
 */
package com.syrorel.ilauncher;

public class AdCallbackBase {

    /**
     * Callback of an ad screen; every event is optional.
     */
    public interface Listener {
    }
}
