/*
 * Stand-in for the Leonids particle library, which no registry here serves: a small working
 * replacement with only the members that the game calls. Each particle is an image of the given
 * drawable, thrown from the emitting point over the activity's content and faded out.
 */
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Random;

public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final int drawableResId;
    private final long timeToLive;
    private final Random random = new Random();
    // Speeds in pixels per millisecond.
    private float minSpeed, maxSpeed;
    private float minScale = 1f, maxScale = 1f;
    private long fadeOut;

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableResId = drawableResId;
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setSpeedRange(float min, float max) {
        minSpeed = min;
        maxSpeed = max;
        return this;
    }

    public ParticleSystem setScaleRange(float min, float max) {
        minScale = min;
        maxScale = max;
        return this;
    }

    // The particles fade out over the last milliseconds of their life.
    public ParticleSystem setFadeOut(long milliseconds) {
        fadeOut = milliseconds;
        return this;
    }

    // Emits particlesPerSecond particles from x, y in the content's coordinates, over emittingTime ms.
    public void emit(int x, int y, int particlesPerSecond, int emittingTime) {
        final ViewGroup parent = activity.findViewById(android.R.id.content);
        int count = Math.min(maxParticles, Math.max(1, particlesPerSecond * emittingTime / 1000));
        float fadeStart = Math.max(0f, 1f - (float) fadeOut / timeToLive);
        for (int i = 0; i < count; i++) {
            // Each particle here is its own ImageView, added to the content and removed when its
            // animation ends, unlike Leonids, which draws its particles on a single view of its
            // own.
            final ImageView particle = new ImageView(activity);
            particle.setImageResource(drawableResId);
            particle.setAlpha(0f);
            parent.addView(particle, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            float scale = minScale + random.nextFloat() * (maxScale - minScale);
            double angle = random.nextDouble() * 2 * Math.PI;
            float distance = (minSpeed + random.nextFloat() * (maxSpeed - minSpeed)) * timeToLive;
            particle.setScaleX(scale);
            particle.setScaleY(scale);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(particle,
                    PropertyValuesHolder.ofFloat(View.X, x, x + (float) Math.cos(angle) * distance),
                    PropertyValuesHolder.ofFloat(View.Y, y, y + (float) Math.sin(angle) * distance),
                    PropertyValuesHolder.ofKeyframe(View.ALPHA, Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(fadeStart, 1f), Keyframe.ofFloat(1f, 0f)));
            animator.setDuration(timeToLive);
            animator.setStartDelay((long) i * emittingTime / count);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    parent.removeView(particle);
                }
            });
            animator.start();
        }
    }
}
