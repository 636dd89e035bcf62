package com.mideren.curation.settings.model;

import java.util.function.Function;

/**
 * The kinds of account the program posts to; an account holds its type's code, the constant's name.
 */
public enum AccountType {
    LINKEDIN("LinkedIn", account -> (String) account.getCredentials().get("user")),
    TUMBLR("Tumblr", account -> (String) account.getCredentials().get("blogName"));

    private final String name;
    private final Function<Account, String> describer;

    AccountType(String name, Function<Account, String> describer) {
        this.name = name;
        this.describer = describer;
    }

    public String getName() {
        return name;
    }

    public Function<Account, String> getDescriber() {
        return describer;
    }
}
