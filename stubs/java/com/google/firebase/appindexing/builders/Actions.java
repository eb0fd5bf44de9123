// Stand-in for the app-indexing service's action builder: the indexing SDK is not served by any registry here.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {
    public static Action newView(String title, String url) {
        return new Action(title, url);
    }
}
