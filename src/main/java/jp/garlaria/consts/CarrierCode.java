package jp.garlaria.consts;

/**
 * Mobile carrier sent as "career", found from the SIM operator (MCC + MNC).
 */
public enum CarrierCode {
    DOCOMO(1, "44010"),
    AU(2, "44050", "44051", "44052", "44053", "44054", "44070", "44071", "44072", "44073", "44074", "44075", "44076"),
    SOFTBANK(3, "44020", "44000", "44001", "44101", "44021"),
    RAKUTEN(4, "44011"),
    OTHER(0);

    private final int id;
    private final String[] operators;

    CarrierCode(int id, String... operators) {
        this.id = id;
        this.operators = operators;
    }

    public int getId() {
        return id;
    }

    /**
     * Anything that is not a known Japanese operator, an empty string or null included, is OTHER.
     */
    public static CarrierCode getCarrierCode(String simOperator) {
        for (CarrierCode code : values()) {
            for (String operator : code.operators) {
                if (operator.equals(simOperator)) {
                    return code;
                }
            }
        }
        return OTHER;
    }
}
