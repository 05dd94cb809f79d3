package com.jalvizo.imoji.sdk;

import com.google.gson.reflect.TypeToken;
import com.jalvizo.imoji.sdk.networking.responses.GetCategoryResponse;

/**
 * Gson type for parsing GetCategoryResponse. It keeps the ImojiApi it was created with.
 */
class GetCategoryTypeToken extends TypeToken<GetCategoryResponse> {
    final ImojiApi api;

    GetCategoryTypeToken(ImojiApi api) {
        this.api = api;
    }
}
