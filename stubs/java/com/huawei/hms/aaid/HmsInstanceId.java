// Stand-in for Huawei Mobile Services' push token provider (not served, and HMS Core is a device
// service that is not rebuilt): it makes one token per app id and keeps it, and refuses on a device
// without HMS Core or without an app id.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context.getApplicationContext());
    }

    public String getToken(String appId, String scope) throws ApiException {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new ApiException("HMS Core is not installed");
        }
        if (appId == null || appId.isEmpty()) {
            throw new ApiException("No app id");
        }

        SharedPreferences tokens = context.getSharedPreferences("HmsInstanceId", Context.MODE_PRIVATE);
        String token = tokens.getString(appId + "/" + scope, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.edit().putString(appId + "/" + scope, token).apply();
        }
        return token;
    }
}
