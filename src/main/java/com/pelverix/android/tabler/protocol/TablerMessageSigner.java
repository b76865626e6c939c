/*
 * Produces HMAC-SHA256 signatures for outgoing messages, with a key built per command from the
 * user id, the command index, the product key and the session token.
 */
package com.pelverix.android.tabler.protocol;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class TablerMessageSigner
{
    private final String userId;
    private final String sessionToken;
    private final String productKey;

    public TablerMessageSigner(String userId, String sessionToken, String productKey)
    {
        this.userId = userId;
        this.sessionToken = sessionToken;
        this.productKey = productKey;
    }

    /**
     * The key string joins the four values with hyphens, so user "u1", index 7, product key "pk"
     * and token "t" give "u1-7-pk-t". A signature therefore holds only for that command index. The
     * payload is the MAC input and the result is 32 bytes.
     */
    public final byte[] sign(int commandIndex, byte[] payload)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        final String hashMessage = String.format("%s-%d-%s-%s", userId, commandIndex, this.productKey, this.sessionToken);
        // getBytes uses the platform default charset to turn the key string into bytes.
        final byte[] keyBytes = hashMessage.getBytes();
        SecretKeySpec hmacKey = new SecretKeySpec(keyBytes, "HmacSHA256");
        // A new Mac is created and initialised on every call, so no MAC state is shared between
        // calls.
        final Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(hmacKey);
        return hmac.doFinal(payload);
    }

    @Override
    public final String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("NPTablerMessageSigner{").append("_userId='").append(userId).append('\'').
                append(", _sessionToken='").append(sessionToken).append('\'').
                append(", _productKey='").append(productKey).append('\'').
                append('}');
        return builder.toString();
    }
}
