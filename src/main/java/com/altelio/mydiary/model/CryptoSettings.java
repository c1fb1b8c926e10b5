/*
 * Holds a password, a secret key and a version number that defaults to 9120.
 */
package com.altelio.mydiary.model;

import javax.crypto.SecretKey;

public class CryptoSettings
{
    public int version = 9120;
    public String password = null;
    public SecretKey secretKey = null;
}
