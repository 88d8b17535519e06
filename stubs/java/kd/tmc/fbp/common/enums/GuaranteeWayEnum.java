// Replacement for the maker's treasury library (kd.tmc.fbp): guarantee ways of a bill, kept in a mulcombo (",1,4,") with an "all" option.
package kd.tmc.fbp.common.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public enum GuaranteeWayEnum {

    ALL("0"), CREDIT("1"), ENSURE("2"), DEPOSIT("3"), MORTGAGE("4"), PLEDGE("5");

    private final String value;

    GuaranteeWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * True when the "all" option is in the new mulcombo value but was not in the old one.
     */
    public static boolean isAllNumValueSelect(String newValue, String oldValue) {
        return items(newValue).contains(ALL.value) && !items(oldValue).contains(ALL.value);
    }

    /**
     * Every way, the "all" option included, in mulcombo form: ",0,1,2,3,4,5,".
     */
    public static String genAllGuaranteeWayNumValues() {
        return Arrays.stream(values()).map(GuaranteeWayEnum::getValue).collect(Collectors.joining(",", ",", ","));
    }

    private static Set<String> items(String mulValue) {
        Set<String> items = new HashSet<>();
        if (mulValue != null) {
            for (String item : mulValue.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }
}
