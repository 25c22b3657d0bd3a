/*
 * Shared codes and lookup tables for monitoring states, state types, sticky ack modes, server
 * software and date formats. Status codes 0 to 4 double as indexes into the parallel arrays COLS,
 * COLS4N, NAMES_STATUS, NAMES_STATUS_SHORT and ST_TO_NATURAL_MAPING, so these must keep the same
 * order. Each asText array is likewise indexed by the byte codes declared beside it. serviceprops
 * and hostprops hold single-bit masks, with enabled and disabled flags in separate bits so that a
 * filter can be built by OR-ing them.
 */
package info.jaltedex.damien.helpers.monitoring;

public final class Constants {

    /**
     * These codes are array indexes; a new status must be added to every parallel array at the
     * same position.
     */
    public static final byte ST_OK = 0;
    public static final byte ST_WARN = 1;
    public static final byte ST_CRIT = 2;
    public static final byte ST_UNKN = 3;

    /**
     * It is -1, so it is not a valid index and has to be checked before any lookup.
     */
    public static final byte ST_UNRECOGNIZED = -1;
    public static final byte ST_PEND = 4;

    /**
     * The parallel status arrays therefore hold MAX_STATUS + 1 = 5 entries.
     */
    public static final byte MAX_STATUS = ST_PEND;

    /**
     * natural ordering: PENDING < OK < UNKNOWN < WARNING < CRITICAL
     */
    //OK UNKN WARN CRIT
    public static final byte[] ST_TO_NATURAL_MAPING = {/*ST_OK*/0, /*ST_WARN*/2, /*ST_CRIT*/3, /*ST_UNKN*/1, /*ST_PEND*/-1};

    /**
     * Ranks from ST_TO_NATURAL_MAPING: indexing that table by ST_UNKN (3) gives 1 and by ST_WARN
     * (1) gives 2, so sorting on the rank puts PENDING (-1) before OK (0), UNKNOWN (1), WARNING
     * (2) and CRITICAL (3).
     */
    public static final byte NATURAL_ORDER_ST_PEND = -1;
    public static final byte NATURAL_ORDER_ST_OK = ST_OK;
    public static final byte NATURAL_ORDER_ST_UNKN = 1;
    public static final byte NATURAL_ORDER_ST_WARN = 2;
    public static final byte NATURAL_ORDER_ST_CRIT = 3;

    /**
     * Colours as #RRGGBB strings, one for each status code.
     */
    public static final String COL_OK = "#008000";
    public static final String COL_WARN = "#d0d000";
    public static final String COL_CRIT = "#ff0000";
    public static final String COL_UNKN = "#d48300";
    public static final String COL_PEND = "#808080";

    /**
     * The order is OK, WARN, CRIT, UNKN, PEND to match codes 0 to 4, so COLS[ST_CRIT] is COL_CRIT.
     */
    public static final String[] COLS = {COL_OK, COL_WARN, COL_CRIT, COL_UNKN, COL_PEND};

    public static final String COL4N_OK = "#ff8fff";
    public static final String COL4N_WARN = "#2f2fff";
    public static final String COL4N_CRIT = "#00ffff";
    public static final String COL4N_UNKN = "#2b7cff";
    /**
     * Pending keeps the same grey in both palettes.
     */
    public static final String COL4N_PEND = COL_PEND;

    public static final String[] COLS4N = {COL4N_OK, COL4N_WARN, COL4N_CRIT, COL4N_UNKN, COL4N_PEND};
    /**
     * NAMES_STATUS[ST_UNKN] is "UNKNOWN"; the short form is its first letter.
     */
    public static final String[] NAMES_STATUS = {"OK", "WARNING", "CRITICAL", "UNKNOWN", "PENDING"};
    public static final String[] NAMES_STATUS_SHORT = {"O", "W", "C", "U", "P"};
    /**
     * SOFT_STATE and HARD_STATE are also the indexes into asText.
     */
    public static final class StateType {
        public static final byte SOFT_STATE = 0;
        public static final byte HARD_STATE = 1;

        public static final String[] asText = new String[]{
                "SOFT",//TODO i18n
                "HARD",//TODO i18n
        };
    }
    /**
     * The byte values index asText, and idxAsText gives each value as a string, so "2" stands for
     * UNTIL_EXPIRATION_ONLY.
     */
    public static final class StickyTypes {
        public static final byte UNTIL_OK = 0;
        public static final byte UNTIL_STATE_CHANGE = 1;
        public static final byte UNTIL_EXPIRATION_ONLY = 2;
        public static final String[] asText = new String[]{"Until Ok or expiration", "Until state change or expiration", "Until expiration only"};//TODO i18n
        public static final String[] idxAsText = new String[]{"0", "1", "2"};

    }
    /**
     * asText has one label for each code from 0 to 5.
     */
    public static final class Software {

        public static final byte UNKNOWN = 0;
        public static final byte NAGIOS = 1;
        public static final byte ICINGA = 2;
        public static final byte OPSVIEW = 3;
        public static final byte THRUK = 4;
        public static final byte ICINGA2API = 5;

        public static final String[] asText = {"Unknown", "Nagios", "Icinga", "Opsview", "Thruk", "Icinga 2 API"};
    }

