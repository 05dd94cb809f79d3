// Stand-in for com.jalvizo.imoji.sdk.networking.responses.GetUserImojiResponse (the rest of the Imoji SDK).
package com.jalvizo.imoji.sdk.networking.responses;

/**
 * Named by its Gson type token only: no request of the app gets this answer, so it holds no fields.
 */
public class GetUserImojiResponse {
}
