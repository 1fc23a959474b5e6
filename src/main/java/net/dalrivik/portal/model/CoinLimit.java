package net.dalrivik.portal.model;

/**
 * A charge must be more than MIN coins; each coin costs Paging.countPerPage(gameDiv) peace.
 */
public class CoinLimit {
    static final int MIN = 0;
    private final int chargedCoin;

    public CoinLimit(int chargedCoin) {
        this.chargedCoin = chargedCoin;
    }

    public boolean isValid() {
        return chargedCoin > MIN;
    }

    public static int calculatePeaceCost(int chargedCoin, int gameDiv) {
        return chargedCoin * Paging.countPerPage(gameDiv);
    }
}
