package tw.jalrodor.tripalert.core;

import java.util.regex.Pattern;

public final class AddressConfidence {
    private static final Pattern ROAD_LEVEL = Pattern.compile("大道|路|街|巷|弄|號");

    private AddressConfidence() {
    }

    /**
     * A bare short name such as "中壢" is not reliable; a known place or an address with a
     * road-level part is.
     */
    public static boolean isReliable(String address) {
        if (address == null || address.trim().isEmpty()) return false;
        return DistrictCentroids.find(address) != null || ROAD_LEVEL.matcher(address).find();
    }
}
