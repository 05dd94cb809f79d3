package com.jalvizo.imoji.sdk;

import com.google.gson.reflect.TypeToken;
import com.jalvizo.imoji.sdk.networking.responses.GetAuthTokenResponse;

/**
 * Gson type for parsing GetAuthTokenResponse. It keeps the ImojiApi it was created with.
 */
class GetAuthTokenTypeToken extends TypeToken<GetAuthTokenResponse> {
    final ImojiApi api;

    GetAuthTokenTypeToken(ImojiApi api) {
        this.api = api;
    }
}
