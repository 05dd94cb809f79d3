// Stand-in for com.facebook.GraphResponse (Facebook Android SDK): passed along with the answer, read by no one.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
