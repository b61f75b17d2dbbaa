package standin.server;

/** Stand-in endpoints: sub-batches, re-binning, tote consolidation. */
final class ReBinningApi {
    private ReBinningApi() {
    }

    static void register(StandInServer server, Store store) {
    }
}
