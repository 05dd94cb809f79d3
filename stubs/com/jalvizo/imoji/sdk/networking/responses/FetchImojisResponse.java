// Stand-in for com.jalvizo.imoji.sdk.networking.responses.FetchImojisResponse (the rest of the Imoji SDK).
package com.jalvizo.imoji.sdk.networking.responses;

import com.jalvizo.imoji.sdk.Imoji;

import java.util.List;

/**
 * Parsed by Gson from {"success":true,"results":[IMOJI,...]}.
 */
public class FetchImojisResponse {
    private boolean success;
    private List<Imoji> results;

    public List<Imoji> getResults() {
        return results;
    }
}
