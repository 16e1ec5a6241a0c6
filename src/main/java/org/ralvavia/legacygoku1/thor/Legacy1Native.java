package org.ralvavia.legacygoku1.thor;

/* Funciones JNI propias de esta obra. Se implementan en la biblioteca nativa:
 * nombres Java_org_ralvavia_legacygoku1_thor_Legacy1Native_*. */
public final class Legacy1Native {

    /**
     * Holds only static native methods and is never instantiated. Renaming or moving the class
     * breaks the native symbol names given above.
     */
    private Legacy1Native() {}

    /* Devuelve el estado del juego como array de ints. */
    public static native int[] readState();

    /* Devuelve los nombres de los ítems del inventario. */
    public static native String[] readInventoryNames();

    /* Consume un objeto de la categoría de inventario indicada. */
    public static native void consumeInventoryCategory(int kind);

    /* Equipa el ataque correspondiente a la categoría indicada. */
    public static native void equipAttack(int category);

    /* Devuelve las entradas del diario. */
    public static native String[] readJournal();

    /* Devuelve los datos del mapa actual como array de ints. */
    public static native int[] readMap();
}
