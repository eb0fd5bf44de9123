// Stand-in for the Kakao share SDK's template button: the SDK is not served by any registry here.
package com.kakao.sdk.template.model;

public class Button {
    final String title;
    final Link link;

    public Button(String title, Link link) {
        this.title = title;
        this.link = link;
    }
}
