/*
 * Implements every Animator.AnimatorListener callback as an empty body, so a subclass overrides
 * only the events it reacts to and inherits no-ops for the rest.
 */
package me.vallavel.widget;

import android.animation.Animator;

/**
 * Animator listener with empty callbacks; override only the ones needed.
 */
public abstract class SimpleAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
