package com.eldatia.mintsoftwms.enums;

/**
 * Order statuses.
 */
public enum OrderStatus {
    New("New"),
    Printed("Printed"),
    Cancelled("Cancelled"),
    /**
     * The text here is "Dispatched", so lookup("Dispatched") returns Despatched and
     * lookup("Despatched") returns Unknown.
     */
    Despatched("Dispatched"),
    Invoiced("Invoiced"),
    InvoiceFailedNoCourierPrice("INVOICEFAILEDNOCOURIERPRICE"),
    Holding("Holding"),
    Failed("Failed"),
    OnBackOrder("ONBACKORDER"),
    AwaitingConfirmation("AWAITINGCONFIRMATION"),
    AwaitingDocumentation("AWAITINGDOCUMENTATION"),
    AwaitingPayment("AWAITINGPAYMENT"),
    QueryRaised("QUERYRAISED"),
    PackAndHold("PACKANDHOLD"),
    AwaitingPicking("AWAITINGPICKING"),
    PickStarted("PICKINGSTARTED"),
    Unknown("Unknown status"),
    Picked("Picked");

    private final String text;

    private OrderStatus(final String text) {
        this.text = text;
    }

    /**
     * Attempts to lookup order status by its text value, ignoring case.
     * @param val Value to find.
     * @return the matching order status, or Unknown if none matches.
     */
    public static OrderStatus lookup(String val) {
        for (OrderStatus orderStatus : OrderStatus.values()) {
            // This compares against the text from toString(), not the constant name, so
            // lookup("pickingstarted") gives PickStarted and lookup("PickStarted") gives Unknown.
            // A null value matches nothing and falls through to Unknown.
            if (orderStatus.toString().equalsIgnoreCase(val)) {
                return orderStatus;
            }
        }
        return Unknown;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Returns a more readable string for some of the values.
     */
    public String toReadableString(){
        // Every text is distinct ignoring case, so lookup(text) always resolves back to this
        // constant.
        switch (lookup(text)){
            // Converted these to human readable versions.
            case AwaitingPicking:
                return "Awaiting picking";

            case PickStarted:
                return "Pick started";

            case Picked:
                return "Picked";

            case Cancelled:
                return "Cancelled";

            case AwaitingPayment:
                return "Awaiting payment";

            case PackAndHold:
                return "Pack and hold";

            // Other values show their raw text, so OnBackOrder shows "ONBACKORDER".
            default:
                return text;
        }
    }
}
