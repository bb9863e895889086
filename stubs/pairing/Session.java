/*
 * Stand-in for the pairing session (pairing.*, whose source is not in the project), written from
 * NikonCamera's calls with the JDK's crypto: an EC P-256 key pair, the shared secret with the
 * camera's key (ECDH, hashed with the pairing token and the timestamp into an AES key), a reply
 * that proves the phone saw the camera's challenge, and AES decryption of the camera's fields.
 */
package pairing;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

public class Session {
    private KeyPair keyPair;
    private int timestamp;
    private byte[] secret;

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    /** The public key as X and Y (32 bytes each); null when no key pair can be made. */
    public byte[] getPublicKey() {
        try {
            if (keyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(256);
                keyPair = generator.generateKeyPair();
            }
            ECPoint point = ((ECPublicKey) keyPair.getPublic()).getW();
            return ByteBuffer.allocate(64).put(fixed(point.getAffineX())).put(fixed(point.getAffineY())).array();
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] buildReply(byte type, byte[] key, byte[] payload) {
        return sha256(new byte[] { type }, key, payload);
    }

    public void setRemoteKey(byte[] remoteKey, byte[] pairingToken) {
        try {
            ECPublicKey own = (ECPublicKey) keyPair.getPublic();
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOf(remoteKey, 32)), new BigInteger(1, Arrays.copyOfRange(remoteKey, 32, 64)));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, own.getParams())), true);
            secret = Arrays.copyOf(sha256(agreement.generateSecret(), pairingToken, ByteBuffer.allocate(4).putInt(timestamp).array()), 16);
        } catch (Exception e) {
            secret = null;
        }
    }

    /** The field decrypted with the session's key; as it came while no key is agreed. */
    public byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return data;
        }
    }

    private static byte[] fixed(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - n, out, 32 - n, n);
        return out;
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part == null ? new byte[0] : part);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
