package com.jalvizo.imoji.sdk;

import com.google.gson.reflect.TypeToken;
import com.jalvizo.imoji.sdk.networking.responses.GetAuthTokenResponse;

/**
 * Gson type for parsing GetAuthTokenResponse. It keeps the ImojiApi2 it was created with.
 */
class GetAuthTokenTypeToken extends TypeToken<GetAuthTokenResponse> {
    final ImojiApi2 api;

    GetAuthTokenTypeToken(ImojiApi2 apiRequestQueue) {
        this.api = apiRequestQueue;
    }
}
