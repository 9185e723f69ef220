/*
 * A move records its source, its target and how many cards go (lastIndex + 1), and whether it
 * turned up a tableau card. It is applied in two halves, collectBefore then collectAfter, and
 * undone with collectUndoBefore then collectUndoAfter. Between the halves, the cards sit in a
 * carry pile the caller supplies, and each half adds the cards it turns over to flips. toString
 * and parse give the saved form, which keeps the uncovered flag, so an undo after a restore still
 * turns the card back.
 */
package game;

import com.qualafen.solitaire.model.Card;

import java.util.List;

/**
 * Moves cards 0..lastIndex of the source pile onto the target pile. The collect calls apply it to
 * the state, or take it back, in two steps; the pile handed from one step to the next carries the
 * moved cards, and each step lists the cards that turn over in it.
 */
public class Move {
    private final int sourceIndex;
    private final int targetIndex;
    private final int lastIndex;
    // Whether the move turned up the tableau card that it uncovered.
    private boolean uncovered;

    public Move(int sourceIndex, int targetIndex, int lastIndex) {
        this.sourceIndex = sourceIndex;
        this.targetIndex = targetIndex;
        this.lastIndex = lastIndex;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    // Cards to or from the stock turn over, as a packet.
    private boolean turns() {
        return sourceIndex == 12 || targetIndex == 12;
    }

    private void listTurned(CardPile carry, List<Card> flips) {
        // Nothing is listed unless the move touches the stock; then every card in the carry counts
        // as turned.
        for (int i = 0; turns() && i < carry.size(); i++) {
            flips.add(carry.getCard(i));
        }
    }

    // Takes the cards from the source; cards drawn from the stock turn face up with the slide.
    public void collectBefore(GameState state, CardPile carry, List<Card> flips) {
        // For stock moves the packet reverses: with A, B, C on top of the stock and lastIndex 2,
        // the carry gets C, B, A, so C ends on top of the waste.
        state.getPile(sourceIndex).moveTo(carry, lastIndex + 1, turns(), true);
        listTurned(carry, flips);
    }

    // Lays the cards on the target, then turns up the tableau card that the move uncovered.
    public void collectAfter(GameState state, CardPile carry, List<Card> flips) {
        // The cards are laid without another reversal; landing on the stock leaves the whole stock
        // face down.
        carry.moveTo(state.getPile(targetIndex), carry.size(), false, targetIndex != 12);
        CardPile source = state.getPile(sourceIndex);
        // Only a tableau that still has cards and none face up gets its new top card turned up.
        if (GameState.isTableau(sourceIndex) && source.size() > 0 && source.getFaceUpCount() == 0) {
            source.setFaceUpCount(1);
            flips.add(source.getCard(0));
            uncovered = true;
        }
    }

    // Turns the uncovered card face down again, then takes the cards back from the target.
    public void collectUndoBefore(GameState state, CardPile carry, List<Card> flips) {
        CardPile source = state.getPile(sourceIndex);
        if (uncovered) {
            // Runs before the cards come back, while the uncovered card is still the source's top.
            source.setFaceUpCount(source.getFaceUpCount() - 1);
            flips.add(source.getCard(0));
            uncovered = false;
        }
        // Takes the same lastIndex + 1 cards off the target's top, reversing them again for stock
        // moves so their first order returns.
        state.getPile(targetIndex).moveTo(carry, lastIndex + 1, turns(), true);
    }

    // Lays the cards back on the source; cards going back to the stock turn face down.
    public void collectUndoAfter(GameState state, CardPile carry, List<Card> flips) {
        // Listed before the cards are laid, while they are still in the carry.
        listTurned(carry, flips);
        carry.moveTo(state.getPile(sourceIndex), carry.size(), false, sourceIndex != 12);
    }

    // The saved form, read back by parse.
    @Override
    public String toString() {
        return sourceIndex + ":" + targetIndex + ":" + lastIndex + ":" + uncovered;
    }

    static Move parse(String saved) {
        String[] parts = saved.split(":");
        int source = Integer.parseInt(parts[0]);
        int target = Integer.parseInt(parts[1]);
        int lastIndex = Integer.parseInt(parts[2]);
        // Only a recycle moves cards from the waste to the stock.
        Move move = source == 11 && target == 12 ? new StockMove(lastIndex) : new Move(source, target, lastIndex);
        move.uncovered = Boolean.parseBoolean(parts[3]);
        return move;
    }
}
