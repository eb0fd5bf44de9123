// Stand-in for the Kakao share SDK's feed template: the SDK is not served by any registry here.
// toJson() writes the template in the share intent the way the SDK's client sends it.
package com.kakao.sdk.template.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class FeedTemplate {
    private final Content content;
    private final List<Button> buttons;

    /**
     * itemContent and social are discarded here and never reach toJson, whereas the SDK's template
     * keeps and serializes them.
     */
    public FeedTemplate(Content content, Object itemContent, Object social, List<Button> buttons) {
        this.content = content;
        this.buttons = buttons;
    }

    private static JSONObject link(Link link) throws JSONException {
        if (link == null || link.webUrl == null || link.webUrl.isEmpty()) {
            throw new IllegalArgumentException("a link needs a web URL");
        }
        return new JSONObject().put("web_url", link.webUrl).put("mobile_web_url", link.mobileWebUrl);
    }

    public String toJson() throws JSONException {
        JSONArray buttonArray = new JSONArray();
        if (buttons != null) {
            for (Button button : buttons) {
                buttonArray.put(new JSONObject().put("title", button.title).put("link", link(button.link)));
            }
        }
        return new JSONObject().put("object_type", "feed")
                .put("content", new JSONObject().put("title", content.title).put("image_url", content.imageUrl).put("link", link(content.link)))
                .put("buttons", buttonArray).toString();
    }
}
