package com.google.common.amvp.base;

/**
 * Callback target for references whose referent the collector has already reclaimed.
 */
public interface FinalizableReference {

    /**
     * Invoked after the referent has been garbage collected.
     */
    void finalizeReferent();

}
