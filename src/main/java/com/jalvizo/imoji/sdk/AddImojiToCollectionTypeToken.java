package com.jalvizo.imoji.sdk;

import com.google.gson.reflect.TypeToken;
import com.jalvizo.imoji.sdk.networking.responses.AddImojiToCollectionResponse;

/**
 * Gson type for parsing AddImojiToCollectionResponse. It keeps the ImojiApi it was created with.
 */
class AddImojiToCollectionTypeToken extends TypeToken<AddImojiToCollectionResponse> {
    final ImojiApi api;

    AddImojiToCollectionTypeToken(ImojiApi api) {
        this.api = api;
    }
}
