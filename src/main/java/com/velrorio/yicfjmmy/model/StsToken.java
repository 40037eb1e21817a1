/*
 * Holder for temporary access credentials: key id, key secret, security token, expiration and
 * request id.
 */
package com.velrorio.yicfjmmy.model;

public class StsToken {
    public String accessKeyId;
    public String accessKeySecret;
    public long expiration;
    public String securityToken;
    public String requestId;

}
