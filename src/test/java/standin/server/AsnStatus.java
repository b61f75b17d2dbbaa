package standin.server;

/** The stand-in's ASN statuses, AsnApi's constants (kept to its package), for the tests. */
public interface AsnStatus {
    int DELIVERED = AsnApi.DELIVERED, BOOKED_IN = AsnApi.BOOKED_IN, PART_BOOKED = AsnApi.PART_BOOKED,
            RECEIVING = AsnApi.RECEIVING, AWAITING_PUT_AWAY = AsnApi.AWAITING_PUT_AWAY;
}
