/*
 * Supplies the fixed database name through one static accessor.
 */
package com.altelio.mydiary.database;

public class DatabaseNames {
    public static String getDatabaseName() {
        return "PWKeeperDB";
    }
}
