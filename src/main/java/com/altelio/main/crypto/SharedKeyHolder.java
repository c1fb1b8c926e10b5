/*
 * Process-wide mutable slot for one SecretKey, null until something assigns it.
 */
package com.altelio.main.crypto;

import javax.crypto.SecretKey;

public class SharedKeyHolder
{
    public static SecretKey secretKey = null;
}
