package com.jalvizo.imoji.sdk;

import com.google.gson.reflect.TypeToken;
import com.jalvizo.imoji.sdk.networking.responses.GetUserImojiResponse;

/**
 * Gson type for parsing GetUserImojiResponse. It keeps the ImojiApi it was created with.
 */
class GetUserImojiTypeToken extends TypeToken<GetUserImojiResponse> {
    final ImojiApi api;

    GetUserImojiTypeToken(ImojiApi api) {
        this.api = api;
    }
}
