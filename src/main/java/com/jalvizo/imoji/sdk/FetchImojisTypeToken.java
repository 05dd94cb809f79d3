package com.jalvizo.imoji.sdk;

import com.google.gson.reflect.TypeToken;
import com.jalvizo.imoji.sdk.networking.responses.FetchImojisResponse;

/**
 * Gson type for parsing FetchImojisResponse. It keeps the ImojiApi it was created with.
 */
class FetchImojisTypeToken extends TypeToken<FetchImojisResponse> {
    final ImojiApi api;

    FetchImojisTypeToken(ImojiApi api) {
        this.api = api;
    }
}
