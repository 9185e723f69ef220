/*
 * A list of cards with a face-up count measured from the top. push adds a card on top, and moveTo
 * carries a packet from one pile to another and updates both counts.
 */
package game;

import com.qualafen.solitaire.model.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A pile of cards. Index 0 is the top card, drawn over the rest; the first faceUpCount cards,
 * counted from index 0, are face up.
 */
public class CardPile {
    private final ArrayList<Card> cards = new ArrayList<>();
    private int faceUpCount;

    public int size() {
        return cards.size();
    }

    // Null where the pile has no card at i.
    public Card getCard(int i) {
        // An index out of range, including any negative index or any index on an empty pile, gives
        // null instead of throwing.
        return i >= 0 && i < cards.size() ? cards.get(i) : null;
    }

    public int indexOf(Card card) {
        return cards.indexOf(card);
    }

    public int getFaceUpCount() {
        return faceUpCount;
    }

    public void setFaceUpCount(int faceUpCount) {
        this.faceUpCount = faceUpCount;
    }

    // Lays a card face up on top.
    public void push(Card card) {
        cards.add(0, card);
        // Every push raises the face-up count, so code that builds a face-down pile sets the count
        // afterwards, as deal and restore do.
        faceUpCount++;
    }

    /**
     * Moves the top count cards onto the top of target, in their order or turned over as a
     * packet. They land face up, or face down where only face-down cards lie (the stock).
     */
    public void moveTo(CardPile target, int count, boolean turned, boolean faceUp) {
        List<Card> top = cards.subList(0, count);
        List<Card> packet = new ArrayList<>(top);
        // Clearing the subList view removes those cards from this pile, while the copy keeps them.
        top.clear();
        if (turned) {
            Collections.reverse(packet);
        }
        target.cards.addAll(0, packet);
        // The packet counts against the face-up cards first, and max keeps the count from going
        // negative: a count of 1 after moving 3 becomes 0.
        faceUpCount = Math.max(0, faceUpCount - count);
        // Face up, the packet adds to the target's count; otherwise the whole target becomes face
        // down, with a count of 0.
        target.faceUpCount = faceUp ? target.faceUpCount + count : 0;
    }
}
