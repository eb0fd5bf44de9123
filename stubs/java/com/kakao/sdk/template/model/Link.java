// Stand-in for the Kakao share SDK's template link: the SDK is not served by any registry here.
package com.kakao.sdk.template.model;

public class Link {
    final String webUrl;
    final String mobileWebUrl;

    public Link(String webUrl, String mobileWebUrl) {
        this.webUrl = webUrl;
        this.mobileWebUrl = mobileWebUrl;
    }
}
