// Stand-in for the app-indexing service's user action: the indexing SDK is not served by any registry here.
package com.google.firebase.appindexing;

public class Action {
    public final String name;
    public final String url;

    public Action(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
