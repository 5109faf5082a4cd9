// Stand-in for Vault's economy API (not served by any registry here): only the members AsyncRTP calls.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE }

    public final ResponseType type;

    /**
     * Takes only the type; Vault's response also carries the amount, the balance and an error
     * message.
     */
    public EconomyResponse(ResponseType type) {
        this.type = type;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
