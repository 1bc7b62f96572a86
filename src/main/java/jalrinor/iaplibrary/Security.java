/*
 * generatePublicKey and verify run in turn. The first turns the base64 X.509 key into an RSA key;
 * the second checks the base64 signature against the UTF-8 bytes of the signed data.
 */
package jalrinor.iaplibrary;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's JSON was signed by Google Play with the key of this app.
 */
public class Security
{
    private static final String TAG = "Unity";

    /**
     * Names passed to the JCA lookups; the signature algorithm must match the one used to sign the
     * data.
     */
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Verifies the signature of the purchase's original JSON with the app's public key, both
     * given in base64. An empty part or a signature that does not verify gives false; a key that
     * can't be decoded is an IOException.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException
    {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature))
        {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        // A key that fails to parse stops the call here, before any signature work.
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException
    {
        try
        {
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // below together with key spec errors.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch (NoSuchAlgorithmException e)
        {
            // RSA is always available
            throw new RuntimeException(e);
        }
        catch (InvalidKeySpecException | IllegalArgumentException e)
        {
            // Bad base64 and a key that is not an X.509 RSA key both reach the caller as this same
            // checked exception.
            throw new IOException("Invalid key specification: " + e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature)
    {
        byte[] signatureBytes;
        try
        {
            // A signature that is not valid base64 gives false rather than an exception.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "Base64 decoding failed.");
            return false;
        }

        try
        {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // The data is hashed as UTF-8, so these bytes must equal exactly the bytes that were
            // signed.
            signatureAlgorithm.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!signatureAlgorithm.verify(signatureBytes))
            {
                Log.w(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        }
        catch (NoSuchAlgorithmException e)
        {
            // SHA1withRSA is always available
            throw new RuntimeException(e);
        }
        catch (InvalidKeyException e)
        {
            // Reached when the key cannot be used to initialise RSA verification.
            Log.w(TAG, "Invalid key specification.");
        }
        catch (SignatureException e)
        {
            // Thrown when the verifier cannot process the signature bytes.
            Log.w(TAG, "Signature exception.");
        }
        // Both logged exception paths fall through to false.
        return false;
    }
}
