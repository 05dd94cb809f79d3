// Stand-in for com.jalvizo.imoji.sdk.Callback (the rest of the Imoji SDK): the answer of an Imoji call.
package com.jalvizo.imoji.sdk;

public interface Callback<T, E> {

    void onSuccess(T result);

    void onFailure(E error);
}
