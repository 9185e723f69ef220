/*
 * Builds the 52 card image views and the BoardView, resumes the saved GameState or deals a new
 * one, and turns every touch and menu choice into an Animator from CardAnimator. Dealing waits for
 * the board's first size, since BoardLayout needs it; onBoardSizeChanged then plays the new-game
 * animation, or snaps a resumed or resized game into place. Every action first calls settle, so
 * the previous animation, and any it chains, finishes before GameState is read again. Card views
 * are indexed by Card ordinal and tagged with it, which is how a touched view finds its card and
 * pile.
 */
package com.qualafen.solitaire;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.qualafen.solitaire.logic.CardAnimator;
import com.qualafen.solitaire.logic.GameEvent;
import com.qualafen.solitaire.model.Card;

import java.util.ArrayList;
import java.util.Random;

import board.BoardLayout;
import dialog.WinDialog;
import game.CardPile;
import game.GameState;
import game.Move;
import game.StockMove;
import sound.SoundPlayer;

/**
 * The game: resumes the saved game or deals a new one, and turns the player's taps, drags and
 * action bar items into CardAnimator's animations.
 */
public class MainActivity extends Activity implements GameEvent.Listener, View.OnTouchListener {
    // The action bar items.
    public static final int UNDO = 1, AUTO_FINISH = 2, NEW_GAME = 3, DRAW_THREE = 4, REVERSED_FLIP = 5;

