/*
 * Publishes a post to a Tumblr blog as a quote post through the Jumblr client. The credentials
 * come from the account's credentials map under the same four key names the LinkedIn code uses,
 * and the target blog comes from blogName. The client gets the access token before the post is
 * created and saved.
 */
package com.mideren.curation.social.networks.tumblr;

import com.mideren.curation.contentbuilder.model.Post;
import com.mideren.curation.settings.model.Account;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.types.QuotePost;

import java.util.function.Consumer;

public class TumblrPoster {
    public static void post(Post post, Account account, Consumer<String> statusUpdater) throws InstantiationException, IllegalAccessException {
        statusUpdater.accept("Loading credentials");
        String consumerApiKey = (String) account.getCredentials().get("consumerApiKey");
        String consumerApiSecret = (String) account.getCredentials().get("consumerApiSecret");
        String accessToken = (String) account.getCredentials().get("accessToken");
        String accessTokenSecret = (String) account.getCredentials().get("accessTokenSecret");
        String blogName = (String) account.getCredentials().get("blogName");

        JumblrClient client = new JumblrClient(consumerApiKey, consumerApiSecret);
        client.setToken(accessToken, accessTokenSecret);

        statusUpdater.accept("Posting...");
        QuotePost quotePost = client.newPost(blogName, QuotePost.class);
        // The quote text is the title, then ", ", then the HTML content.
        quotePost.setText(post.getTitle() +", "+post.getHtmlContent());
        quotePost.save();
        statusUpdater.accept("Posted");
    }
}