    /**
     * asText has one label for each code from 0 to 4.
     */
    public static final class Dates {
        public static final byte UNKNOWN = 0;
        public static final byte ISO8601 = 1;
        public static final byte ISO8601STRICT = 2;
        public static final byte EU = 3;
        public static final byte US = 4;

        public static final String[] asText = {"Unknown", "ISO-8601", "ISO-8601 stict", "EU", "US"};
    }

    /**
     * Each value sets one bit, and opposite flags use separate bits, so a mask can ask for both or
     * neither; for example STATE_ACKNOWLEDGED | CHECKS_ENABLED is 4 | 32 = 36.
     */
    public final class serviceprops{
        public static final int SCHEDULED_DOWNTIME = 0b0_0000_0000_0000_0001;
        public static final int NO_SCHEDULED_DOWNTIME = 0b0_0000_0000_0000_0010;

        public static final int STATE_ACKNOWLEDGED = 0b0_0000_0000_0000_0100;
        public static final int STATE_UNACKNOWLEDGED = 0b0_0000_0000_0000_1000;

        public static final int CHECKS_ENABLED = 0b0_0000_0000_0010_0000;
        public static final int CHECKS_DISABLED = 0b0_0000_0000_0001_0000;

        public static final int EVENT_HANDLER_ENABLED = 0b0_0000_0000_1000_0000;
        public static final int EVENT_HANDLER_DISABLED = 0b0_0000_0000_0100_0000;

        public static final int FLAP_DETECTION_ENABLED = 0b0_0000_0001_0000_0000;
        public static final int FLAP_DETECTION_DISABLED = 0b0_0000_0010_0000_0000;

        public static final int IS_FLAPPING = 0b0_0000_0100_0000_0000;
        public static final int IS_NOT_FLAPPING = 0b0_0000_1000_0000_0000;

        public static final int NOTIFICATIONS_ENABLED = 0b0_0010_0000_0000_0000;
        public static final int NOTIFICATIONS_DISABLED = 0b0_0001_0000_0000_0000;

        /**
         * ACTIVE_CHECK is 2^17 = 131072 and PASSIVE_CHECK is 2^16 = 65536.
         */
        public static final int ACTIVE_CHECK = 0b0_0010_0000_0000_0000_0000;
        public static final int PASSIVE_CHECK = 0b0_0001_0000_0000_0000_0000;
        public static final int PASSIVE_CHECKS_ENABLED = 0b0_1000_0000_0000_0000/*32768*/;
        public static final int PASSIVE_CHECKS_DISABLED = 0b0_0100_0000_0000_0000/*16384*/;

        /**
         * HARD_STATE is 2^18 = 262144 and SOFT_STATE is 2^19 = 524288, the same values as in
         * hostprops.
         */
        public static final int HARD_STATE = 0b100_0000_0000_0000_0000;
        public static final int SOFT_STATE = 0b1000_0000_0000_0000_0000;
    }
    /**
     * Same bit scheme as serviceprops, written as full 32-bit literals grouped by byte.
     */
    public final class hostprops{
        public static final int SCHEDULED_DOWNTIME = 0b00000000_00000000_00000000_00000001;
        public static final int NO_SCHEDULED_DOWNTIME = 0b00000000_00000000_00000000_00000010;

        public static final int STATE_ACKNOWLEDGED = 0b00000000_00000000_00000000_00000100;
        public static final int STATE_UNACKNOWLEDGED = 0b00000000_00000000_00000000_00001000;

        public static final int CHECKS_ENABLED = 0b00000000_00000000_00000000_00100000;
        public static final int CHECKS_DISABLED = 0b00000000_00000000_00000000_00010000;

        public static final int EVENT_HANDLER_ENABLED = 0b00000000_00000000_00000000_10000000;
        public static final int EVENT_HANDLER_DISABLED = 0b00000000_00000000_00000000_01000000;

        /**
         * Here FLAP_DETECTION_ENABLED is 512 and FLAP_DETECTION_DISABLED is 256, whereas
         * serviceprops assigns 256 and 512.
         */
        public static final int FLAP_DETECTION_ENABLED = 0b00000000_00000000_00000010_00000000;
        public static final int FLAP_DETECTION_DISABLED = 0b00000000_00000000_00000001_00000000;

        public static final int IS_FLAPPING = 0b00000000_00000000_00000100_00000000;
        public static final int IS_NOT_FLAPPING = 0b00000000_00000000_00001000_00000000;

        public static final int NOTIFICATIONS_ENABLED = 0b00000000_00000000_00100000_00000000;
        public static final int NOTIFICATIONS_DISABLED = 0b00000000_00000000_00010000_00000000;

        public static final int ACTIVE_CHECK = 0b00000000_00000010_00000000_00000000;
        public static final int PASSIVE_CHECK = 0b00000000_00000001_00000000_00000000;
        public static final int PASSIVE_CHECKS_ENABLED = 0b00000000_00000000_10000000_00000000;
        public static final int PASSIVE_CHECKS_DISABLED = 0b00000000_00000000_01000000_00000000;

        public static final int HARD_STATE = 0b00000000_00000100_00000000_00000000;
        public static final int SOFT_STATE = 0b00000000_00001000_00000000_00000000;
    }
}
