/*
 * Checks Security.verifyPurchase against purchases signed with an RSA key pair that the test
 * generates for itself.
 */
package jalrinor.iaplibrary;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /** The store's part: a key pair of its own, and purchases signed with it. */
    static final class Signer {
        private final KeyPair keys;

        /**
         * Each Signer generates its own 1024-bit RSA pair, so a second Signer stands for a
         * different key. publicKey gives the Base64 of the public key's standard encoding.
         */
        Signer() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }

        String publicKey() {
            return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        }

        /**
         * Signs the UTF-8 bytes of the JSON with SHA1withRSA and returns the signature as Base64,
         * the form verifyPurchase is given.
         */
        String sign(String json) throws Exception {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        }
    }

    @Test
    public void verifiesOnlyUntouchedPurchasesSignedWithTheKey() throws Exception {
        Signer signer = new Signer();
        String key = signer.publicKey();
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"gold\"}";
        String signature = signer.sign(json);

        assertTrue(Security.verifyPurchase(key, json, signature));
        // Changing one field, using another Signer's key, passing an empty key, JSON or signature,
        // or passing a signature that is not Base64 each yields false.
        assertFalse(Security.verifyPurchase(key, json.replace("gold", "platinum"), signature));
        assertFalse(Security.verifyPurchase(new Signer().publicKey(), json, signature));
        assertFalse(Security.verifyPurchase("", json, signature));
        assertFalse(Security.verifyPurchase(key, "", signature));
        assertFalse(Security.verifyPurchase(key, json, ""));
        assertFalse(Security.verifyPurchase(key, json, "not*base64!"));
        // This key string is expected to make verifyPurchase throw IOException instead of
        // returning false.
        assertThrows(IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", json, signature));
    }
}
