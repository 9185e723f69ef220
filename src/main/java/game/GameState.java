/*
 * Holds the thirteen piles, the undo stack and the saved time, and applies the rules. canTake,
 * canMove and accepts judge a move, findMove picks one for a tap, and Move's collect steps carry
 * it out. deal and restore are the only ways to create a state, and save writes the form that
 * restore reads. finish jumps straight to the won position for auto-finish.
 */
package game;

import com.qualafen.solitaire.model.Card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Stack;

/**
 * A Klondike game: 13 piles, 0-3 the foundations, 4-10 the tableaux, 11 the waste and 12 the
 * stock, with the moves made so far for undo.
 */
public class GameState {
    private final CardPile[] piles = new CardPile[13];
    /**
     * Moves in the order made, newest on top; its size is the move count shown in the win dialog.
     */
    private final Stack<Move> moves = new Stack<>();
    /**
     * Fixed for each game; a changed option waits for the next deal.
     */
    private final boolean drawThree;
    /**
     * Only as current as the last Snapshots.save, which copies it from GameTimer.
     */
    private long elapsedTime;

    private GameState(boolean drawThree) {
        this.drawThree = drawThree;
        for (int i = 0; i < piles.length; i++) {
            piles[i] = new CardPile();
        }
    }

    // Deals a shuffled game: tableau t gets t + 1 cards, the top one face up; the rest is the stock.
    public static GameState deal(boolean drawThree, Random random) {
        GameState state = new GameState(drawThree);
        List<Card> deck = new ArrayList<>(Arrays.asList(Card.values()));
        Collections.shuffle(deck, random);
        CardPile stock = state.getStock();
        for (Card card : deck) {
            // push puts each card on top, so the deck's last card ends up on top of the stock.
            stock.push(card);
        }
        // push counted every card face up, so the stock is set all face down here.
        stock.setFaceUpCount(0);
        for (int t = 0; t < 7; t++) {
            // Tableau t takes the next t + 1 cards off the stock's top face down and then shows
            // one: 1 + 2 + ... + 7 = 28 cards are dealt, leaving 24 in the stock.
            stock.moveTo(state.piles[t + 4], t + 1, false, false);
            state.piles[t + 4].setFaceUpCount(1);
        }
        return state;
    }

    public static boolean isTableau(int index) {
        return index >= 4 && index <= 10;
    }

    public CardPile getPile(int index) {
        return piles[index];
    }

    public CardPile[] getPiles() {
        return piles;
    }

    public CardPile[] getFoundations() {
        // Copies the array but not the CardPile objects, so changing a returned pile changes the
        // game.
        return Arrays.copyOfRange(piles, 0, 4);
    }

    public CardPile[] getTableaux() {
        return Arrays.copyOfRange(piles, 4, 11);
    }

    public CardPile getWaste() {
        return piles[11];
    }

    public CardPile getStock() {
        return piles[12];
    }

    public Stack<Move> getMoves() {
        return moves;
    }

