/*
 * Stores one string in preferences under a single key, after encoding it in the configured way:
 * unchanged, as Base64 text, or as a Base64 SHA-256 hash. storeValue encodes and writes the value,
 * and it clears the entry when the encoded result is empty. matchesValue encodes a candidate the
 * same way and compares it with the stored text, which also works for the one-way hash. Null and
 * empty inputs are both treated as the empty string.
 */
package com.milerio.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.milerio.android.preference.CommonKeys;
import com.milerio.android.preference.DefaultedPreferences;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *  Generic class for storing values using different encoding algorithms
 */
public class EncodedValueStore {

    private static final Charset utf8Charset = StandardCharsets.UTF_8;

    /**
     * The first getInstance call fixes the context and the encoding, and later calls return that
     * same instance.
     */
    private static EncodedValueStore instance = null;

    protected DefaultedPreferences store;

    /**
     * The field is protected, so a subclass can point the store at another preference key.
     */
    protected String key = CommonKeys.password;

    private Encoding encoding;

    public enum Encoding {
        NONE,
        BASE64,
        SHA256
    }

    public EncodedValueStore(DefaultedPreferences store, Encoding encoding) {
        this.store = store;
        this.encoding = encoding;
    }

    public EncodedValueStore(Context context, Encoding encoding) {
        this(new DefaultedPreferences(context, true), encoding);
    }

    public static EncodedValueStore getInstance(Context context, Encoding encoding) {
        if (instance == null) {
            instance = new EncodedValueStore(context, encoding);
        }
        return instance;
    }

    public boolean matchesValue(String value) {
        String encoded = this.encode(value);
        String current = this.loadValue();
        // An empty or null candidate matches only an empty stored value. Because loadValue
        // defaults to "", an unset key also matches an empty candidate.
        if (TextUtils.isEmpty(encoded)) {
            return TextUtils.isEmpty(current);
        } else {
            return encoded.equals(current);
        }
    }

    public void storeValue(String value) {
        this.saveEncoded(this.encode(value));
    }

    public void clearValue() {
        this.store.putString3(key, "");
    }

    public String loadValue() {
        return this.store.getString2(key, "");
    }

    // internal

    private void saveEncoded(String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            this.clearValue();
        } else {
            this.store.putString3(key, encoded);
        }
    }

    @SuppressLint("GetInstance")
    private String encode(String value) {
        if (TextUtils.isEmpty(value)) {
            value = "";
        } else {
            switch (this.encoding) {
                case NONE:
                    break;
                case BASE64:
                    // Base64.DEFAULT adds line breaks, including a trailing one, while the hash
                    // branch uses NO_WRAP. Comparisons stay consistent because matchesValue runs
                    // the same branch.
                    value = Base64.encodeToString(value.getBytes(EncodedValueStore.utf8Charset), Base64.DEFAULT);
                    break;
                case SHA256:
                    try {
                        MessageDigest sha = MessageDigest.getInstance("SHA-256");
                        byte[] digest = sha.digest(value.getBytes(EncodedValueStore.utf8Charset));
                        // The 32-byte digest becomes 44 Base64 characters with no line breaks.
                        value = Base64.encodeToString(digest, Base64.NO_WRAP);
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException("Missing algorithm");
                    }
                    break;
                default:
                    throw new RuntimeException("Encoding not implemented");
            }
        }
        return value;
    }
}
