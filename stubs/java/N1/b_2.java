// Stand-in for the Kakao share SDK's share client: the SDK is not served by any registry here.
// d() builds the share intent from the template and hands it back in a SharingResult, or the error.
package N1;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import B2.p_2;
import com.kakao.sdk.share.model.SharingResult;
import com.kakao.sdk.template.model.FeedTemplate;

import java.util.Collections;

public class b_2 {
    private static final b_2 instance = new b_2();

    public static b_2 b() {
        return instance;
    }

    public void d(Context context, FeedTemplate template, p_2 callback) {
        try {
            Uri uri = new Uri.Builder().scheme("kakaolink").authority("send")
                    .appendQueryParameter("app_package", context.getPackageName())
                    .appendQueryParameter("template_json", template.toJson()).build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callback.g(new SharingResult(intent, Collections.emptyMap(), Collections.emptyMap()), null);
        } catch (Exception e) {
            callback.g(null, e);
        }
    }
}