    public boolean isDrawThree() {
        return drawThree;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public boolean isWon() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            count += piles[i].size();
        }
        // Won once the foundations hold all 52 cards.
        return count == Card.values().length;
    }

    // The index of the pile that holds the card, or -1.
    public int pileOf(Card card) {
        // A linear search over all the piles; each ACTION_DOWN calls it.
        for (int i = 0; i < piles.length; i++) {
            if (piles[i].indexOf(card) >= 0) {
                return i;
            }
        }
        return -1;
    }

    // Face-up cards can be taken: any run of a tableau, the top card of the waste or a foundation.
    public boolean canTake(int source, int lastIndex) {
        // Example: a waste with 3 face-up cards allows only lastIndex 0, a tableau with 4 face up
        // allows 0 to 3, and the stock allows nothing.
        return source != 12 && lastIndex < piles[source].getFaceUpCount() && (isTableau(source) || lastIndex == 0);
    }

    // A foundation gives its card back to a tableau only.
    public boolean canMove(int source, int lastIndex, int target) {
        // lastIndex == 0 lets only single cards onto a foundation, and the source or target index
        // of 4 or more rules out foundation-to-foundation moves; the card checked is the one at
        // lastIndex, which lands on the target's top.
        return canTake(source, lastIndex) && (isTableau(target) || lastIndex == 0) && (source >= 4 || target >= 4)
                && accepts(target, piles[source].getCard(lastIndex));
    }

    // Foundations build up by suit from the ace, tableaux down in alternating colours from a king.
    private boolean accepts(int target, Card card) {
        Card top = piles[target].getCard(0);
        if (target < 4) {
            // Example: a foundation topped by the 4 of hearts takes only the 5 of hearts, and an
            // empty one takes any ace.
            return top == null ? card.getRank() == 0 : top.getSuit() == card.getSuit() && card.getRank() == top.getRank() + 1;
        }
        if (isTableau(target)) {
            return top == null ? card.getRank() == 12 : top.isRed() != card.isRed() && card.getRank() == top.getRank() - 1;
        }
        // The waste and the stock never accept a move.
        return false;
    }

    // The move a tap makes: onto a foundation first, else a tableau; null where none is allowed.
    public Move findMove(int source, int lastIndex) {
        // Foundations 0-3 are tried before tableaux 4-10, each in index order, so a card that fits
        // two tableaux goes to the leftmost; 11 and 12 are never targets.
        for (int target = 0; target < 11; target++) {
            if (canMove(source, lastIndex, target)) {
                return new Move(source, target, lastIndex);
            }
        }
        return null;
    }

    public boolean canAutoFinish() {
        for (CardPile tableau : getTableaux()) {
            // Any face-down card in a tableau rules auto-finish out; the stock and waste are not
            // checked.
            if (tableau.getFaceUpCount() < tableau.size()) {
                return false;
            }
        }
        return !isWon();
    }

    /**
     * Puts every card home as CardAnimator's auto-finish flies them: rank by rank, each card on
     * the foundation of its suit, an ace on the first empty one.
     */
    public void finish() {
        for (int i = 4; i < piles.length; i++) {
            // Empties the tableaux, waste and stock, while foundation cards stay where they are.
            piles[i] = new CardPile();
        }
        for (int i = 0; i < Card.values().length; i++) {
            // i walks rank by rank across the suits: i = 0 to 3 are the four aces (ordinals 0, 13,
            // 26 and 39), and i = 4 is the 2 of clubs, ordinal 1.
            Card card = Card.values()[i / 4 + i % 4 * 13];
            // The pileOf check skips cards already home and ends the loop once a card is placed;
            // accepts puts an ace on the first empty foundation and any other card on its suit's
            // pile.
            for (int f = 0; f < 4 && pileOf(card) < 0; f++) {
                if (accepts(f, card)) {
                    piles[f].push(card);
                }
            }
        }
    }

    // The saved form: draw mode, time, each pile as its face-up count and cards, then the moves.
    public String save() {
        // Fields are separated by spaces: the mode, the time, 13 pile fields, then one field per
        // move; a pile field of "2,5,17,30" means 2 face up and ordinals 5, 17 and 30 from the
        // top, and an empty pile writes only its count.
        StringBuilder saved = new StringBuilder().append(drawThree).append(' ').append(elapsedTime);
        for (CardPile pile : piles) {
            saved.append(' ').append(pile.getFaceUpCount());
            for (int i = 0; i < pile.size(); i++) {
                saved.append(',').append(pile.getCard(i).ordinal());
            }
        }
        for (Move move : moves) {
            saved.append(' ').append(move);
        }
        return saved.toString();
    }

    public static GameState restore(String saved) {
        String[] parts = saved.split(" ");
        GameState state = new GameState(Boolean.parseBoolean(parts[0]));
        state.elapsedTime = Long.parseLong(parts[1]);
        for (int i = 0; i < state.piles.length; i++) {
            String[] cards = parts[i + 2].split(",");
            // Cards are pushed from the bottom up, skipping cards[0], which is the count, so the
            // first listed card ends on top.
            for (int n = cards.length - 1; n > 0; n--) {
                state.piles[i].push(Card.values()[Integer.parseInt(cards[n])]);
            }
            // The count is set after the pushes, since each push raised it.
            state.piles[i].setFaceUpCount(Integer.parseInt(cards[0]));
        }
        // The mode, the time and 13 piles fill fields 0 to 14, so moves start at 15; they are
        // pushed oldest first, in the order that iterating the Stack wrote them.
        for (int i = 15; i < parts.length; i++) {
            state.moves.push(Move.parse(parts[i]));
        }
        return state;
    }
}
