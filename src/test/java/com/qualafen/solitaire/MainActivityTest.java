package com.qualafen.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import board.BoardLayout;
import game.CardPile;
import game.GameState;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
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
                float y = layout.positions[p].y + (GameState.isTableau(p) ? layout.getStackOffset(pile, i) : 0);
                boolean spread = p == 11 && state.isDrawThree();
                if (!spread) {
                    assertEquals("x of " + card, layout.positions[p].x, view.getX(), 0.5f);
                }
                assertEquals("y of " + card, y, view.getY(), 0.5f);
                assertEquals("side of " + card, i < pile.getFaceUpCount(), activity.isFaceUp(card));
            }
        }
    }

    @Test
    public void startDealsAShuffledGame() {
        start();
        GameState state = activity.getGameState();
        for (int t = 0; t < 7; t++) {
            assertEquals(t + 1, state.getTableaux()[t].size());
            assertEquals(1, state.getTableaux()[t].getFaceUpCount());
        }
        assertEquals(24, state.getStock().size());
        assertTrue(state.getMoves().isEmpty());
        assertLaidOut();
        assertTrue(activity.isFaceUp(state.getTableaux()[6].getCard(0).ordinal()));
        assertFalse(activity.isFaceUp(state.getTableaux()[6].getCard(1).ordinal()));
    }
}
