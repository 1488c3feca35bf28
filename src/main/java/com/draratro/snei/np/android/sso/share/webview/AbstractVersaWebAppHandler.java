/*
 * Holds a pair of URIs plus static groups of anchored host regexes, each for a fixed host prefix
 * under three parent domains. Each group matches a bare host such as "account.<domain>" or one
 * with any number of extra labels between the prefix and the domain.
 */
package com.draratro.snei.np.android.sso.share.webview;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class AbstractVersaWebAppHandler {

    public final Uri primaryUri;
    public final Uri secondaryUri;

    public AbstractVersaWebAppHandler(Uri primaryUri, Uri secondaryUri) {
        this.primaryUri = primaryUri;
        this.secondaryUri = secondaryUri;
    }

    /**
     * Has no methods, so a pattern list on an instance of this type is reachable only through that
     * instance's own anonymous class, not through this interface.
     */
    private static interface HostPatternSource {
    }

    /**
     * A private constructor and the single static instance below make this the only account-prefix
     * pattern list; its list is public and mutable.
     */
    private static final class AccountHostPatterns {

        public final List<Pattern> patterns = new ArrayList<Pattern>();

        private AccountHostPatterns() {
            // Patterns are anchored and escape the dots, so they must match the whole host. Each
            // extra label excludes dots and '/', '?', '#'. For example "account.x.ralverio.com"
            // matches, but nothing may follow ".com".
            patterns.add(Pattern
                    .compile("^account\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern
                    .compile("^account\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
        }

    }

    /**
     * The instance initializer fills the list when this field is initialized during class
     * initialization. It covers the auth.api, account and id prefixes for each domain, nine
     * patterns, plus one exact host.
     */
    public static HostPatternSource allowedHostPatterns = new HostPatternSource() {

        public final List<Pattern> patterns = new ArrayList<Pattern>();

        {
            patterns.add(Pattern
                    .compile("^auth\\.api\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern
                    .compile("^auth\\.api\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));

            patterns.add(Pattern
                    .compile("^account\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern
                    .compile("^account\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
            
            patterns.add(Pattern
                    .compile("^id\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern
                    .compile("^id\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
            
            // Unlike the others, this allows no extra labels; only this exact host matches.
            patterns.add(Pattern.compile("^cert\\.vno\\.co\\.kr$"));
        }

    };
    
    /**
     * Carries no patterns at all.
     */
    public static HostPatternSource noopHandler = new HostPatternSource() {
    };

    public static final AccountHostPatterns accountHostPatterns = new AccountHostPatterns();

}
