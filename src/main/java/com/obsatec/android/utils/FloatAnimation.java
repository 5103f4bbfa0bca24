package com.obsatec.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.Property;

/**
 * Animates one float value and hands each step to {@link #setAnimation(float)}; subclasses
 * override it to apply the value to their views. {@link #animatorInit(ObjectAnimator)} is called
 * once, from the constructor, to set duration and interpolator; {@link #onAnimationEnd()} runs
 * when an animation ends or is cut short by the next start.
 */
public class FloatAnimation {

    private static final Property<FloatAnimation, Float> VALUE =
            new Property<FloatAnimation, Float>(Float.class, "animation") {
                @Override
                public Float get(FloatAnimation object) {
                    return object.getAnimation();
                }

                @Override
                public void set(FloatAnimation object, Float value) {
                    object.setAnimation(value);
                }
            };

    /** The value last set; it starts at {@code from}. */
    protected float mValue;

    private final ObjectAnimator animator;

    /** Starts at {@code from}; {@code from} and {@code to} are the animator's first range. */
    public FloatAnimation(float from, float to) {
        mValue = from;
        animator = ObjectAnimator.ofFloat(this, VALUE, from, to);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                FloatAnimation.this.onAnimationEnd();
            }
        });
        animatorInit(animator);
    }

    /** Called once with the animator, to set its duration and interpolator. */
    public void animatorInit(ObjectAnimator objectAnimator) {
    }

    /** One step of the animation. */
    public void setAnimation(float value) {
        mValue = value;
    }

    /** The current value. */
    public float getAnimation() {
        return mValue;
    }

    public void onAnimationEnd() {
    }

    /** Animates from {@code from} to {@code to}, stopping a running animation first. */
    public void start(float from, float to) {
        animator.cancel();
        animator.setFloatValues(from, to);
        animator.start();
    }

    public void start(int from, int to) {
        start((float) from, (float) to);
    }
}
