/*
 * Builds the Android property animations for a solitaire board: moves, stock recycling, undo,
 * returning stacks, dealing, gathering, auto-finish and the win cascade, each returned unstarted
 * for the caller to run. Card views are fetched from the activity by card ordinal and slid between
 * pile slots taken from the board layout. A flip swaps a view's bitmap and the activity's face-up
 * flag halfway through a Y rotation. The move, stock-move and undo builders also record the move
 * in the game state's history and push the state onto the undo stack while building, so the state
 * is already updated when the animation starts. Long-running sets store themselves in fields on
 * start and clear them on end, so stopAnimations can finish them and snap every view to rest.
 */
package com.qualafen.solitaire.logic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.qualafen.solitaire.MainActivity;
import com.qualafen.solitaire.R;
import com.qualafen.solitaire.model.Card;
import com.plattysoft.leonids.ParticleSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import game.CardPile;
import game.GameState;
import game.Move;
import game.StockMove;
import sound.SoundPlayer;
import board.BoardLayout;
import dialog.WinDialog;

public class CardAnimator {
    /**
     * Length of the current run of foundation plays, shared by all instances. Each foundation
     * play, and each auto-finish card, adds one up to a cap of 10 and picks the sound file
     * score1.ogg to score10.ogg; any other move in createMoveAnimation resets it to 0.
     */
    public static int streak = 0;

    private final MainActivity activity;

    /**
     * Holds the auto-finish set from its start listener until its end listener so stopAnimations
     * can end it early; gatherAnimation and newGameAnimation follow the same pattern.
     */
    private Animator autoFinishAnimation;
    /**
     * Holds the win cascade while it runs; starting a gather animation cancels it through this
     * field.
     */
    private AnimatorSet winAnimation;

    private Animator gatherAnimation;
    private Animator newGameAnimation;

