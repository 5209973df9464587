// Stand-in for Huawei AppGallery Connect's services configuration (not served, and named here as
// the SDK names it): a(context) reads the app's agconnect-services.json asset, null when the app
// has none, and getString walks a "section/key" path of it.
package h.g.a;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class e_2 {

    private JSONObject config;

    public e_2 a(Context context) {
        try (InputStream input = context.getAssets().open("agconnect-services.json")) {
            config = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            return this;
        } catch (Exception e) {
            return null;
        }
    }

    public String getString(String path) {
        JSONObject section = config;
        String[] keys = path.split("/");
        for (int i = 0; i < keys.length - 1 && section != null; i++) {
            section = section.optJSONObject(keys[i]);
        }
        return section == null ? null : section.optString(keys[keys.length - 1], null);
    }
}
