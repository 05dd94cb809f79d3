// Stand-in for com.jalvizo.imoji.sdk.Imoji (the rest of the Imoji SDK): one Imoji as the service answers it.
package com.jalvizo.imoji.sdk;

import java.util.List;

/**
 * Parsed by Gson from {"imojiId":..,"tags":[..],"thumbnailUrl":..}.
 */
public class Imoji {
    private String imojiId;
    private List<String> tags;
    private String thumbnailUrl;

    public String getImojiId() {
        return imojiId;
    }

    public List<String> getTags() {
        return tags;
    }

    String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
