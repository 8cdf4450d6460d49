package com.syrorel.ilauncher;

import net.oauth.OAuthAccessor;

/**
 * Builds OAuth 1.0 signed request messages for the credentials.
 */
public class OAuthSigner extends OAuthAccessor {

    public OAuthSigner(OAuthCredentials credentials) {
        super(credentials);
    }
}
