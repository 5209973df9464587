// Stand-in for Huawei AppGallery Connect's services configuration (not served): fromContext reads
// the app's agconnect-services.json asset, null when the app has none, and getString walks a
// "section/key" path of it.
package com.huawei.agconnect.config;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AGConnectServicesConfig {

    private JSONObject config;

    public AGConnectServicesConfig fromContext(Context context) {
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
