/*
 * Hands an add-to-collection response to the parent callback handler, then, only when the response
 * is non-null and successful, sends a broadcast with a sync action and external category through
 * the api's context.
 */
package com.jalvizo.imoji.sdk;

import android.content.Intent;

import com.jalvizo.imoji.sdk.networking.responses.AddImojiToCollectionResponse;

class AddImojiToCollectionCallback extends ImojiApi.ApiCallback<AddImojiToCollectionResponse, String> {
    final ImojiApi api;

    AddImojiToCollectionCallback(ImojiApi api, Callback<String, String> objectCallback) {
        super(objectCallback);
        this.api = api;
    }

    @Override
    public void onResult(Exception ex, AddImojiToCollectionResponse result) {
        super.onResult(ex, result);
        // A null result or an unsuccessful response sends no broadcast.
        if (result != null && result.isSuccess()) {
            Intent intent = new Intent();
            intent.setAction("com.jalvizo.imoji.external.SYNC");
            intent.addCategory("com.jalvizo.imoji.category.EXTERNAL_CATEGORY");
            this.api.context.sendBroadcast(intent);
        }
    }
}
