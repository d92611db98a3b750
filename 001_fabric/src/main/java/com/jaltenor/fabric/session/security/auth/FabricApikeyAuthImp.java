/*
 * Looks up the ApikeyInfo for an API key through SecurityDao, throwing IllegalArgumentException
 * when TextUtils.isEmpty reports the key empty or when no record exists for it.
 */
package com.jaltenor.fabric.session.security.auth;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.shared.TextUtils;
import com.jaltenor.fabric.authentication.ApikeyAuth;
import com.jaltenor.fabric.authentication.ApikeyInfo;

public class FabricApikeyAuthImp implements ApikeyAuth {

    @Override
    public ApikeyInfo get(String apikey) {
        if (TextUtils.isEmpty(apikey))
            throw new IllegalArgumentException("Apikey is null");

        // The message for an unknown key includes the key text itself.
        return SecurityDao.getApikeyInfo(apikey).orElseThrow(() -> new IllegalArgumentException(String.format("Apikey '%s' does not exist", apikey)));
    }
}
