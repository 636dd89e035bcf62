/*
 * Posts a share to LinkedIn's v1 shares endpoint with OAuth 1 credentials stored on an account.
 * post reads four credential strings from the account's credentials map and builds a scribe OAuth
 * service. It then serializes a LinkedInPostJson into the request body with Jackson, signs the
 * request with the stored access token and sends it, reporting each stage through statusUpdater.
 * The nested JSON classes are read only through their getters, which Jackson uses to write a
 * comment field and a visibility object with a code field.
 */
package com.mideren.curation.social.networks.linkedin;

import com.mideren.curation.settings.model.Account;

import java.io.IOException;
import java.util.function.Consumer;

import org.codehaus.jackson.map.ObjectMapper;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.LinkedInApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class LinkedInPoster {
    public static class LinkedInPostJson {

        private final String comment;
        private final LinkedInPostVisibilityJson visibility = new LinkedInPostVisibilityJson();

        public LinkedInPostJson(String comment) {
            this.comment = comment;
        }

        public String getComment() {
            return comment;
        }
        public LinkedInPostVisibilityJson getVisibility() {
            return visibility;
        }
    }

    public static class LinkedInPostVisibilityJson {
        public String getCode() {
            return code;
        }
        /**
         * code is fixed at "anyone" and has no setter, so every share is serialized with that
         * visibility.
         */
        private String code = "anyone";
    }


    public static void post(String title, String description, String url, Account account, Consumer<String> statusUpdater) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        statusUpdater.accept("Loading credentials");
        String consumerApiKey = (String) account.getCredentials().get("consumerApiKey");
        String consumerApiSecret = (String) account.getCredentials().get("consumerApiSecret");
        String accessToken = (String) account.getCredentials().get("accessToken");
        String accessTokenSecret = (String) account.getCredentials().get("accessTokenSecret");

        statusUpdater.accept("Building LinkedIn API");
        OAuthService service = new ServiceBuilder()
                .provider(LinkedInApi.withScopes("r_basicprofile", "w_share"))
                .apiKey(consumerApiKey)
                .apiSecret(consumerApiSecret)
                .build();

        statusUpdater.accept("Posting share");
        OAuthRequest request = new OAuthRequest(Verb.POST, "https://api.linkedin.com/v1/people/~/shares?format=json");
        // The comment joins the parts with "," then ", ": title "A", description "B" and url "u"
        // give "A,B, u".
        String payload = mapper.writeValueAsString(new LinkedInPostJson(title + "," + description + ", " + url));
        request.addPayload(payload);
        request.setConnectionKeepAlive(false);
        request.addHeader("Content-Length", Integer.toString(payload.length()));
        request.addHeader("Content-Type", "application/json");
        service.signRequest(new Token(accessToken, accessTokenSecret), request);
        Response response = request.send();
        // Codes up to 210 count as success, so 201 passes and 401 throws; the body is printed only
        // on success.
        if (response.getCode() > 210) {
            throw new RuntimeException("Response code: "+response.getCode());
        }
        System.out.println(response.getBody());
    }
}
