/*
 * Drives the whole game activity under Robolectric: each test saves a game state or starts fresh,
 * then touches card views, the board or menu items and checks the state, each view's place and the
 * dialogs. start builds a new activity each time, so a second call in one test plays a restart
 * that reads back what was saved. Every gesture ends in idle, which moves the main looper's clock
 * on by 30 seconds so animations and posted work finish before the asserts. Tests that watch an
 * animation mid-way pause the choreographer and step 16 ms frames instead.
 */
package com.qualafen.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Point;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.qualafen.solitaire.model.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import board.BoardLayout;
import game.CardPile;
import game.GameState;
import game.GameStateTest;
import sound.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    private void start() {
        // setup takes the activity through create, start, resume and visible; the idle after it
        // lets any posted start-up work finish.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    // Starts the game on a saved state, as the next start resumes it.
    private void resume(GameState state) {
        new Snapshots(RuntimeEnvironment.getApplication(), new GameTimer()).save(state);
        start();
    }

    private View view(Card card) {
        return activity.getCardView(card.ordinal());
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time 0 and meta state 0; x and y are in the view's own coordinates, so 5, 5 lies
        // just inside its top-left corner.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
        idle();
    }

    // Drags the card by dx, dy; the finger stays on the point of the card it took.
    private void drag(Card card, float dx, float dy) {
        touch(view(card), MotionEvent.ACTION_DOWN, 5, 5);
        touch(view(card), MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy);
        // The up event is at 5, 5 again because by then the card view has followed the finger by
        // dx, dy, so the same local point is the finger's new place.
        touch(view(card), MotionEvent.ACTION_UP, 5, 5);
        idle();
    }

    // A tap on the board where no card lies, in the middle of the pile's place.
    private void tapPile(int pile) {
        Point p = activity.getBoardLayout().positions[pile];
        Point size = activity.getBoardLayout().cardSize;
        // Board view coordinates of the centre of the pile's card-sized place: a place at 100, 40
        // with 80 by 120 cards gives 140, 100.
        touch(activity.getBoardView(), MotionEvent.ACTION_DOWN, p.x + size.x / 2f, p.y + size.y / 2f);
        touch(activity.getBoardView(), MotionEvent.ACTION_UP, p.x + size.x / 2f, p.y + size.y / 2f);
        idle();
    }

    private MenuItem menuItem(int id) {
        // A new menu on every call, filled by both option-menu callbacks, so visibility and check
        // marks reflect the activity's state right now.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void select(int id) {
        // Fails the test when the item is hidden, because clickMenuItem calls the handler whether
        // or not the menu shows the item.
        assertTrue(menuItem(id).isVisible());
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private static void idle() {
        // Runs every task due within the next 30 seconds of the looper's clock, so animations end
        // and elapsed time moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    // Checks that every card's view lies where the layout puts it, face up or down as in the state.
    private void assertLaidOut() {
        GameState state = activity.getGameState();
        BoardLayout layout = activity.getBoardLayout();
        for (int p = 0; p < 13; p++) {
            CardPile pile = state.getPile(p);
            for (int i = 0; i < pile.size(); i++) {
                int card = pile.getCard(i).ordinal();
                ImageView view = activity.getCardView(card);
                // Tableau cards sit lower by the layout's offset for their depth; the cards of
                // every other pile sit at the pile's place.
                float y = layout.positions[p].y + (GameState.isTableau(p) ? layout.getStackOffset(pile, i) : 0);
                // In draw three the waste's top cards spread sideways, so their x is checked only
                // by the test that needs it.
                boolean spread = p == 11 && state.isDrawThree();
                if (!spread) {
                    assertEquals("x of " + card, layout.positions[p].x, view.getX(), 0.5f);
                }
                assertEquals("y of " + card, y, view.getY(), 0.5f);
                // Index 0 is the top card, so only the first faceUpCount indices are face up:
                // three cards with one face up show only index 0.
                assertEquals("side of " + card, i < pile.getFaceUpCount(), activity.isFaceUp(card));
            }
        }
    }

    @Test
    public void startDealsAShuffledGame() {
        start();
        GameState state = activity.getGameState();
        // Tableau t holds t + 1 cards with only its top face up; the seven take 28 cards, which
        // leaves 52 - 28 = 24 for the stock.
        for (int t = 0; t < 7; t++) {
            assertEquals(t + 1, state.getTableaux()[t].size());
            assertEquals(1, state.getTableaux()[t].getFaceUpCount());
        }
        assertEquals(24, state.getStock().size());
        assertTrue(state.getMoves().isEmpty());
        assertLaidOut();
        // Index 0 is the tableau's top, shown face up; the card beneath it shows its back.
        assertTrue(activity.isFaceUp(state.getTableaux()[6].getCard(0).ordinal()));
        assertFalse(activity.isFaceUp(state.getTableaux()[6].getCard(1).ordinal()));
    }

    @Test
    public void aTapOnTheStockDrawsThreeAndOnTheEmptyStockRecycles() {
        // The stock (pile 12) holds four face-down cards with C2 on top; every other pile is
        // empty.
        GameState state = GameStateTest.state("0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0",
                GameStateTest.pile(0, Card.C2, Card.C3, Card.C4, Card.C5));
        // Swaps the first "false" in the saved text for "true"; the saved form starts with the
        // draw-three flag, as GameStateTest.state writes it, so this restores a draw-three game.
        resume(GameState.restore(state.save().replaceFirst("false", "true")));
        // The stock's top card takes the tap: C2, C3 and C4 are drawn in turn, so C4, drawn last,
        // ends on top of the waste.
        tap(view(Card.C2));
        CardPile waste = activity.getGameState().getWaste();
        assertEquals(Card.C4, waste.getCard(0));
        assertLaidOut();
        // The three drawn cards spread from right to left.
        float wasteX = activity.getBoardLayout().positions[11].x;
        float spacing = activity.getBoardLayout().getWasteSpacing();
        // The top card lies one spacing right of the waste's place, and the third card one spacing
        // left of it.
        assertEquals(wasteX + spacing, view(Card.C4).getX(), 0.5f);
        assertEquals(wasteX, view(Card.C3).getX(), 0.5f);
        assertEquals(wasteX - spacing, view(Card.C2).getX(), 0.5f);

        // C5 is the stock's last card, so this draw takes just one and the waste then holds 4.
        tap(view(Card.C5));
        assertEquals(4, waste.size());
        // With the stock empty the tap lands on its place on the board and recycles; C2 comes back
        // on top, in the stock's order as dealt.
        tapPile(12);
        assertEquals(0, waste.size());
        assertEquals(Card.C2, activity.getGameState().getStock().getCard(0));
        assertLaidOut();
    }

    @Test
    public void aTapOrADragMovesCardsWhereTheRulesLetThemGo() {
        // Tableau piles 4 to 7 hold H8 over a face-down C2, S9, DA and C7; the four foundations
        // are empty.
        resume(GameStateTest.state("0", "0", "0", "0", GameStateTest.pile(1, Card.H8, Card.C2),
                GameStateTest.pile(1, Card.S9), GameStateTest.pile(1, Card.DA), GameStateTest.pile(1, Card.C7)));
        GameState state = activity.getGameState();
        // Red H8 goes onto black S9 in pile 5 and uncovers C2, which turns up.
        tap(view(Card.H8));
        assertEquals(Card.H8, state.getPile(5).getCard(0));
        assertTrue(activity.isFaceUp(Card.C2.ordinal()));
        // The ace goes home to the first empty foundation, pile 0.
        tap(view(Card.DA));
        assertEquals(Card.DA, state.getPile(0).getCard(0));
        // The first card home after a tableau move starts the streak's sounds.
        SoundPool sounds = ReflectionHelpers.getStaticField(SoundPlayer.class, "pool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.click));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.score1));
        Point[] positions = activity.getBoardLayout().positions;
        // Moves by the gap between piles 7 and 5 and 10 px down, so the card is let go over H8;
        // black C7 on red H8 is allowed and makes the third move.
        drag(Card.C7, positions[5].x - positions[7].x, 10);
        assertEquals(Card.C7, state.getPile(5).getCard(0));
        assertEquals(3, state.getMoves().size());
        assertLaidOut();
    }

    @Test
    public void aRefusedMoveWobblesOrFliesBack() {
        // Pile 5 holds D9 and pile 8 holds H8 over a face-down C2: no foundation takes H8 and red
        // may not go on red D9, so every move of H8 is refused.
        resume(GameStateTest.state("0", "0", "0", "0", "0", GameStateTest.pile(1, Card.D9), "0", "0",
                GameStateTest.pile(1, Card.H8, Card.C2)));
        // With the choreographer paused, frames run only as the clock moves, so 16 ms idles step
        // the animation a frame at a time and the tilt can be caught mid-way.
        ShadowChoreographer.setPaused(true);
        touch(view(Card.H8), MotionEvent.ACTION_DOWN, 5, 5);
        touch(view(Card.H8), MotionEvent.ACTION_UP, 5, 5);
        // Frame by frame, the card tilts as it wobbles.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(view(Card.H8).getRotation() < 0f);
        ShadowChoreographer.setPaused(false);
        idle();
        // A tap on the face-down C2 and one on the empty place of pile 4 make no move either, as
        // the empty move list below confirms.
        tap(view(Card.C2));
        tapPile(4);
        Point[] positions = activity.getBoardLayout().positions;
        // Onto a pile that refuses it, and off any pile.
        drag(Card.H8, positions[5].x - positions[8].x, 10);
        drag(Card.H8, 0, positions[0].y - positions[8].y);
        assertTrue(activity.getGameState().getMoves().isEmpty());
        assertEquals(Card.H8, activity.getGameState().getPile(8).getCard(0));
        // The rotation is back at exactly 0 once the wobble ends.
        assertEquals(0f, view(Card.H8).getRotation(), 0f);
        assertLaidOut();
    }

    @Test
    public void undoTakesBackDrawsAndRecyclesUntilNoMoveIsLeft() {
        // Only the stock (pile 12), holding C2, is filled; with no move made yet, Undo is hidden.
        resume(GameStateTest.state("0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", GameStateTest.pile(0, Card.C2)));
        assertFalse(menuItem(MainActivity.UNDO).isVisible());
        // A draw, then a recycle: two moves, which the two undos take back in reverse order.
        tap(view(Card.C2));
        tapPile(12);
        assertEquals(Card.C2, activity.getGameState().getStock().getCard(0));
        select(MainActivity.UNDO);
        assertEquals(Card.C2, activity.getGameState().getWaste().getCard(0));
        assertLaidOut();
        select(MainActivity.UNDO);
        assertEquals(Card.C2, activity.getGameState().getStock().getCard(0));
        assertLaidOut();
        assertFalse(menuItem(MainActivity.UNDO).isVisible());
    }

    @Test
    public void theWinningMoveStopsTheTimerAndShowsTheWin() {
        // Three foundations are full and foundation 3 holds its suit up to the queen; the last
        // card, SK, lies face up in the waste (pile 11).
        resume(GameStateTest.state(GameStateTest.foundation(0, 13), GameStateTest.foundation(1, 13),
                GameStateTest.foundation(2, 13), GameStateTest.foundation(3, 12),
                "0", "0", "0", "0", "0", "0", "0", GameStateTest.pile(1, Card.SK)));
        tap(view(Card.SK));
        assertTrue(activity.getGameState().isWon());
        // The time read at the win must not change during the 30-second idle, which shows the
        // timer has stopped.
        long time = activity.getTimer().getElapsedTime();
        idle();
        assertEquals(time, activity.getTimer().getElapsedTime());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1 moves in 0:00", shadowOf(dialog).getMessage().toString());
        // The win sequence lets every card fall below the stock.
        float floor = activity.getBoardLayout().stockPosition.y + activity.getBoardLayout().cardSize.y;
        // The floor is the stock's top plus one card height, so CA has fallen to just below the
        // stock's card place.
        assertEquals(floor, view(Card.CA).getY(), 0.5f);
    }

    @Test
    public void autoFinishFliesEveryCardHomeAndWins() {
        // HK still covers a face-down D3, so Auto finish is not offered.
        resume(GameStateTest.state("0", "0", "0", "0", GameStateTest.pile(1, Card.HK, Card.D3)));
        assertFalse(menuItem(MainActivity.AUTO_FINISH).isVisible());

        // The clubs' ace lies on foundation 1; the other aces take the free foundations in turn.
        List<Card> stock = new ArrayList<>(Arrays.asList(Card.values()));
        // The stock gets the 49 other cards, all face down.
        stock.removeAll(List.of(Card.CA, Card.HK, Card.D5));
        // CA sits on foundation 1, HK alone on tableau pile 4, D5 in the waste (pile 11) and the
        // rest in the stock (pile 12).
        resume(GameStateTest.state("0", GameStateTest.pile(1, Card.CA), "0", "0", GameStateTest.pile(1, Card.HK),
                "0", "0", "0", "0", "0", "0", GameStateTest.pile(1, Card.D5), GameStateTest.pile(0, stock.toArray(new Card[0]))));
        ShadowChoreographer.setPaused(true);
        // Clicked directly rather than through select, whose 30-second idle would run the whole
        // finish before any frame could be checked.
        shadowOf(activity).clickMenuItem(MainActivity.AUTO_FINISH);
        // Frame by frame up to the win dialog: the kings still lie where they flew, as the win
        // sequence lets them fall last.
        for (int i = 0; i < 1000 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        GameState state = activity.getGameState();
        assertTrue(state.isWon());
        Card[] kings = {Card.DK, Card.CK, Card.HK, Card.SK};
        for (int f = 0; f < 4; f++) {
            assertEquals(kings[f], state.getPile(f).getCard(0));
            assertEquals(activity.getBoardLayout().positions[f].x, view(kings[f]).getX(), 0.5f);
        }
        ShadowChoreographer.setPaused(false);
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(menuItem(MainActivity.AUTO_FINISH).isVisible());
    }

    @Test
    public void newGameGathersTheCardsAndDealsAgain() {
        start();
        // Drawing the stock's top card makes a move, so the new deal has something to clear.
        tap(view(activity.getGameState().getStock().getCard(0)));
        select(MainActivity.NEW_GAME);
        GameState state = activity.getGameState();
        assertTrue(state.getMoves().isEmpty());
        assertEquals(24, state.getStock().size());
        assertEquals(0, activity.getTimer().getElapsedTime());
        assertLaidOut();
    }

    @Test
    public void settingsAreKeptAcrossStartsAndDrawThreeTakesEffectAtTheNextDeal() {
        start();
        // Both toggles flip from their defaults, yet the game in play stays draw-one, as the next
        // assertion shows.
        select(MainActivity.DRAW_THREE);
        select(MainActivity.REVERSED_FLIP);
        assertFalse(activity.getGameState().isDrawThree());
        // The second start builds a new activity, which must read the options back.
        start();
        assertTrue(menuItem(MainActivity.DRAW_THREE).isChecked());
        assertTrue(menuItem(MainActivity.REVERSED_FLIP).isChecked());
        assertTrue(activity.getSettings().getOptions().reversedFlip);
        // Only a new deal takes up draw three.
        select(MainActivity.NEW_GAME);
        assertTrue(activity.getGameState().isDrawThree());
    }

    @Test
    public void theNextStartResumesTheGameWithItsUndoAndTime() {
        start();
        // Two draws from the stock, so there are two moves to keep.
        tap(view(activity.getGameState().getStock().getCard(0)));
        tap(view(activity.getGameState().getStock().getCard(0)));
        String saved = activity.getGameState().save();
        // The new activity must rebuild the same saved text, moves included.
        start();
        assertEquals(saved, activity.getGameState().save());
        // The idles after the taps let time pass, and that time must come back on the timer and
        // match the state's own.
        assertTrue(activity.getTimer().getElapsedTime() > 0);
        assertEquals(activity.getGameState().getElapsedTime(), activity.getTimer().getElapsedTime());
        assertLaidOut();
        select(MainActivity.UNDO);
        // Draw-one is the default, so undoing the second draw leaves one card in the waste.
        assertEquals(1, activity.getGameState().getWaste().size());
        assertLaidOut();
    }

    @Test
    public void aNewBoardSizeLaysTheCardsOutAnew() {
        start();
        Point cardSize = activity.getBoardLayout().cardSize;
        // Laying the board view out at 1400 by 2000 px makes the layout recompute: the cards grow
        // and their views take the new width.
        activity.getBoardView().layout(0, 0, 1400, 2000);
        assertTrue(activity.getBoardLayout().cardSize.x > cardSize.x);
        assertEquals(activity.getBoardLayout().cardSize.x, activity.getCardView(0).getWidth());
        assertLaidOut();
    }
}
