package com.jalvizo.imoji.sdk;

import com.google.gson.reflect.TypeToken;
import com.jalvizo.imoji.sdk.networking.responses.AddImojiToCollectionResponse;

/**
 * Gson type for parsing AddImojiToCollectionResponse. It keeps the ImojiApi2 it was created with.
 */
class AddImojiToCollectionTypeToken extends TypeToken<AddImojiToCollectionResponse> {
    final ImojiApi2 api;

    AddImojiToCollectionTypeToken(ImojiApi2 apiRequestQueue) {
        this.api = apiRequestQueue;
    }
}
