/*
 * A builder-created value object with the inputs for issuing a certificate: subject IP, public
 * key, signer key pair, client-mode flag and validity window.
 */
package com.huawei.thor.pki;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class CertData
{
    private String ip;

    private PublicKey publicKey;

    private PublicKey signerPublicKey;

    private PrivateKey signerPrivateKey;

    // 是否为客户端模式
    private boolean isClientMode;

    // 证书生效时间和失效时间
    private Date notBefore;

    private Date notAfter;
}