    /**
     * Indexed by Card ordinal, like faceUp and cardFaces; the tag set in onCreate carries the same
     * index.
     */
    private final ImageView[] cardViews = new ImageView[52];
    /**
     * Which side each card view shows, kept up to date by the animations through setFaceUp.
     */
    private final boolean[] faceUp = new boolean[52];
    private final Bitmap[] cardFaces = new Bitmap[52];
    private Bitmap cardBack;
    private final GameTimer timer = new GameTimer();
    /**
     * Created without a seed, so each deal shuffles differently.
     */
    private final Random random = new Random();
    private Settings settings;
    private Snapshots snapshots;
    private Effects effects;
    private CardAnimator animations;
    private BoardView boardView;
    private BoardLayout boardLayout;
    /**
     * Set in onCreate from the save or a deal, and replaced by each later deal.
     */
    private GameState gameState;
    // Whether the first layout deals the game, rather than laying out a resumed one.
    private boolean dealing;
    // The last animation played; it is ended before the next action starts.
    private Animator running;
    // The touched card's pile and index, where the touch went down and whether it drags.
    private int touchPile, touchIndex;
    /**
     * Finger position inside the touched view at ACTION_DOWN.
     */
    private float downX, downY;
    /**
     * Set once the finger passes the touch slop on a card that can be taken; until then the
     * gesture counts as a tap.
     */
    private boolean dragging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new Settings(this);
        snapshots = new Snapshots(this, timer);
        effects = new Effects(this);
        animations = new CardAnimator(this);
        SoundPlayer.init(this);
        // The listener is a static slot, so each GameEvent.post from here on rebuilds the action
        // bar items.
        GameEvent.setListener(this);
        cardBack = BitmapFactory.decodeResource(getResources(), R.drawable.card_back);
        boardView = new BoardView(this);
        for (int i = 0; i < cardViews.length; i++) {
            // Each face is looked up by name, "card_" plus the enum name in lower case, so the
            // drawable names have to follow the Card constants.
            String name = "card_" + Card.values()[i].name().toLowerCase();
            cardFaces[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(name, "drawable", getPackageName()));
            cardViews[i] = new ImageView(this);
            // The tag holds the card's ordinal, which onTouch reads back to find the card.
            cardViews[i].setTag(i);
            cardViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
            // Every view starts on the card back, matching faceUp, which is all false.
            cardViews[i].setImageBitmap(cardBack);
            cardViews[i].setOnTouchListener(this);
            // The views are added in ordinal order, so later cards draw over earlier ones until
            // bringToFront changes that.
            boardView.addView(cardViews[i]);
        }
        setContentView(boardView);
        gameState = snapshots.load();
        // With no saved game, the fresh deal is saved now but only animated once the board has a
        // size.
        dealing = gameState == null;
        if (dealing) {
            deal();
        } else {
            // A resumed game's time goes on from the saved total; reset leaves the timer stopped
            // here.
            timer.reset(gameState.getElapsedTime());
        }
    }

    private void deal() {
        // Reads the current drawThree option, so a changed option first applies here.
        gameState = GameState.deal(settings.getOptions().drawThree, random);
        // Sets the time back to 0 and leaves the timer stopped.
        timer.reset(0);
        snapshots.save(gameState);
        // Rebuilds the menu for the fresh state, which has no moves.
        invalidateOptionsMenu();
    }

    // The board has its first size, or a new one: the piles are laid out anew.
    void onBoardSizeChanged(int width, int height) {
        // Every size change builds a new layout; card places, outlines and hit tests all read this
        // instance.
        boardLayout = new BoardLayout(width, height);
        // dealing is cleared first, so a later resize does not play the deal again.
        if (dealing) {
            dealing = false;
            play(animations.createNewGameAnimation());
        } else {
            // On a resume or resize, the running animation is ended first, and CardAnimator's
            // stopAnimations then runs with the new layout already set.
            settle();
            animations.stopAnimations();
        }
    }

    private void play(Animator animator) {
        // Kept so that settle can end it before the next action.
        running = animator;
        animator.start();
    }

    // Ends the running animation, and the one that it starts when it ends.
    private void settle() {
        // Ending an animator runs its end listeners, and one may call play again, as newGame's
        // does; that replaces running, so the loop repeats until nothing is started.
        while (running != null && running.isStarted()) {
            running.end();
        }
    }

    // A tap on the stock draws; on the empty stock it turns the waste back.
    void drawOrRecycle() {
        settle();
        CardPile stock = gameState.getStock();
        int waste = gameState.getWaste().size();
        if (stock.size() > 0) {
            // Draws one card, or three in draw-three mode, but never more than the stock holds:
            // with 2 left in draw-three, lastIndex is min(2, 3) - 1 = 1, and two cards go from
            // pile 12 to 11.
            play(animations.createMoveAnimation(new Move(12, 11, Math.min(stock.size(), gameState.isDrawThree() ? 3 : 1) - 1)));
        } else if (waste > 0) {
            // The StockMove gets the waste's last index, waste - 1; with both stock and waste
            // empty, nothing happens.
            play(animations.createMoveAnimation(new StockMove(waste - 1)));
        }
    }

    // The views of the touched card and the cards above it, from index 0.
    private ArrayList<ImageView> getDraggedViews() {
        ArrayList<ImageView> views = new ArrayList<>();
        // Index 0 is the pile's top card, so the list runs from the top card down to the touched
        // one, and each list position equals the pile index.
        for (int i = 0; i <= touchIndex; i++) {
            views.add(cardViews[gameState.getPile(touchPile).getCard(i).ordinal()]);
        }
        return views;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Any animation in flight is ended first, so the card's pile and index are read
                // from the settled state.
                settle();
                Card card = Card.values()[(int) view.getTag()];
                // Pile and index come from the state, not from where the view sits.
                touchPile = gameState.pileOf(card);
                touchIndex = gameState.getPile(touchPile).indexOf(card);
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The dragged cards follow the finger, so it stays at downX, downY on the view.
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                ArrayList<ImageView> dragged = getDraggedViews();
                // A drag starts only past the system touch slop and only for cards that canTake
                // allows; otherwise the views stay put and the gesture ends as a tap.
                if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(this).getScaledTouchSlop() && gameState.canTake(touchPile, touchIndex)) {
                    dragging = true;
                    // Bringing the views to front from the touched card up to index 0 puts the top
                    // card last, so the run keeps its stacking order above every other view.
                    for (int i = touchIndex; i >= 0; i--) {
                        dragged.get(i).bringToFront();
                    }
                }
                // Example: a finger 10 px right of its down point shifts every dragged view 10 px,
                // after which the finger is back at downX in the view.
                for (int i = 0; dragging && i < dragged.size(); i++) {
                    dragged.get(i).setX(dragged.get(i).getX() + dx);
                    dragged.get(i).setY(dragged.get(i).getY() + dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Event coordinates are relative to the view, so adding the view's x and y
                    // gives the board point that pileAt expects.
                    drop(view.getX() + event.getX(), view.getY() + event.getY());
                } else {
                    // Also reached after a small move, or a move on a card that cannot be taken.
                    tap(view);
                }
                break;
        }
        return true;
    }

    // A tap moves the card where the rules let it go, or wobbles it.
    private void tap(View view) {
        // A touch on any card of the stock draws or recycles, whichever card it was.
        if (touchPile == 12) {
            drawOrRecycle();
            return;
        }
        Move move = gameState.findMove(touchPile, touchIndex);
        // findMove tries the foundations first; with no legal move, the card only bounces.
        play(move == null ? animations.createBounceAnimation(view) : animations.createMoveAnimation(move));
    }

    // Dropped cards move onto the pile under the finger, or fly back.
    private void drop(float x, float y) {
        int target = boardLayout.pileAt(x, y);
        // A drop on no pile (pileAt gives -1), or on a pile that refuses the run, sends the views
        // back to their places.
        if (target >= 0 && gameState.canMove(touchPile, touchIndex, target)) {
            play(animations.createMoveAnimation(new Move(touchPile, target, touchIndex)));
        } else {
            play(animations.createStackReturnAnimation(getDraggedViews(), touchPile, touchIndex));
        }
    }

    @Override
    public void onGameEvent(GameEvent.Event event) {
        // Every move or win rebuilds the menu, so the undo and auto-finish items follow the state.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, UNDO, 0, R.string.undo).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, AUTO_FINISH, 0, R.string.auto_finish).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, NEW_GAME, 0, R.string.new_game);
        // The item ids are the constants above, which onPrepareOptionsMenu and
        // onOptionsItemSelected look up.
        menu.add(0, DRAW_THREE, 0, R.string.draw_three).setCheckable(true);
        menu.add(0, REVERSED_FLIP, 0, R.string.reversed_flip).setCheckable(true);
        return true;
    }

    // Undo is offered while there is a move to undo, auto-finish once no tableau card is face down.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Undo is also hidden once the game is won.
        menu.findItem(UNDO).setVisible(!gameState.getMoves().isEmpty() && !gameState.isWon());
        menu.findItem(AUTO_FINISH).setVisible(gameState.canAutoFinish());
        // The check marks mirror Settings each time the menu is rebuilt.
        menu.findItem(DRAW_THREE).setChecked(settings.getOptions().drawThree);
        menu.findItem(REVERSED_FLIP).setChecked(settings.getOptions().reversedFlip);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Settings.Options options = settings.getOptions();
        // Ending the running animation first means every action starts from a settled state.
        settle();
        switch (item.getItemId()) {
            case UNDO:
                play(animations.createUndoAnimation());
                break;
            case AUTO_FINISH:
                autoFinish();
                break;
            case NEW_GAME:
                newGame();
                break;
            case DRAW_THREE:
                // Only the stored option flips; the current game keeps its own drawThree until the
                // next deal.
                options.drawThree = !options.drawThree;
                settings.save();
                break;
            case REVERSED_FLIP:
                options.reversedFlip = !options.reversedFlip;
                settings.save();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Rebuilds the menu so the new check marks and visibility show.
        invalidateOptionsMenu();
        return true;
    }

    // The cards fly home, the state ends won, and the win follows as for a winning move.
    private void autoFinish() {
        // The animation is created while the cards still lie in their piles; finish then moves
        // them all onto the foundations before the animation starts.
        Animator animator = animations.createAutoFinishAnimation();
        gameState.finish();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the cards land, the clock stops, the won state and final time are saved,
                // and then the win effect and the dialog follow.
                timer.stop();
                snapshots.save(gameState);
                effects.playWinSequence();
                WinDialog.show(MainActivity.this);
            }
        });
        play(animator);
    }

    // The cards gather on the stock, then a new game is dealt.
    private void newGame() {
        Animator gather = animations.createGatherAnimation();
        gather.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Dealing waits for the gather to end; when settle ends the gather, this listener
                // runs too, and its play makes the new-game animation the next one settle ends.
                deal();
                play(animations.createNewGameAnimation());
            }
        });
        play(gather);
    }

    public ImageView getCardView(int index) {
        return cardViews[index];
    }

    public boolean isFaceUp(int index) {
        return faceUp[index];
    }

    public void setFaceUp(int index, boolean faceUp) {
        this.faceUp[index] = faceUp;
    }

    public Bitmap getCardFace(int index) {
        return cardFaces[index];
    }

    public Bitmap getCardBack() {
        return cardBack;
    }

    public int getAnimationDuration() {
        return 300;
    }

    public Settings getSettings() {
        return settings;
    }

    public GameState getGameState() {
        return gameState;
    }

    public BoardLayout getBoardLayout() {
        return boardLayout;
    }

    public GameTimer getTimer() {
        return timer;
    }

    public Snapshots getUndoStack() {
        return snapshots;
    }

    public Snapshots getSnapshots() {
        return snapshots;
    }

    public Effects getEffects() {
        return effects;
    }

    public CardAnimator getAnimations() {
        return animations;
    }

    public BoardView getBoardView() {
        return boardView;
    }
}
