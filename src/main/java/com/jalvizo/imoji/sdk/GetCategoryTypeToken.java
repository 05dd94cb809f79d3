package com.jalvizo.imoji.sdk;

import com.google.gson.reflect.TypeToken;
import com.jalvizo.imoji.sdk.networking.responses.GetCategoryResponse;

/**
 * Gson type for parsing GetCategoryResponse. It keeps the ImojiApi2 it was created with.
 */
class GetCategoryTypeToken extends TypeToken<GetCategoryResponse> {
    final ImojiApi2 api;

    GetCategoryTypeToken(ImojiApi2 apiRequestQueue) {
        this.api = apiRequestQueue;
    }
}
