/*
 * Holds the app-scoped permission name used for cloud-to-device messages.
 */
package br.com.galneto.galneto;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "br.com.galneto.galneto.permission.C2D_MESSAGE";
    }
}
