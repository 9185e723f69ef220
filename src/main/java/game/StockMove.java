/*
 * Recycles the waste (pile 11) into the stock (pile 12) as one move; apply runs both collect
 * phases at once and discards the turned cards.
 */
package game;

import java.util.ArrayList;

/**
 * Turns the whole waste back into the stock, face down; its undo turns it back.
 */
public class StockMove extends Move {
    public StockMove(int lastIndex) {
        super(11, 12, lastIndex);
    }

    public void apply(GameState state, CardPile carry) {
        collectBefore(state, carry, new ArrayList<>());
        collectAfter(state, carry, new ArrayList<>());
    }
}
