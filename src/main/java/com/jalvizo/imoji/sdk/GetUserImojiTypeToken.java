package com.jalvizo.imoji.sdk;

import com.google.gson.reflect.TypeToken;
import com.jalvizo.imoji.sdk.networking.responses.GetUserImojiResponse;

/**
 * Gson type for parsing GetUserImojiResponse. It keeps the ImojiApi2 it was created with.
 */
class GetUserImojiTypeToken extends TypeToken<GetUserImojiResponse> {
    final ImojiApi2 api;

    GetUserImojiTypeToken(ImojiApi2 apiRequestQueue) {
        this.api = apiRequestQueue;
    }
}
