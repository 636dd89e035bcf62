/*
 * Holds one social network account: a random id, its AccountType's constant name and a credential
 * map. The no-argument constructor and setters serve JSON reading, where the stored id replaces
 * the random one.
 */
package com.mideren.curation.settings.model;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A social network account: its type's code and the credentials its poster reads. Stored as JSON.
 */
public class Account {
    /**
     * A new id per instance; SettingsService names the account's file after it.
     */
    private String id = UUID.randomUUID().toString();
    private String accountTypeCode;
    private Map<String, Object> credentials = new HashMap<>();

    public Account() {
    }

    /**
     * Credentials are copied into the account's own HashMap, so callers may pass an immutable map.
     */
    public Account(AccountType accountType, Map<String, ?> credentials) {
        this.accountTypeCode = accountType.name();
        this.credentials.putAll(credentials);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccountTypeCode() {
        return accountTypeCode;
    }

    public void setAccountTypeCode(String accountTypeCode) {
        this.accountTypeCode = accountTypeCode;
    }

    public Map<String, Object> getCredentials() {
        return credentials;
    }

    /**
     * Replaces the map without copying, unlike the constructor.
     */
    public void setCredentials(Map<String, Object> credentials) {
        this.credentials = credentials;
    }
}
