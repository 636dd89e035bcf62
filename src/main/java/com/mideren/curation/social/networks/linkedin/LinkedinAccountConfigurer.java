/*
 * Walks the user through a three-step OAuth 1 setup for a LinkedIn account, each step started from
 * the previous dialog's callback. Step one prompts for the consumer key, the consumer secret and
 * an account name, and stores them in fields. Step two gets a request token, opens the
 * authorization URL in the default browser and prompts for the code shown there. Step three
 * exchanges that code for an access token and hands all five values to credentialsConsumer. The
 * fields carry state between steps, so the steps only work in this order, starting from
 * createLinkedinCredentials.
 */
package com.mideren.curation.social.networks.linkedin;

import com.mideren.curation.CurationApp;
import com.mideren.curation.main.gui.DialogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.LinkedInApi;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class LinkedinAccountConfigurer {
    String consumerApiKey;
    String consumerApiSecret;
    String accessToken;
    String accessTokenSecret;
    String user;
    /**
     * Receives the finished map with keys consumerApiKey, consumerApiSecret, accessToken,
     * accessTokenSecret and user; the first four match the keys LinkedInPoster reads.
     */
    Consumer<Map<String, String>> credentialsConsumer;

    public LinkedinAccountConfigurer(Consumer<Map<String, String>> credentialsConsumer) {
        this.credentialsConsumer = credentialsConsumer;
    }

    public void createLinkedinCredentials() {
        runApplicationCredentialsStep();
    }

    private void runApplicationCredentialsStep() {
        // LinkedHashMap keeps the three labels in the order they are put.
        Map<String, String> labelsForKeys = new LinkedHashMap<>();
        labelsForKeys.put("consumerApiKey", "Consumer API key");
        labelsForKeys.put("consumerApiSecret", "Consumer API secret");
        labelsForKeys.put("user", "Account name (any)");
        DialogUtils.displayPrompter(
                labelsForKeys, Collections.emptyMap(),
                "LinkedIn account setup step 1",
                "Set up a LinkedIn application and enter it's consumer API key and secret,\n " +
                        "to display approval LinkedIn page, that will allow to connect your account with the LinkedIn application.\n" +
                        "You can reuse single application with multiple LinkedIn accounts.\n" +
                        "Going to the next step will open your default web browser.\n" +
                        "In the account name type whatever you want to name this account.",
                "Next step",
                enteredValues -> {
                    consumerApiKey = enteredValues.get("consumerApiKey");
                    consumerApiSecret = enteredValues.get("consumerApiSecret");
                    user = enteredValues.get("user");
                    // Step two is started only from this callback, after the fields are set,
                    // because it builds the service from them.
                    runApplicationApprovalInBrowserStep();
                }
        );

    }

    private void runApplicationApprovalInBrowserStep() {
        OAuthService service = new ServiceBuilder()
                .provider(LinkedInApi.withScopes("r_basicprofile", "w_share"))
                .apiKey(consumerApiKey)
                .apiSecret(consumerApiSecret)
                .build();

        // The same service and request token are passed to step three, which needs both to
        // exchange the verifier code.
        Token requestToken = service.getRequestToken();
        String authUrl = service.getAuthorizationUrl(requestToken);
        CurationApp.getCachedHostServices().showDocument(authUrl);

        Map<String, String> labelsForKeys = new HashMap<>();
        labelsForKeys.put("code", "Code");

        DialogUtils.displayPrompter(
                labelsForKeys, Collections.emptyMap(),
                "LinkedIn account setup step 2",
                "Default web browser has been opened with LinkedIn approval dialog.\n" +
                        "Once you approve application, the authorization code will be displayed on the web browser.\n" +
                        "Please paste the code here.",
                "Next step",
                enteredValues -> runCodeToAccessTokenConversionStep(enteredValues.get("code"), service, requestToken)
        );
    }

    private void runCodeToAccessTokenConversionStep(String code, OAuthService service, Token requestToken) {
        try {
            Token token = service.getAccessToken(requestToken, new Verifier(code));
            accessToken = token.getToken();
            accessTokenSecret = token.getSecret();
            Map<String, String> credentials = new HashMap<>();
            credentials.put("consumerApiKey", consumerApiKey);
            credentials.put("consumerApiSecret", consumerApiSecret);
            credentials.put("accessToken", accessToken);
            credentials.put("accessTokenSecret", accessTokenSecret);
            credentials.put("user", user);
            credentialsConsumer.accept(credentials);
        } catch (Exception e) {
            // If the exchange fails, the user sees the error message as a warning and the
            // credentials are not built.
            DialogUtils.showWarning(e.getMessage());
            e.printStackTrace();
        }
    }
}
