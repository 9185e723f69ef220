/*
 * Builds the board-level animations: a fade of the whole BoardView for a new game, and the win
 * sequence, which CardAnimator supplies.
 */
package com.qualafen.solitaire;

import android.animation.Animator;
import android.animation.ObjectAnimator;

/**
 * The board's own effects: the intro pulse of a new game and the win sequence.
 */
public class Effects {
    private final MainActivity activity;

    public Effects(MainActivity activity) {
        this.activity = activity;
    }

    // The board dims and comes back while the cards are gathered.
    public Animator createIntroAnimation() {
        // Alpha runs 1, then 0.5, then 1 over twice the base duration: 600 ms at 300.
        return ObjectAnimator.ofFloat(activity.getBoardView(), "alpha", 1f, 0.5f, 1f).setDuration(activity.getAnimationDuration() * 2L);
    }

    public void playWinSequence() {
        activity.getAnimations().createWinAnimation().start();
    }
}
