/*
 * Returns the stored secret key for a username from SecurityDao and never returns null: an empty
 * name or a missing key raises IllegalArgumentException instead.
 */
package com.jaltenor.fabric.session.security.auth;

import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.shared.TextUtils;
import com.jaltenor.fabric.authentication.UsernameSecretKey;

public class UsernameSecretKeyImp implements UsernameSecretKey{

    @Override
    public String get(String username) {
        if (TextUtils.isEmpty(username)) {
            throw new IllegalArgumentException("username is empty or null.");
        }

        String secretKey = SecurityDao.getUsernameSecretkey(username);
        // A null result covers both an unknown user and a user without a key, and both get the
        // same message.
        if (secretKey == null) {
            throw new IllegalArgumentException(String.format("User '%s' was not found or has no permissions", username));
        }

        return secretKey;
    }
}
