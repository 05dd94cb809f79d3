package com.jalvizo.imoji.sdk;

import com.google.gson.reflect.TypeToken;
import com.jalvizo.imoji.sdk.networking.responses.FetchImojisResponse;

/**
 * Gson type for parsing FetchImojisResponse. It keeps the ImojiApi2 it was created with.
 */
class FetchImojisTypeToken extends TypeToken<FetchImojisResponse> {
    final ImojiApi2 api;

    FetchImojisTypeToken(ImojiApi2 apiRequestQueue) {
        this.api = apiRequestQueue;
    }
}
