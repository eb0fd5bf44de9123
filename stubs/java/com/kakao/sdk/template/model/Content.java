// Stand-in for the Kakao share SDK's feed content: the SDK is not served by any registry here.
package com.kakao.sdk.template.model;

public class Content {
    final String title;
    final String imageUrl;
    final Link link;

    public Content(String title, String imageUrl, Link link) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.link = link;
    }
}
