package com.milerio.android.vending.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.milerio.commons.logger.Logger2;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Signature verifier.
 */
class SignatureVerifier {
    /**
     * Logger.
     */
    protected static Logger2 logger = BillingEnvironment.logger;

    /**
     * Verify data integrity.
     *
     * @param base64PublicKey  Base64 public key
     * @param signedData       Signed data
     * @param encodedSignature Encoded signature
     *
     * @return Integrity flag
     */
    static boolean verifyPurchase(final String base64PublicKey, final String signedData, final String encodedSignature) {
        logger.debug("-- verifyPurchase: base64PublicKey=%s", base64PublicKey);
        logger.debug("--                 signedData=%s", signedData);
        logger.debug("--                 signature=%s", encodedSignature);

        // Null or empty inputs fail here, so an empty key never reaches the key parser.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(encodedSignature)) {
            logger.warn("-- Purchase verification failed: missing data.");
            return false;
        }

        // A malformed key does not yield false. generatePublicKey throws IllegalArgumentException,
        // which propagates to the caller.
        PublicKey key = generatePublicKey(base64PublicKey);
        return verifySignature(key, signedData, encodedSignature);
    }

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     *
     * @return Public key
     */
    private static PublicKey generatePublicKey(final String encodedPublicKey) {
        logger.debug("-- generatePublicKey: encodedPublicKey=%s", encodedPublicKey);

        try {
            // Bad Base64 in the key makes decode throw IllegalArgumentException, which is not
            // caught here either.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide RSA, so its absence is treated as unrecoverable
            // rather than as a failed check.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            // The key could not be decoded.
            logger.error("-- Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed signature on the data.  Returns true if the data is
     * correctly signed.
     *
     * @param publicKey        Public key associated with the developer account
     * @param signedData       Signed data from server
     * @param encodedSignature Encoded server signature
     *
     * @return Integrity flag
     */
    private static boolean verifySignature(final PublicKey publicKey, final String signedData, final String encodedSignature) {
        logger.debug("-- verify: publicKey=%s", publicKey);
        logger.debug("--         signedData=%s", signedData);
        logger.debug("--         signature=%s", encodedSignature);

        byte[] signature;
        try {
            // Bad Base64 in the signature yields false instead of an exception, unlike the key.
            signature = Base64.decode(encodedSignature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Base64 decoding failed.
            logger.warn("-- Base64 decoding failed.");
            return false;
        }

        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, which must match the bytes that were
            // signed; on Android the default is UTF-8.
            sig.update(signedData.getBytes());
            if (!sig.verify(signature)) {
                logger.warn("-- Signature verification failed...");
                return false;
            }

            return true;
        } catch (NoSuchAlgorithmException e) {
            logger.error("-- NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            // Invalid key specification.
            logger.warn("-- Invalid key specification.");
        } catch (SignatureException e) {
            // Signature exception.
            logger.warn("-- Signature exception.");
        }

        // Every crypto failure ends here, so callers see true only for a signature that actually
        // verified.
        return false;
    }
}
