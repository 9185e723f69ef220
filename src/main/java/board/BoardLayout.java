/*
 * Computes the pixel place of each of the thirteen piles from the board's size and answers hit
 * tests against those places. The constructor splits the width into seven columns and sizes the
 * card from the smaller of the column and the height. It fills positions in pile order, so index i
 * matches GameState's pile numbers. The spacings and stack offsets all derive from cardSize, and
 * pileAt walks positions in that same order. A new instance is needed whenever the board's size
 * changes.
 */
package board;

import android.graphics.Point;

import game.CardPile;
import game.GameState;

/**
 * Where the piles lie on a board of the given size: the foundations, the waste and the stock on
 * the top row, the seven tableaux below. positions[i] is the place of pile i.
 */
public class BoardLayout {
    public final Point[] positions = new Point[13];
    public final Point stockPosition;
    public final Point cardSize;

    public BoardLayout(int width, int height) {
        int column = width / 7;
        // A card is 4:3; a tableau of 6 face-down and 13 face-up cards still fits the height.
        int cardWidth = Math.min(column * 9 / 10, height / 8);
        cardSize = new Point(cardWidth, cardWidth * 4 / 3);
        // The margin centres the card in its column: (100 - 90) / 2 = 5.
        int margin = (column - cardWidth) / 2;
        for (int i = 0; i < positions.length; i++) {
            // Foundations in columns 0-3, tableaux in 0-6, the waste in 5 and the stock in 6.
            int col = i < 4 ? i : i < 11 ? i - 4 : i - 6;
            int row = GameState.isTableau(i) ? 1 : 0;
            // Rows lie a card and a quarter apart, and the top row starts an eighth of a card
            // down; with 120-pixel cards, row 0 sits at 15 and row 1 at 165.
            positions[i] = new Point(col * column + margin, cardSize.y / 8 + row * cardSize.y * 5 / 4);
        }
        stockPosition = positions[12];
    }

    public int getFaceUpSpacing() {
        return cardSize.y / 4;
    }

    public int getFaceDownSpacing() {
        return cardSize.y / 8;
    }

    // The draw-three waste spreads a third of a card to each side.
    public int getWasteSpacing() {
        return cardSize.x / 3;
    }

    /**
     * The y offset of the card at index i from the pile's position: the spacing of each card
     * below it. Negative indexes are places above the top card, face up.
     */
    public int getStackOffset(CardPile pile, int i) {
        int offset = 0;
        // Adds one spacing for each index after i up to the end, using face-up spacing while that
        // index is under the face-up count; with 120-pixel cards, a 5-card pile with 2 face up and
        // i = 0 gives 30 + 15 * 3 = 75.
        for (int n = i + 1; n < pile.size(); n++) {
            offset += n < pile.getFaceUpCount() ? getFaceUpSpacing() : getFaceDownSpacing();
        }
        return offset;
    }

    // The pile under a point, a tableau reaching down to the bottom, or -1.
    public int pileAt(float x, float y) {
        for (int i = 0; i < positions.length; i++) {
            Point p = positions[i];
            // A tableau has no lower edge here, so any point in its column below its top edge hits
            // it; the top row needs the point within one card.
            if (x >= p.x && x < p.x + cardSize.x && y >= p.y && (GameState.isTableau(i) || y < p.y + cardSize.y)) {
                return i;
            }
        }
        return -1;
    }
}