    public CardAnimator(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Unreversed, a face-up card turns 0 to 180 degrees and a face-down card turns −180 to 0;
     * reversed negates both so the card spins the other way. Once more than half the run has
     * passed, the bitmap and the face-up flag are swapped, so the new side appears while the card
     * is edge-on. The default duration is twice the animation duration, and most callers override
     * it.
     */
    private Animator createFlipAnimation(final int index, boolean isReversed) {
        ObjectAnimator valueAnimator;

        if (!isReversed) {
            if (activity.isFaceUp(index)) {
                valueAnimator = ObjectAnimator.ofFloat(activity.getCardView(index), "rotationY", 0f, 180f);
            } else {
                valueAnimator = ObjectAnimator.ofFloat(activity.getCardView(index), "rotationY", -180f, 0f);
            }
        } else {
            if (activity.isFaceUp(index)) {
                valueAnimator = ObjectAnimator.ofFloat(activity.getCardView(index), "rotationY", 0f, -180f);
            } else {
                valueAnimator = ObjectAnimator.ofFloat(activity.getCardView(index), "rotationY", 180f, 0f);
            }
        }
        valueAnimator.setDuration(activity.getAnimationDuration() * 2);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Per-animator guard so the swap happens once even though updates arrive every frame.
            private boolean swapped = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!swapped && animation.getAnimatedFraction() > 0.5f) {
                    swapped = true;
                    // The bitmap is chosen from the flag before it is toggled on the next line: a
                    // face-up card gets the back and a face-down card gets its face. Because the
                    // flag changes only here, isFaceUp reports the old side until the midpoint.
                    activity.getCardView(index).setImageBitmap(activity.isFaceUp(index) ? activity.getCardBack() : activity.getCardFace(index));
                    activity.setFaceUp(index, !activity.isFaceUp(index));
                }
            }
        });
        return valueAnimator;
    }

    private int getStepDuration() {
        // Gap between consecutive auto-finish cards; with a 300 ms animation duration each card
        // starts 100 ms after the previous one.
        return activity.getAnimationDuration() / 3;
    }

    private void refreshLayout() {
        activity.getCardView(0).getParent();
    }

    private boolean isReversedFlip() {
        return activity.getSettings().getOptions().reversedFlip;
    }

    /**
     * Each waste card slides in x to slot 12 and flips in the direction of the reversed-flip
     * setting. The animators are built from the waste before stockMove.apply changes the piles.
     */
    private Animator createStockMoveAnimation(StockMove stockMove) {
        GameState gameState = activity.getGameState();
        BoardLayout boardLayout = activity.getBoardLayout();
        CardPile waste = gameState.getWaste();
        List<Animator> animatorList = new ArrayList<>();
        for (int i = 0; i < waste.size(); i++) {
            ImageView imageView = activity.getCardView(waste.getCard(i).ordinal());
            animatorList.add(ObjectAnimator.ofFloat(imageView, "x", imageView.getX(), boardLayout.positions[12].x));
            Animator flipAnimation = createFlipAnimation(waste.getCard(i).ordinal(), isReversedFlip());
            flipAnimation.setDuration(activity.getAnimationDuration());
            animatorList.add(flipAnimation);
        }

        // The state changes now, while the views still show the old layout; the returned set only
        // brings the views in line. The move is appended and the elapsed time stored before the
        // push, so the undo entry includes both.
        stockMove.apply(gameState, new CardPile());
        gameState.getMoves().add(stockMove);
        gameState.setElapsedTime(activity.getTimer().getElapsedTime());
        activity.getUndoStack().push(gameState);

        GameEvent.post(GameEvent.Event.MOVED);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
        // A duration set on an AnimatorSet is given to every child, so the flips run for one
        // animation duration alongside the slides.
        animatorSet.setDuration(activity.getAnimationDuration());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the slides end, stock views are restacked so that stock index 0 is
                // frontmost.
                raiseCards();
                refreshLayout();
            }
        });
        return animatorSet;
    }

    /**
     * Brings stock views forward from the last index down to index 0, so the card at index 0 is
     * raised last and ends on top.
     */
    private void raiseCards() {
        CardPile stock = activity.getGameState().getStock();
        for (int i = stock.size() - 1; i >= 0; i--) {
            ImageView imageView = activity.getCardView(stock.getCard(i).ordinal());
            imageView.bringToFront();
        }
    }

    /**
     * Every card not on a foundation flies to its suit's foundation slot. Cards go in rank order,
     * with suits ascending within a rank, each starting one step after the previous moving card.
     * Face-down cards flip on the way. The state is saved to the snapshots first and is not
     * changed here.
     */
    public Animator createAutoFinishAnimation() {
        final GameState gameState = activity.getGameState();
        // Maps each card ordinal to the pile holding it, for piles 4 to 12. Cards on foundations 0
        // to 3 keep the default 0, which is how the loop below tells which cards still need to
        // move.
        int[] pileOfCard = new int[Card.values().length];
        for (int i = 4; i < 13; i++) {
            CardPile cardPile = gameState.getPile(i);
            for (int n = 0; n < cardPile.size(); n++) {
                pileOfCard[cardPile.getCard(n).ordinal()] = i;
            }
        }

        // Which empty foundation index will we move the card to?
        final int[] foundationSlot = new int[4];

        // Suits that already own a foundation keep that slot; the remaining suits take the empty
        // slots in order. Example: foundation 0 holds a suit-2 card and the others are empty, so
        // suit 2 maps to 0, then suits 0, 1 and 3 take slots 1, 2 and 3.
        List<Integer> free = new ArrayList<>();
        List<Integer> suits = new ArrayList<>(Arrays.asList(0, 1, 2, 3));
        for (int i = 0; i < 4; i++) {
            Card card = gameState.getFoundations()[i].getCard(0);
            if (card != null) {
                foundationSlot[card.getSuit()] = i;
                // The Integer cast makes this remove the suit by value rather than by list
                // position.
                suits.remove((Integer) card.getSuit());
            } else {
                free.add(i);
            }
        }

        // Pairs leftover suits with empty slots, first with first, until the empty slots run out.
        while (!free.isEmpty()) {
            foundationSlot[suits.remove(0)] = free.remove(0);
        }

        activity.getSnapshots().save(gameState);
        final BoardLayout layout = activity.getBoardLayout();
        List<Animator> animatorList = new ArrayList<>();
        int offset = getStepDuration();
        int delay = 0;
        for (int rank = 0; rank < 13; rank++) {
            for (int suit = 0; suit < 4; suit++) {
                // Card ordinals are read as rank plus 13 times suit, so card 14 is rank 1 of suit
                // 1.
                int card = rank + suit * 13;
                if (pileOfCard[card] != 0) {
                    final int suitSlot = suit;
                    final ImageView cardView = activity.getCardView(card);
                    // Start values come from the view's position at build time, so the views must
                    // not move before the set starts.
                    ObjectAnimator dx = ObjectAnimator.ofFloat(cardView, "x", cardView.getX(), layout.positions[foundationSlot[suit]].x);
                    ObjectAnimator dy = ObjectAnimator.ofFloat(cardView, "y", cardView.getY(), layout.positions[foundationSlot[suit]].y);
                    dx.setDuration(activity.getAnimationDuration());
                    dy.setDuration(activity.getAnimationDuration());
                    dx.setStartDelay(delay);
                    dy.setStartDelay(delay);
                    animatorList.add(dx);
                    animatorList.add(dy);
                    if (!activity.isFaceUp(card)) {
                        Animator flipAnimation = createFlipAnimation(card, false);
                        flipAnimation.setStartDelay(delay);
                        flipAnimation.setDuration(activity.getAnimationDuration());
                        animatorList.add(flipAnimation);
                    }

                    // Runs when this card's slide actually begins, after its start delay, not at
                    // build time. The view is raised above the others, the streak grows, a
                    // particle burst appears at its foundation and the matching score sound plays.
                    dx.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            cardView.bringToFront();
                            streak += 1;
                            if (streak > 10) streak = 10;
                            if (suitSlot >= 0 && suitSlot < 4) {

                                int[] particleEffects = new int[]{R.drawable.ps_suit0, R.drawable.ps_suit1, R.drawable.ps_suit2, R.drawable.ps_suit3};
                                ParticleSystem ps = new ParticleSystem(activity, 20, particleEffects[suitSlot], 300);
                                ps.setSpeedRange(0.1f, 0.25f);
                                ps.setScaleRange(2.0f, 2.0f);
                                ps.setFadeOut(300);
                                // Emits 20 particles of the suit's drawable from the centre of the
                                // foundation slot over 300 ms, fading out over 300 ms.
                                ps.emit(layout.positions[foundationSlot[suitSlot]].x + activity.getBoardLayout().cardSize.x / 2,
                                        layout.positions[foundationSlot[suitSlot]].y + activity.getBoardLayout().cardSize.y / 2, 20, 300);
                            }
                            SoundPlayer.play("score" + streak + ".ogg", false, 1.0f, 0f, 1f);
                        }
                    });

                    // Only cards that move advance the delay, so cards already on foundations
                    // leave no gaps: with a 300 ms duration the third moving card starts at 200
                    // ms.
                    delay += offset;
                }
            }
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
        // The field tracks this set only while it runs; stopAnimations checks it.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                autoFinishAnimation = animation;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                autoFinishAnimation = null;
            }
        });
        return animatorSet;
    }

    /**
     * Sends every card to slot 12 after a random delay in [0, animation duration). Random.nextInt
     * needs a positive bound, so a zero duration throws IllegalArgumentException. X rotation is
     * reset to 0. Face-up cards flip; face-down cards only have their Y rotation reset.
     */
    public Animator createGatherAnimation() {
        List<Animator> animatorList = new ArrayList<>();
        BoardLayout layout = activity.getBoardLayout();

        Random random = new Random();
        for (int i = 0; i < Card.values().length; i++) {
            int delay = random.nextInt(activity.getAnimationDuration());

            ImageView cardView = activity.getCardView(i);
            Animator tx = ObjectAnimator.ofFloat(cardView, "x", cardView.getX(), layout.positions[12].x);
            tx.setStartDelay(delay);
            animatorList.add(tx);

            Animator ty = ObjectAnimator.ofFloat(cardView, "y", cardView.getY(), layout.positions[12].y);
            ty.setStartDelay(delay);
            animatorList.add(ty);

            Animator rx = ObjectAnimator.ofFloat(cardView, "rotationX", cardView.getRotationX(), 0f);
            rx.setStartDelay(delay);
            animatorList.add(rx);

            Animator ry;
            if (activity.isFaceUp(i)) {
                ry = createFlipAnimation(i, false);
            } else {
                ry = ObjectAnimator.ofFloat(cardView, "rotationY", cardView.getRotationY(), 0f);
            }
            ry.setStartDelay(delay);
            animatorList.add(ry);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
        // The interpolator and duration set on the set reach every child, so each card accelerates
        // into the slot over twice the animation duration, replacing the flips' own duration.
        animatorSet.setInterpolator(new AccelerateInterpolator(2f));
        animatorSet.setDuration(activity.getAnimationDuration() * 2);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Starting the gather also starts the activity's intro effect and cancels a
                // running win cascade so its animators stop driving the same views.
                gatherAnimation = animation;

                activity.getEffects().createIntroAnimation().start();

                if (winAnimation != null) {
                    winAnimation.cancel();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                gatherAnimation = null;
            }
        });
        return animatorSet;
    }

    /**
     * Adds one flip per card to the caller's list, each lasting one animation duration instead of
     * the default two; nothing is started.
     */
    void addFlipAnimations(List<Card> cards, List<Animator> animators, boolean isReversed) {
        for (Card card : cards) {
            Animator ry = createFlipAnimation(card.ordinal(), isReversed);
            ry.setDuration(activity.getAnimationDuration());
            animators.add(ry);
        }
    }

    /**
     * Deals the current tableaux from slot 12. Every view is first placed at slot 12, so each
     * slide starts from there. Cards slide to their tableau slots with staggered delays, and only
     * after all slides finish does the front card of each pile flip. The game state is only read
     * here.
     */
    public Animator createNewGameAnimation() {
        ArrayList<Animator> animatorList = new ArrayList<>();
        ArrayList<Animator> flipAnimatorList = new ArrayList<>();
        BoardLayout layout = activity.getBoardLayout();
        Point stockPos = layout.positions[12];
        int stockX = stockPos.x;
        int stockY = stockPos.y;
        ImageView imageView;

        for (int i = 0; i < Card.values().length; i++) {
            imageView = activity.getCardView(i);
            imageView.setX(stockX);
            imageView.setY(stockY);
        }

        View lastCardView;

        // Deal out the cards
        for (int t = 0; t < 7; t++) {
            CardPile pile = activity.getGameState().getTableaux()[t];
            // Copies the slot point because its y is advanced per card below and the layout's
            // point must stay unchanged.
            Point pilePos = new Point(layout.positions[t + 4]);
            lastCardView = null;
            // Walks from the last index down to index 0. Each later card is raised above the
            // earlier ones and placed one face-down spacing lower, so index 0 ends frontmost and
            // lowest on screen.
            for (int cardIdx = pile.size() - 1; cardIdx >= 0; cardIdx--) {
                lastCardView = activity.getCardView(pile.getCard(cardIdx).ordinal());
                lastCardView.bringToFront();
                Animator itx = ObjectAnimator.ofFloat(lastCardView, "x", lastCardView.getX(), pilePos.x);
                itx.setInterpolator(new DecelerateInterpolator());
                // The cast happens before multiplying, so the arithmetic is done in long. For a
                // 300 ms duration, index 0 of tableau 2 waits (2 − 0) × 300 / 3 = 200 ms, while
                // index 2 of the same pile waits 0.
                long delay = (long) (t - cardIdx) * activity.getAnimationDuration() / 3L;
                itx.setStartDelay(delay);
                animatorList.add(itx);

                Animator ity = ObjectAnimator.ofFloat(lastCardView, "y", lastCardView.getY(), pilePos.y);
                ity.setInterpolator(new DecelerateInterpolator());
                ity.setStartDelay(delay);
                animatorList.add(ity);

                pilePos.y += layout.getFaceDownSpacing();
            }
            // lastCardView is the index-0 card here, and its tag is read as its card index for the
            // flip. The delay grows by half a duration per pile: with 300 ms, tableau 4 flips 600
            // ms into the flip phase.
            if (lastCardView != null) {
                long delay = activity.getAnimationDuration() * t / 2;
                Animator ry = createFlipAnimation((int) lastCardView.getTag(), false);
                ry.setStartDelay(delay);
                flipAnimatorList.add(ry);
            }
        }

        AnimatorSet moveSet = new AnimatorSet();
        moveSet.playTogether(animatorList);
        // Replaces every slide's duration with twice the animation duration; the flips keep
        // createFlipAnimation's default.
        moveSet.setDuration(activity.getAnimationDuration() * 2);

        AnimatorSet flipSet = new AnimatorSet();
        flipSet.setInterpolator(new LinearInterpolator());
        flipSet.playTogether(flipAnimatorList);

        AnimatorSet animatorSet = new AnimatorSet();
        // The flip set starts only after the whole move set has finished.
        animatorSet.playSequentially(moveSet, flipSet);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                newGameAnimation = animation;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                newGameAnimation = null;
                // After the deal, stock views are restacked so stock index 0 is frontmost.
                raiseCards();
                refreshLayout();
            }
        });
        // The board view is refreshed while building, before the returned set is started.
        activity.getBoardView().refresh();
        return animatorSet;
    }

    /**
     * Moves waste cards from startFrom onward in x only. Draw-one stacks each card on slot 11,
     * skipping views already there. In draw-three with startFrom 0, a single card gets no
     * animator; two cards go right and left of the slot; three or more go right, centre and left.
     * Cards past startFrom + 2 are untouched. The set has no duration of its own, and it is empty
     * when nothing moves.
     */
    public Animator createWasteSpreadAnimation(int startFrom) {
        GameState gameState = activity.getGameState();
        CardPile waste = gameState.getWaste();
        int wasteX = activity.getBoardLayout().positions[11].x;
        ArrayList<Animator> animatorList = new ArrayList<>();
        if (!gameState.isDrawThree()) {
            for (int i = startFrom; i < waste.size(); i++) {
                ImageView cardView = activity.getCardView(waste.getCard(i).ordinal());
                if (cardView.getX() != wasteX) {
                    ObjectAnimator dx = ObjectAnimator.ofFloat(cardView, "x", cardView.getX(), wasteX);
                    dx.setDuration(activity.getAnimationDuration());
                    animatorList.add(dx);
                }
            }
        } else {
            // Spread out three
            if (waste.size() > startFrom + 1) {
                // First card moves to the right
                if (waste.size() > startFrom) {
                    ImageView cardView = activity.getCardView(waste.getCard(startFrom).ordinal());
                    ObjectAnimator dx = ObjectAnimator.ofFloat(cardView, "x", cardView.getX(), wasteX + activity.getBoardLayout().getWasteSpacing());
                    dx.setDuration(activity.getAnimationDuration());
                    animatorList.add(dx);
                }

                // Next card slides to the waste position, the one after it to the left
                if (waste.size() > startFrom + 2) {
                    ImageView cardView = activity.getCardView(waste.getCard(startFrom + 1).ordinal());
                    ObjectAnimator dx = ObjectAnimator.ofFloat(cardView, "x", cardView.getX(), wasteX);
                    dx.setDuration(activity.getAnimationDuration());
                    animatorList.add(dx);

                    cardView = activity.getCardView(waste.getCard(startFrom + 2).ordinal());
                    dx = ObjectAnimator.ofFloat(cardView, "x", cardView.getX(), wasteX - activity.getBoardLayout().getWasteSpacing());
                    dx.setDuration(activity.getAnimationDuration());
                    animatorList.add(dx);
                } else if (waste.size() > startFrom + 1) {
                    // SPREAD TWO
                    ImageView cardView = activity.getCardView(waste.getCard(startFrom + 1).ordinal());
                    ObjectAnimator dx = ObjectAnimator.ofFloat(cardView, "x", cardView.getX(), wasteX - activity.getBoardLayout().getWasteSpacing());
                    dx.setDuration(activity.getAnimationDuration());
                    animatorList.add(dx);
                }
            }
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorList);
        return set;
    }

    /**
     * Plays the click, starts the timer and hands stock moves to createStockMoveAnimation. The
     * moved cards are indices 0 to getLastIndex of the source pile. Besides animators, this
     * updates the streak, lets the move report flips through collectBefore and collectAfter,
     * records the move and elapsed time, pushes the undo state and posts MOVED. It also posts WON
     * and stops the timer when the game is won.
     */
    public Animator createMoveAnimation(Move move) {
        SoundPlayer.play("click.mp3", false, 1.0f, 0f, 1f);
        activity.getTimer().start();

        if (move instanceof StockMove) {
            return createStockMoveAnimation((StockMove) move);
        }

        final int targetIndex = move.getTargetIndex();
        int count = move.getLastIndex() + 1;
        boolean movingThree;

        BoardLayout layout = activity.getBoardLayout();
        final GameState state = activity.getGameState();
        final Point target = layout.positions[targetIndex];
        List<Animator> animatorList = new ArrayList<>();
        final CardPile source = state.getPile(move.getSourceIndex());

        // Draw-three moves onto slot 11 are animated from the waste after the collect calls, since
        // their final spread depends on the new waste contents.
        if (state.isDrawThree() && targetIndex == 11) {
            movingThree = true;
        } else {
            movingThree = false;
        }

        // Example: three foundation plays in a row play score1, score2 and score3; a following
        // tableau move resets the streak to 0.
        if (targetIndex >= 0 && targetIndex < 4) {
            streak += 1;
            if (streak > 10) streak = 10;
            SoundPlayer.play("score" + streak + ".ogg", false, 1.0f, 0f, 1f);
        } else {
            streak = 0;
        }

        int suit = 0;

        // A move to the waste in draw-three mode is animated once the move has been applied
        if (!movingThree) {
            // n is the deepest moved card; its suit is kept for the foundation particle burst.
            int n = count - 1;
            suit = source.getCard(n).getSuit();
            CardPile targetPile = state.getPile(targetIndex);
            // Deepest card first, so index 0 is raised last and ends frontmost.
            for (int i = n; i >= 0; i--) {
                ImageView imageView = activity.getCardView(source.getCard(i).ordinal());
                animatorList.add(ObjectAnimator.ofFloat(imageView, "x", imageView.getX(), target.x));
                float targetY = target.y;
                if (GameState.isTableau(targetIndex)) {
                    // The offset is requested with a negative index, from −1 for the deepest moved
                    // card down to −count for index 0; moving three cards asks for −1, −2 and −3.
                    // The target pile has not yet been changed by collectBefore.
                    targetY += layout.getStackOffset(targetPile, i - count);
                }
                animatorList.add(ObjectAnimator.ofFloat(imageView, "y", imageView.getY(), targetY));
                imageView.bringToFront();
            }
        }

        // Before move
        CardPile carry = new CardPile();
        List<Card> flips = new ArrayList<>();
        // Flips reported before the move play together with the slides, turned opposite to the
        // reversed-flip setting. Flips reported after the move reuse the list and are played once
        // the slides end.
        move.collectBefore(state, carry, flips);
        addFlipAnimations(flips, animatorList, !isReversedFlip());

        // After move
        flips.clear();
        move.collectAfter(state, carry, flips);

        // Done after collectAfter, so the pushed undo state includes this move and the current
        // elapsed time.
        state.getMoves().add(move);
        state.setElapsedTime(activity.getTimer().getElapsedTime());
        activity.getUndoStack().push(state);

        if (state.isWon()) {
            activity.getTimer().stop();
            GameEvent.post(GameEvent.Event.WON);
        }

        GameEvent.post(GameEvent.Event.MOVED);

        if (movingThree) {
            // Add waste spread animation
            CardPile waste = state.getWaste();

            // Last moved card
            suit = waste.getCard(0).getSuit();
            // Waste index 0 is the last moved card and sets the particle suit. All cards drop to
            // the target row and spread by a third of a card width: one card sits on the slot, two
            // go right and left, and three or more go right, centre and left.
            int wasteX = layout.positions[11].x;
            ImageView iv = activity.getCardView(waste.getCard(0).ordinal());
            animatorList.add(ObjectAnimator.ofFloat(iv, "y", iv.getY(), target.y));
            switch (waste.size()) {
                case 1:
                    animatorList.add(ObjectAnimator.ofFloat(iv, "x", iv.getX(), wasteX));
                    break;

                case 2: {
                    // 0 goes right
                    animatorList.add(ObjectAnimator.ofFloat(iv, "x", iv.getX(), wasteX + layout.cardSize.x / 3));

                    // 1 goes left
                    ImageView iv1 = activity.getCardView(waste.getCard(1).ordinal());
                    animatorList.add(ObjectAnimator.ofFloat(iv1, "y", iv1.getY(), target.y));
                    animatorList.add(ObjectAnimator.ofFloat(iv1, "x", iv1.getX(), wasteX - layout.cardSize.x / 3));
                    iv1.bringToFront();
                    break;
                }

                default: {
                    // 0 goes right
                    animatorList.add(ObjectAnimator.ofFloat(iv, "x", iv.getX(), wasteX + layout.cardSize.x / 3));

                    // 1 goes left
                    ImageView iv1 = activity.getCardView(waste.getCard(1).ordinal());
                    animatorList.add(ObjectAnimator.ofFloat(iv1, "y", iv1.getY(), target.y));
                    animatorList.add(ObjectAnimator.ofFloat(iv1, "x", iv1.getX(), wasteX));

                    // 2 goes lefter
                    ImageView iv2 = activity.getCardView(waste.getCard(2).ordinal());
                    animatorList.add(ObjectAnimator.ofFloat(iv2, "y", iv2.getY(), target.y));
                    animatorList.add(ObjectAnimator.ofFloat(iv2, "x", iv2.getX(), wasteX - layout.cardSize.x / 3));
                    // Raising index 2, then 1, then 0 leaves index 0 on top.
                    iv2.bringToFront();
                    iv1.bringToFront();
                    break;
                }
            }
            iv.bringToFront();
        }

        // Copied into a final local so the end listener can read it.
        final int suitIndex = suit;

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(animatorList);
        // Applies to every child, including the before-move flips.
        animatorSet.setDuration(activity.getAnimationDuration());

        // After-move flips run in their default direction, only after the slide set completes.
        if (!flips.isEmpty()) {
            List<Animator> flipAnimatorList = new ArrayList<>();
            addFlipAnimations(flips, flipAnimatorList, false);
            AnimatorSet flipSet = new AnimatorSet();
            flipSet.playTogether(flipAnimatorList);

            AnimatorSet moveToFlip = new AnimatorSet();
            moveToFlip.playSequentially(animatorSet, flipSet);
            animatorSet = moveToFlip;
        }

        // Draw-three moves taken from the waste also realign the remaining waste in parallel. The
        // combined set passes its duration down to the sets it contains.
        if (state.isDrawThree() && move.getSourceIndex() == 11) {
            // Add waste spread animation
            AnimatorSet combo = new AnimatorSet();
            combo.playTogether(animatorSet, createWasteSpreadAnimation(0));
            combo.setDuration(activity.getAnimationDuration());
            animatorSet = combo;
        }

        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                if (movingThree) {
                    // Stack the remaining waste cards at the left position
                    CardPile waste = state.getWaste();
                    // Only the top three waste cards were animated, so cards from index 3 onward
                    // are snapped to the left spread position at the end.
                    for (int n = 3; n < waste.size(); n++) {
                        int wasteX = layout.positions[11].x;
                        ImageView imageView = activity.getCardView(waste.getCard(n).ordinal());
                        imageView.setX(wasteX - layout.cardSize.x / 3);
                    }
                }

                // For foundation targets, a burst of the moved card's suit appears at the centre
                // of the target slot.
                if (targetIndex >= 0 && targetIndex < 4) {

                    int[] particleEffects = new int[]{R.drawable.ps_suit0, R.drawable.ps_suit1, R.drawable.ps_suit2, R.drawable.ps_suit3};
                    ParticleSystem ps = new ParticleSystem(activity, 20, particleEffects[suitIndex], 300);
                    ps.setSpeedRange(0.1f, 0.25f);
                    ps.setScaleRange(2.0f, 2.0f);
                    ps.setFadeOut(300);
                    ps.emit(target.x + activity.getBoardLayout().cardSize.x / 2, target.y
                            + activity.getBoardLayout().cardSize.y / 2, 20, 300);
                }

                // The win check is repeated at the end so the win sequence and dialog appear after
                // the last card lands.
                if (activity.getGameState().isWon()) {
                    activity.getEffects().playWinSequence();
                    WinDialog.show(activity);
                }
                refreshLayout();
            }
        });
        return animatorSet;
    }

    /**
     * Brings the board to rest. A running auto-finish is ended; otherwise a running gather is
     * ended and the method returns without snapping, leaving views where the gather put them. A
     * running deal is ended next. Then every view is placed from the game state, with its face and
     * rotation fixed, and draw-three waste cards are spread.
     */
    public void stopAnimations() {
        GameState gameState = activity.getGameState();
        BoardLayout boardLayout = activity.getBoardLayout();

        if (autoFinishAnimation != null) {
            // end() jumps the animators to their end values and fires the end listener, which
            // clears the field.
            autoFinishAnimation.end();
        } else if (gatherAnimation != null) {
            gatherAnimation.end();
            return;
        }

        if (newGameAnimation != null) {
            newGameAnimation.end();
        }

        CardPile[] piles = gameState.getPiles();
        // Pile i is drawn at layout slot i, so getPiles and positions must share the same order.
        for (int i = 0; i < piles.length; i++) {
            CardPile pile = piles[i];
            // Pile position
            Point position = boardLayout.positions[i];
            int y = position.y;
            int x = position.x;
            for (int n = pile.size() - 1; n >= 0; n--) {
                int index = pile.getCard(n).ordinal();
                ImageView view = activity.getCardView(index);
                view.bringToFront();
                view.setX(x);
                view.setY(y);
                // The first getFaceUpCount indices are face up: a pile of five with two face up
                // shows indices 0 and 1 face up and indices 2 to 4 face down.
                boolean faceUp = pile.getFaceUpCount() > n;
                activity.setFaceUp(index, faceUp);
                view.setImageBitmap(faceUp ? activity.getCardFace(index) : activity.getCardBack());
                if (GameState.isTableau(i)) {
                    // Only tableau piles fan downward, by the face-up or face-down spacing of the
                    // card just placed; other piles stack on one point.
                    y += faceUp ? boardLayout.getFaceUpSpacing() : boardLayout.getFaceDownSpacing();
                }
                if (faceUp) {
                    view.setRotationY(0f);
                }
            }
        }

        // Spreads the waste by a third of a card width. Zero or one card stays on the slot; two
        // cards go right and left. With three or more, index 0 goes right, index 1 stays centred
        // and every card from index 2 onward goes left.
        if (gameState.isDrawThree()) {
            CardPile waste = gameState.getWaste();
            int wasteX = boardLayout.positions[11].x;
            switch (waste.size()) {
                case 0:
                case 1:
                    break;

                case 2:
                    // 0 goes right
                    activity.getCardView(waste.getCard(0).ordinal()).setX(wasteX + boardLayout.cardSize.x / 3);

                    // 1 goes left
                    activity.getCardView(waste.getCard(1).ordinal()).setX(wasteX - boardLayout.cardSize.x / 3);
                    break;

                default:
                    // 0 goes right
                    activity.getCardView(waste.getCard(0).ordinal()).setX(wasteX + boardLayout.cardSize.x / 3);

                    for (int i = 2; i < waste.size(); i++) {
                        // 2 goes lefter
                        activity.getCardView(waste.getCard(i).ordinal()).setX(wasteX - boardLayout.cardSize.x / 3);
                    }
                    break;
            }
        }
    }

    /**
     * Slides the given views back onto pile index. For tableaux, y starts at getStackOffset(pile,
     * lastIndex), and the draw-three waste starts a third of a card to the right. Draw-three waste
     * returns also add the spread animation so the rest of the waste realigns.
     */
    public Animator createStackReturnAnimation(ArrayList<ImageView> cards, int index, int lastIndex) {
        BoardLayout layout = activity.getBoardLayout();
        ArrayList<Animator> animatorList = new ArrayList<>();
        Point position = layout.positions[index];
        int x = position.x;
        int y = position.y;
        if (GameState.isTableau(index)) {
            CardPile pile = activity.getGameState().getPile(index);
            y += layout.getStackOffset(pile, lastIndex);
        }

        // Offset 3 on waste pile
        if (activity.getGameState().isDrawThree() && index == 11) {
            x += layout.cardSize.x / 3;
        }

        // The list is walked from the end, each view one face-up spacing below the previous, so
        // the last view sits highest and the first lowest.
        for (int n = cards.size() - 1; n >= 0; n--) {
            ImageView imageView = cards.get(n);
            animatorList.add(ObjectAnimator.ofFloat(imageView, "x", imageView.getX(), x));
            animatorList.add(ObjectAnimator.ofFloat(imageView, "y", imageView.getY(), y));
            y += activity.getBoardLayout().getFaceUpSpacing();
        }

        // Waste adjust for three
        if (index == 11 && activity.getGameState().isDrawThree()) {
            // The spread set is a child here, so the outer duration is passed down to it.
            animatorList.add(createWasteSpreadAnimation(0));
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
        animatorSet.setDuration(activity.getAnimationDuration());
        return animatorSet;
    }

    public ObjectAnimator createBounceAnimation(View view) {
        return createWobbleAnimation(view, 1.0f);
    }

    /**
     * Returns one 500 ms animator that scales and rotates the view through keyframes. Scale dips
     * to 0.9 in the first fifth, holds 1.1 from 30% to 90% and returns to 1. Rotation alternates
     * between −3 and +3 degrees times delta and ends at 0. With delta 2 the swing is ±6 degrees;
     * createBounceAnimation uses delta 1.
     */
    public ObjectAnimator createWobbleAnimation(View view, float delta) {
        final int duration = 500;
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(0.1f, 0.9f),
                Keyframe.ofFloat(0.2f, 0.9f),
                Keyframe.ofFloat(0.3f, 1.1f),
                Keyframe.ofFloat(0.4f, 1.1f),
                Keyframe.ofFloat(0.5f, 1.1f),
                Keyframe.ofFloat(0.6f, 1.1f),
                Keyframe.ofFloat(0.7f, 1.1f),
                Keyframe.ofFloat(0.8f, 1.1f),
                Keyframe.ofFloat(0.9f, 1.1f),
                Keyframe.ofFloat(1f, 1f));

        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(0.1f, 0.9f),
                Keyframe.ofFloat(0.2f, 0.9f),
                Keyframe.ofFloat(0.3f, 1.1f),
                Keyframe.ofFloat(0.4f, 1.1f),
                Keyframe.ofFloat(0.5f, 1.1f),
                Keyframe.ofFloat(0.6f, 1.1f),
                Keyframe.ofFloat(0.7f, 1.1f),
                Keyframe.ofFloat(0.8f, 1.1f),
                Keyframe.ofFloat(0.9f, 1.1f),
                Keyframe.ofFloat(1f, 1f)
        );

        PropertyValuesHolder rotation = PropertyValuesHolder.ofKeyframe(View.ROTATION,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.1f, -3f * delta),
                Keyframe.ofFloat(0.2f, -3f * delta),
                Keyframe.ofFloat(0.3f, 3f * delta),
                Keyframe.ofFloat(0.4f, -3f * delta),
                Keyframe.ofFloat(0.5f, 3f * delta),
                Keyframe.ofFloat(0.6f, -3f * delta),
                Keyframe.ofFloat(0.7f, 3f * delta),
                Keyframe.ofFloat(0.8f, -3f * delta),
                Keyframe.ofFloat(0.9f, 3f * delta),
                Keyframe.ofFloat(1f, 0f)
        );
        return ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY, rotation).setDuration(duration);
    }

    /**
     * Each card falls to one card height below the stock row over ten animation durations.
     * Meanwhile it sweeps back and forth in x, flips, and tilts back 85 degrees about X. Starts
     * are staggered by rank within a suit and by suit.
     */
    public AnimatorSet createWinAnimation() {
        List<Animator> animatorList = new ArrayList<>();
        BoardLayout layout = activity.getBoardLayout();

        for (int i = 0; i < Card.values().length; i++) {
            // Card i is treated as suit i / 13 and rank i % 13, so card 27 is suit 2, rank 1.
            int suit = i / 13;
            ImageView imageView = activity.getCardView(i);
            List<Animator> animations = new ArrayList<>();
            int seq = i % 13;
            ObjectAnimator moveDn = ObjectAnimator.ofFloat(imageView, "y", imageView.getY(), layout.stockPosition.y + layout.cardSize.y);

            moveDn.setDuration(activity.getAnimationDuration() * 10);
            animations.add(moveDn);
            // One lane per suit: endX = ((2·suit + 1)·stock x − 4·card width) / 8. With stock x
            // 800 and card width 100, suit 0 gets 50 and suit 3 gets 650.
            float endX = ((float) (suit * 2 + 1) * layout.stockPosition.x - layout.cardSize.x * 4) / 8.0f;
            ObjectAnimator moveX = ObjectAnimator.ofFloat(imageView, "x", imageView.getX(), endX);
            moveX.setDuration(moveDn.getDuration() / 5);
            // Four reversing repeats make five runs of a fifth of the fall each. The sweep
            // therefore lasts exactly as long as the fall and finishes at endX after the
            // odd-numbered run.
            moveX.setRepeatCount(4);
            moveX.setRepeatMode(ObjectAnimator.REVERSE);
            animations.add(moveX);

            Animator rotation = createFlipAnimation((int) imageView.getTag(), false);
            rotation.setDuration(moveDn.getDuration());
            animations.add(rotation);

            rotation = ObjectAnimator.ofFloat(imageView, "rotationX", 0f, 85f);
            rotation.setDuration(moveDn.getDuration());
            animations.add(rotation);

            AnimatorSet winSequence = new AnimatorSet();
            winSequence.playTogether(animations);
            // With a 300 ms duration the fall lasts 3000 ms, so rank 2 of suit 1 starts at 2 ×
            // 1500 + 600 = 3600 ms.
            winSequence.setStartDelay(seq * moveDn.getDuration() / 2 + suit * moveDn.getDuration() / 5);
            animatorList.add(winSequence);
        }

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                winAnimation = animatorSet;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancel clears the field the same way as end.
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                winAnimation = null;
            }
        });
        return animatorSet;
    }

    /**
     * Undoes the last recorded move. It pops the move from the history, lets it report flips
     * through collectUndoBefore and collectUndoAfter, pushes the resulting state onto the undo
     * stack, and slides source-pile indices 0 to getLastIndex back to the source slot. It expects
     * the history to hold the move being undone.
     */
    public Animator createUndoAnimation() {
        SoundPlayer.play("click.mp3", false, 1.0f, 0f, 1f);
        GameState gameState = activity.getGameState();
        Move move = gameState.getMoves().pop();

        CardPile carry = new CardPile();
        List<Card> flips = new ArrayList<>();
        List<Animator> animatorList = new ArrayList<>();
        move.collectUndoBefore(gameState, carry, flips);
        AnimatorSet undoFirstAnimation = null;
        // Before-flips, turned in the reversed direction, form their own set that plays alongside
        // the main set rather than ahead of it.
        if (!flips.isEmpty()) {
            activity.getAnimations().addFlipAnimations(flips, animatorList, true);
            undoFirstAnimation = new AnimatorSet();
            undoFirstAnimation.playTogether(animatorList);
        }

        animatorList.clear();
        flips.clear();
        move.collectUndoAfter(gameState, carry, flips);
        activity.getUndoStack().push(gameState);
        // After-flip direction is stock move XOR the reversed-flip setting. A stock move turns
        // reversed unless the setting is on; any other move turns reversed only when it is on.
        activity.getAnimations().addFlipAnimations(flips, animatorList, move instanceof StockMove ^ isReversedFlip());

        // Restore the move
        CardPile sourcePile = gameState.getPile(move.getSourceIndex());
        BoardLayout layout = activity.getBoardLayout();
        int x = layout.positions[move.getSourceIndex()].x;
        float y = layout.positions[move.getSourceIndex()].y;
        // Tableau sources use the stack offset for getLastIndex; a draw-three waste source is
        // shifted left by the waste spacing.
        if (GameState.isTableau(move.getSourceIndex())) {
            y += layout.getStackOffset(sourcePile, move.getLastIndex());
        }

        if (move.getSourceIndex() == 11 && gameState.isDrawThree()) {
            x -= layout.getWasteSpacing();
        }

        // Deepest card first, so index 0 is raised last; cards fan downward only on tableaux.
        for (int i = move.getLastIndex(); i >= 0; i--) {
            ImageView imageView = activity.getCardView(sourcePile.getCard(i).ordinal());
            imageView.bringToFront();
            animatorList.add(ObjectAnimator.ofFloat(imageView, "x", imageView.getX(), x));
            animatorList.add(ObjectAnimator.ofFloat(imageView, "y", imageView.getY(), y));
            if (GameState.isTableau(move.getSourceIndex())) {
                y += layout.getFaceUpSpacing();
            }
        }

        // Put back 3
        if ((move.getSourceIndex() == 11 || move.getTargetIndex() == 11) && gameState.isDrawThree()) {
            // When the waste is either end of the move in draw-three mode, the spread animation
            // realigns it.
            animatorList.add(createWasteSpreadAnimation(0));
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
        // Given to every child, including the after-flips and the spread set.
        animatorSet.setDuration(activity.getAnimationDuration());

        Animator combo = animatorSet;

        // The before-flip set is joined without an outer duration, so its flips keep their own
        // one-duration length.
        if (undoFirstAnimation != null) {
            combo = new AnimatorSet();
            ((AnimatorSet) combo).playTogether(undoFirstAnimation, animatorSet);
        }
        combo.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                refreshLayout();
            }
        });
        return combo;
    }
}
