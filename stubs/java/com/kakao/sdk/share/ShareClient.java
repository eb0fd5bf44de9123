// Stand-in for the Kakao share SDK's share client: the SDK is not served by any registry here.
// shareDefault() builds the share intent from the template and hands it back in a SharingResult, or the error.
package com.kakao.sdk.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kakao.sdk.share.model.SharingResult;
import com.kakao.sdk.template.model.FeedTemplate;

import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class ShareClient {
    private static final ShareClient instance = new ShareClient();

    public static ShareClient getInstance() {
        return instance;
    }

    /**
     * Calls back at once with a locally built intent, whereas the Kakao SDK first validates the
     * template with its server.
     */
    public void shareDefault(Context context, FeedTemplate template, Function2<? super SharingResult, ? super Throwable, Unit> callback) {
        try {
            Uri uri = new Uri.Builder().scheme("kakaolink").authority("send")
                    .appendQueryParameter("app_package", context.getPackageName())
                    .appendQueryParameter("template_json", template.toJson()).build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callback.invoke(new SharingResult(intent, Collections.emptyMap(), Collections.emptyMap()), null);
        } catch (Exception e) {
            callback.invoke(null, e);
        }
    }
}
