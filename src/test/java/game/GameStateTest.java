/*
 * Unit tests of GameState's rules and of Move's two-phase apply and undo, set up through a compact
 * saved form. state and pile write that form directly, each pile as a face-up count and then card
 * ordinals from the top, and MainActivityTest reuses these helpers to seed its games. A move runs
 * as collectBefore then collectAfter, and its undo as collectUndoBefore then collectUndoAfter,
 * each pair filling a list with the cards it turns over.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualafen.solitaire.model.Card;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameStateTest {
    // Piles given as face-up count then cards from the top, in GameState's saved form.
    public static GameState state(String... piles) {
        // Starts with draw three off and a 0 field; piles not given are filled with "0", an empty
        // pile, so callers list only up to the last pile they need.
        StringBuilder saved = new StringBuilder("false 0");
        for (int i = 0; i < 13; i++) {
            saved.append(' ').append(i < piles.length ? piles[i] : "0");
        }
        return GameState.restore(saved.toString());
    }

    /**
     * pile(1, Card.H8, Card.C2) gives "1," then H8's ordinal, a comma and C2's ordinal: H8 face up
     * on top, C2 face down under it.
     */
    public static String pile(int faceUp, Card... cards) {
        StringBuilder pile = new StringBuilder().append(faceUp);
        for (Card card : cards) {
            pile.append(',').append(card.ordinal());
        }
        return pile.toString();
    }

    // A foundation of the suit's first count cards.
    public static String foundation(int suit, int count) {
        Card[] cards = new Card[count];
        for (int i = 0; i < count; i++) {
            // Top first, so the highest card leads: foundation(2, 3) gives ordinals 28, 27 and 26,
            // all face up.
            cards[i] = Card.values()[count - 1 - i + suit * 13];
        }
        return pile(count, cards);
    }

    @Test
    public void foundationsBuildUpBySuitFromTheAce() {
        GameState state = state(pile(1, Card.HA), "0", "0", "0",
                pile(1, Card.H2), pile(1, Card.S2), pile(1, Card.SA), pile(2, Card.H3, Card.H2));
        // canMove takes the source pile, the card's index from the top and the target pile; here
        // H2 goes onto HA in foundation 0.
        assertTrue(state.canMove(4, 0, 0));
        // S2 has no ace of its suit to land on, neither on HA nor on the empty foundation 1.
        assertFalse(state.canMove(5, 0, 0));
        assertFalse(state.canMove(5, 0, 1));
        // SA starts the empty foundation 1.
        assertTrue(state.canMove(6, 0, 1));
        // Only the top card goes home.
        assertFalse(state.canMove(7, 1, 0));
        // A foundation's card goes back to a tableau only.
        assertFalse(state.canMove(0, 0, 1));
    }

    @Test
    public void tableauxBuildDownInAlternatingColoursFromAKing() {
        GameState state = state("0", "0", "0", "0",
                pile(1, Card.S9), pile(1, Card.H8), pile(1, Card.C8), "0", pile(1, Card.DK, Card.C5), pile(2, Card.DQ, Card.SK));
        // Red H8 goes on black S9, one rank higher; black C8 may not.
        assertTrue(state.canMove(5, 0, 4));
        assertFalse(state.canMove(6, 0, 4));
        // DK from pile 8 starts the empty tableau 7; S9 may not.
        assertTrue(state.canMove(8, 0, 7));
        assertFalse(state.canMove(4, 0, 7));
        // A face-down card is not taken; a face-up run is, whole.
        assertFalse(state.canMove(8, 1, 7));
        // Index 1 takes SK with DQ on it, and the run may start the empty tableau because its
        // bottom card is a king.
        assertTrue(state.canMove(9, 1, 7));
        // A tap tries the foundations first, then the tableaux.
        assertEquals(4, state.findMove(5, 0).getTargetIndex());
        // S9 fits nowhere, since the only empty tableau takes kings only.
        assertNull(state.findMove(4, 0));
    }

    @Test
    public void drawThreeTurnsThePacketAndUndoTurnsItBack() {
        // Seeded so the deal repeats; its saved text is what the undo must return to.
        GameState state = GameState.deal(true, new Random(1));
        String dealt = state.save();
        CardPile stock = state.getStock();
        Card first = stock.getCard(0);
        Card third = stock.getCard(2);
        // From the stock (12) to the waste (11), taking indices 0 to 2, the top three cards.
        Move draw = new Move(12, 11, 2);
        CardPile carry = new CardPile();
        List<Card> flips = new ArrayList<>();
        draw.collectBefore(state, carry, flips);
        draw.collectAfter(state, carry, flips);
        assertEquals(3, flips.size());
        assertEquals(third, state.getWaste().getCard(0));
        // The cards go onto the waste one at a time, so the stock's first card ends third and its
        // third card ends on top.
        assertEquals(first, state.getWaste().getCard(2));
        assertEquals(3, state.getWaste().getFaceUpCount());
        assertEquals(21, stock.size());

        flips.clear();
        draw.collectUndoBefore(state, carry, flips);
        draw.collectUndoAfter(state, carry, flips);
        assertEquals(3, flips.size());
        // Undo restores the deal exactly, face-up counts included.
        assertEquals(dealt, state.save());
    }

    @Test
    public void recycleTurnsTheWasteIntoTheStockAndBack() {
        GameState state = state("0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", pile(2, Card.C4, Card.D9));
        // Index 1 covers both waste cards.
        StockMove recycle = new StockMove(1);
        recycle.apply(state, new CardPile());
        assertEquals(0, state.getWaste().size());
        // The waste turns over as a whole: its bottom card D9 comes out on top of the stock, and
        // every card is face down.
        assertEquals(Card.D9, state.getStock().getCard(0));
        assertEquals(0, state.getStock().getFaceUpCount());

        CardPile carry = new CardPile();
        List<Card> flips = new ArrayList<>();
        recycle.collectUndoBefore(state, carry, flips);
        recycle.collectUndoAfter(state, carry, flips);
        assertEquals(Card.C4, state.getWaste().getCard(0));
        assertEquals(2, state.getWaste().getFaceUpCount());
        // Both cards turn face up again, one flip each.
        assertEquals(2, flips.size());
    }

    @Test
    public void aMoveTurnsUpTheCardItUncoversAndItsUndoTurnsItDown() {
        GameState state = state("0", "0", "0", "0", pile(1, Card.H8, Card.C2), pile(1, Card.S9));
        // Finds H8 onto S9 in pile 5.
        Move move = state.findMove(4, 0);
        CardPile carry = new CardPile();
        List<Card> flips = new ArrayList<>();
        move.collectBefore(state, carry, flips);
        move.collectAfter(state, carry, flips);
        // C2, now uncovered, turns up and is the only flip.
        assertEquals(List.of(Card.C2), flips);
        assertEquals(1, state.getPile(4).getFaceUpCount());
        // The saved move keeps what it turned up, for an undo after a restart.
        state.getMoves().add(move);
        // A save and restore round trip; the move is then popped back off the restored list.
        state = GameState.restore(state.save());
        move = state.getMoves().pop();

        flips.clear();
        move.collectUndoBefore(state, carry, flips);
        // The before phase of the undo already reports C2 turned back down.
        assertEquals(List.of(Card.C2), flips);
        move.collectUndoAfter(state, carry, flips);
        assertEquals(Card.H8, state.getPile(4).getCard(0));
        // H8 is back on top, face up, over C2 face down.
        assertEquals(1, state.getPile(4).getFaceUpCount());
        assertEquals(1, state.getPile(5).size());
    }
}
