/*
 * The fixed order of the constants gives each card's ordinal, which indexes MainActivity's arrays,
 * the drawable names and the saved game.
 */
package com.qualafen.solitaire.model;

/**
 * The 52 cards, ordinal = rank + suit * 13: rank 0 is the ace and 12 the king; suits are clubs,
 * diamonds, hearts and spades.
 */
public enum Card {
    CA, C2, C3, C4, C5, C6, C7, C8, C9, C10, CJ, CQ, CK,
    DA, D2, D3, D4, D5, D6, D7, D8, D9, D10, DJ, DQ, DK,
    HA, H2, H3, H4, H5, H6, H7, H8, H9, H10, HJ, HQ, HK,
    SA, S2, S3, S4, S5, S6, S7, S8, S9, S10, SJ, SQ, SK;

    public int getRank() {
        return ordinal() % 13;
    }

    public int getSuit() {
        return ordinal() / 13;
    }

    // Diamonds and hearts are red.
    public boolean isRed() {
        // Example: HQ has ordinal 37, which gives rank 11 and suit 2, so it is red.
        return getSuit() == 1 || getSuit() == 2;
    }
}
