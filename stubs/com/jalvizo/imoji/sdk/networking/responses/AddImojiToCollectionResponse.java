// Stand-in for com.jalvizo.imoji.sdk.networking.responses.AddImojiToCollectionResponse (the rest of the Imoji SDK).
package com.jalvizo.imoji.sdk.networking.responses;

/**
 * Parsed by Gson from {"success":true|false}.
 */
public class AddImojiToCollectionResponse {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
