package com.syrorel.ilauncher;

import net.oauth.OAuthConsumer;
import net.oauth.OAuthServiceProvider;

/**
 * The consumer key and secret a request is signed with.
 */
public class OAuthCredentials extends OAuthConsumer {

    public OAuthCredentials(String callbackURL, String consumerKey, String consumerSecret, OAuthServiceProvider serviceProvider) {
        super(callbackURL, consumerKey, consumerSecret, serviceProvider);
    }
}
