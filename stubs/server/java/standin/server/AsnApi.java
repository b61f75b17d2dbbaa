package standin.server;

/** Stand-in endpoints: ASN goods-in. */
final class AsnApi {
    private AsnApi() {
    }

    static void register(StandInServer server, Store store) {
    }
}
