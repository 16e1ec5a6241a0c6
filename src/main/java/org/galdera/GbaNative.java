package org.galdera;

public final class GbaNative {

    /**
     * Holds only native methods. Their symbols follow the package org.galdera, so moving the
     * class breaks linking.
     */
    private GbaNative() {
    }

    public static native void completeRaHttp(
            long requestId,
            int statusCode,
            String payload);

    public static native void setRetroAchievementsSession(
            String username,
            String token,
            boolean hardcore);

    /*
     * Densidad física de la pantalla desde Android:
     * xDpi = píxeles físicos por pulgada horizontal.
     * yDpi = píxeles físicos por pulgada vertical.
     */
    public static native void setDisplayDpi(
            float xDpi,
            float yDpi);

    public static native void setSafeInsets(
            int left,
            int top,
            int right,
            int bottom);
}
