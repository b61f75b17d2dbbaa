package standin.server;

/** Stand-in endpoints: print API documents. */
final class PrintApi {
    private PrintApi() {
    }

    static void register(StandInServer server, Store store) {
    }
}
