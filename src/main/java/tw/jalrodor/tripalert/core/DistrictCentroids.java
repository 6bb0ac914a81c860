/*
 * Resolves free-text addresses and place names in the Taipei, New Taipei, Taoyuan, Keelung and
 * Hsinchu area to approximate coordinates, using a fixed table of aliases. find returns the point
 * for the longest alias found in the normalized text. When no alias appears, expectedRegion falls
 * back to a known road prefix, then a bare two-character district name, then a district name that
 * leads a street address. Each fallback becomes a full city-and-district alias that is looked up
 * again. expandLeadingRegion uses the same rules to rewrite the address itself with that full
 * prefix.
 */
package tw.jalrodor.tripalert.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DistrictCentroids {
    /**
     * Maps each normalized alias to its point; all aliases from one put call share one GeoPoint
     * instance.
     */
    private static final Map<String, GeoPoint> POINTS;

    static {
        // Filled through put, so a later alias whose normalized form equals an earlier key
        // replaces that key's point.
        Map<String, GeoPoint> points = new HashMap<>();
        put(points, 25.0478, 121.5170, "台北車站", "臺北車站", "北車");
        // The short alias 機場 matches any address containing that word, but a longer terminal alias
        // below wins when it also matches: 機場第一航廈 has 6 characters against 2.
        put(points, 25.0797, 121.2342,
                "桃園機場", "桃園國際機場", "桃機", "機場");
        // normalize stores aliases such as T1航廈 in lower case, so both "t1航廈" and "T1航廈" in the
        // input match.
        put(points, 25.0811, 121.2379,
                "桃園機場第一航廈", "桃園機場T1", "機場第一航廈", "機場T1",
                "第一航廈", "第一航廈出境", "第一航廈入境", "T1航廈");
        put(points, 25.0777, 121.2328,
                "桃園機場第二航廈", "桃園機場T2", "機場第二航廈", "機場T2",
                "第二航廈", "第二航廈出境", "第二航廈入境", "T2航廈");
        put(points, 25.068, 121.5525, "松山機場");
        put(points, 24.8006, 120.99,
                "新竹馬偕", "新竹馬偕醫院", "新竹馬偕紀念醫院", "馬偕新竹院區");
        put(points, 25.0131, 121.2142,
                "高鐵桃園站", "桃園高鐵站", "桃園高鐵", "A18高鐵桃園站", "A18");
        put(points, 24.9537, 121.2257, "中原大學", "中原大學正門");
        put(points, 24.9537, 121.2257, "萬能科技大學", "萬能科大");
        put(points, 24.9937, 121.3010, "桃園監獄", "法務部矯正署桃園監獄");
        put(points, 24.8800, 121.2860, "遠雄大溪地", "大溪遠雄大溪地");
        put(points, 25.0324, 121.5199, "台北市中正區", "台北中正區", "中正區");
        put(points, 25.0634, 121.5130, "台北市大同區", "台北大同區", "大同區");
        put(points, 25.0680, 121.5330, "台北市中山區", "台北中山區", "中山區");
        put(points, 25.0500, 121.5570, "台北市松山區", "台北松山區", "松山區");
        put(points, 25.0268, 121.5434, "台北市大安區", "台北大安區", "大安區");
        put(points, 25.0350, 121.4990, "台北市萬華區", "台北萬華區", "萬華區");
        put(points, 25.0330, 121.5660, "台北市信義區", "台北信義區", "信義區");
        put(points, 25.0950, 121.5240, "台北市士林區", "台北士林區", "士林區");
        put(points, 25.1320, 121.5010, "台北市北投區", "台北北投區", "北投區");
        put(points, 25.0830, 121.5880, "台北市內湖區", "台北內湖區", "內湖區");
        put(points, 25.0550, 121.6070, "台北市南港區", "台北南港區", "南港區");
        put(points, 24.9890, 121.5700, "台北市文山區", "台北文山區", "文山區");
        put(points, 25.0110, 121.4610, "新北市板橋區", "新北板橋區", "板橋區");
        put(points, 25.0610, 121.4880, "新北市三重區", "新北三重區", "三重區");
        put(points, 24.9990, 121.4990, "新北市中和區", "新北中和區", "中和區");
        put(points, 25.0090, 121.5150, "新北市永和區", "新北永和區", "永和區");
        put(points, 25.0360, 121.4510, "新北市新莊區", "新北新莊區", "新莊區");
        put(points, 24.9670, 121.5410, "新北市新店區", "新北新店區", "新店區");
        put(points, 24.9730, 121.4430, "新北市土城區", "新北土城區", "土城區");
        put(points, 25.0840, 121.4730, "新北市蘆洲區", "新北蘆洲區", "蘆洲區");
        put(points, 24.9910, 121.4210, "新北市樹林區", "新北樹林區", "樹林區");
        put(points, 24.9550, 121.3540, "新北市鶯歌區", "新北鶯歌區", "鶯歌區");
        put(points, 24.9340, 121.3690, "新北市三峽區", "新北三峽區", "三峽區");
        put(points, 25.1670, 121.4450, "新北市淡水區", "新北淡水區", "淡水區");
        put(points, 25.0630, 121.6550, "新北市汐止區", "新北汐止區", "汐止區");
        put(points, 25.1080, 121.8060, "新北市瑞芳區", "新北瑞芳區", "瑞芳區");
        put(points, 25.0830, 121.4380, "新北市五股區", "新北五股區", "五股區");
        put(points, 25.0580, 121.4320, "新北市泰山區", "新北泰山區", "泰山區");
        put(points, 25.0780, 121.3910, "新北市林口區", "新北林口區", "林口區");
        put(points, 25.1460, 121.3990, "新北市八里區", "新北八里區", "八里區");
        put(points, 25.0030, 121.6160, "新北市深坑區", "新北深坑區", "深坑區");
        put(points, 24.9910, 121.6570, "新北市石碇區", "新北石碇區", "石碇區");
        put(points, 24.9380, 121.7110, "新北市坪林區", "新北坪林區", "坪林區");
        put(points, 25.2590, 121.5010, "新北市三芝區", "新北三芝區", "三芝區");
        put(points, 25.2910, 121.5680, "新北市石門區", "新北石門區", "石門區");
        put(points, 25.2210, 121.6370, "新北市金山區", "新北金山區", "金山區");
        put(points, 25.1760, 121.6890, "新北市萬里區", "新北萬里區", "萬里區");
        put(points, 25.0260, 121.7390, "新北市平溪區", "新北平溪區", "平溪區");
        put(points, 25.0350, 121.8650, "新北市雙溪區", "新北雙溪區", "雙溪區");
        put(points, 25.0220, 121.9080, "新北市貢寮區", "新北貢寮區", "貢寮區");
        put(points, 24.8650, 121.5510, "新北市烏來區", "新北烏來區", "烏來區");
        put(points, 24.9937, 121.3010, "桃園市桃園區", "桃園桃園區", "桃園區");
        put(points, 24.9537, 121.2257, "桃園市中壢區", "桃園中壢區", "中壢區");
        put(points, 24.9296, 121.2050, "桃園市平鎮區", "桃園平鎮區", "平鎮區");
        put(points, 24.9295, 121.2840, "桃園市八德區", "桃園八德區", "八德區");
        put(points, 24.9090, 121.1450, "桃園市楊梅區", "桃園楊梅區", "楊梅區");
        put(points, 25.0450, 121.2910, "桃園市蘆竹區", "桃園蘆竹區", "蘆竹區");
        put(points, 24.8800, 121.2860, "桃園市大溪區", "桃園大溪區", "大溪區");
        put(points, 24.8650, 121.2160, "桃園市龍潭區", "桃園龍潭區", "龍潭區");
        put(points, 25.0190, 121.3660, "桃園市龜山區", "桃園龜山區", "龜山區");
        put(points, 25.0640, 121.1960, "桃園市大園區", "桃園大園區", "大園區");
        put(points, 25.0350, 121.0810, "桃園市觀音區", "桃園觀音區", "觀音區");
        put(points, 24.9720, 121.1050, "桃園市新屋區", "桃園新屋區", "新屋區");
        put(points, 24.8200, 121.3500, "桃園市復興區", "桃園復興區", "復興區");
        put(points, 25.1280, 121.7390, "基隆市仁愛區", "基隆仁愛區", "仁愛區");
        put(points, 25.1430, 121.7080, "基隆市安樂區", "基隆安樂區", "安樂區");
        // Keelung's 信義, 中山 and 中正 districts get no bare district alias, so a bare 信義區, 中山區 or 中正區
        // still resolves to the Taipei point.
        put(points, 25.1480, 121.7730, "基隆市信義區", "基隆信義區");
        put(points, 25.1540, 121.6930, "基隆市七堵區", "基隆七堵區", "七堵區");
        put(points, 25.1100, 121.7290, "基隆市中山區", "基隆中山區");
        put(points, 25.1320, 121.7450, "基隆市中正區", "基隆中正區");
        put(points, 25.1080, 121.7060, "基隆市暖暖區", "基隆暖暖區", "暖暖區");
        put(points, 24.8030, 120.9710, "新竹市東區", "新竹東區");
        put(points, 24.8120, 120.9580, "新竹市北區", "新竹北區");
        put(points, 24.7960, 120.9300, "新竹市香山區", "新竹香山區", "香山區");
        put(points, 24.8380, 121.0170, "新竹縣竹北市", "新竹竹北市", "竹北市");
        put(points, 24.7360, 121.0910, "新竹縣竹東鎮", "新竹竹東鎮", "竹東鎮");
        put(points, 24.8270, 121.0120, "新竹縣新豐鄉", "新竹新豐鄉", "新豐鄉");
        put(points, 24.9000, 121.0440, "新竹縣湖口鄉", "新竹湖口鄉", "湖口鄉");
        put(points, 24.7890, 121.1800, "新竹縣關西鎮", "新竹關西鎮", "關西鎮");
        put(points, 24.7000, 121.1000, "新竹縣橫山鄉", "新竹橫山鄉", "橫山鄉");
        put(points, 24.7670, 121.0570, "新竹縣芎林鄉", "新竹芎林鄉", "芎林鄉");
        put(points, 24.7420, 121.0870, "新竹縣寶山鄉", "新竹寶山鄉", "寶山鄉");
        // The map cannot be modified after class initialization, so concurrent readers of find see
        // a fixed table.
        POINTS = Collections.unmodifiableMap(points);
    }

    private DistrictCentroids() {}

    /**
     * Scans every key and keeps the longest one that is a substring of the normalized address. For
     * "桃園機場第二航廈出境" the keys 機場 (2), 桃園機場 (4), 第二航廈出境 (6) and 桃園機場第二航廈 (8) all match, and the T2
     * point wins. Returns null when nothing matches, including for null or blank input. Among
     * equal-length matches, the strict > keeps whichever HashMap iteration reaches first, and that
     * order is unspecified.
     */
    public static GeoPoint find(String address) {
        String text = normalize(address);
        String bestKey = "";
        GeoPoint best = null;
        for (Map.Entry<String, GeoPoint> entry : POINTS.entrySet()) {
            String key = entry.getKey();
            if (key.length() > bestKey.length() && text.contains(key)) {
                bestKey = key;
                best = entry.getValue();
            }
        }
        return best;
    }

    /**
     * Tries the direct alias lookup, then three fallbacks in order. Example: "中壢中山路100號" contains
     * no alias and is neither the road prefix nor a bare name. leadingRegion yields 中壢,
     * canonicalRegion gives 桃園市中壢區, and find returns (24.9537, 121.2257). Returns null when every
     * step is empty.
     */
    public static GeoPoint expectedRegion(String address) {
        GeoPoint direct = find(address);
        if (direct != null) return direct;
        String text = normalize(address);
        String roadCanonical = canonicalKnownRoadRegion(text);
        if (!roadCanonical.isEmpty()) return find(roadCanonical);
        // Matches only when the whole normalized text is exactly a bare name such as 中壢.
        String bareCanonical = canonicalRegion(text);
        if (!bareCanonical.isEmpty()) return find(bareCanonical);
        // Passes the raw address, because canonicalLeadingRegion normalizes it itself.
        String canonical = canonicalLeadingRegion(address);
        return canonical.isEmpty() ? null : find(canonical);
    }

    /**
     * Rewrites an address so that a leading bare district name becomes its full form: "中壢中山路100號"
     * becomes "桃園市中壢區中山路100號". Rewritten results are built from the normalized text, with
     * whitespace removed, 台 for 臺 and lower case. Unchanged results are the original address
     * trimmed, and null yields an empty string.
     */
    public static String expandLeadingRegion(String address) {
        String text = normalize(address);
        String roadCanonical = canonicalKnownRoadRegion(text);
        // The road's region is prepended, not substituted: "萬壽路一段5號" becomes "桃園市龜山區萬壽路一段5號".
        if (!roadCanonical.isEmpty()) return roadCanonical + text;
        String bareCanonical = canonicalRegion(text);
        // A bare name such as 竹北 is replaced whole by 新竹縣竹北市.
        if (!bareCanonical.isEmpty()) return bareCanonical;
        String region = leadingRegion(text);
        if (region.isEmpty()) return address != null ? address.trim() : "";
        String canonical = canonicalRegion(region);
        // region is a prefix of text, so rest is everything after the district name.
        String rest = text.substring(region.length());
        // The name stays as written when its own 市, 區, 鄉, 鎮 or 縣 follows, when it starts a road
        // such as "中山北路", or when it is the county before a full district, as in "桃園中壢區".
        if (canonical.isEmpty() || rest.matches("([市區鄉鎮縣]|[東西南北][路街道]).*")
                || rest.matches("..[市區鄉鎮].*") && !canonicalRegion(rest.substring(0, 2)).isEmpty()) {
            // && binds tighter than ||, so the two-character lookup applies only to the third
            // condition. That regex guarantees rest has at least three characters before
            // substring(0, 2).
            return address != null ? address.trim() : "";
        }
        return canonical + rest;
    }

    /**
     * Sends any normalized text beginning with 萬壽路一段 to 桃園市龜山區, whatever follows. Other text,
     * empty or null, gives "".
     */
    private static String canonicalKnownRoadRegion(String normalizedText) {
        if (normalizedText == null || normalizedText.isEmpty()) return "";
        if (normalizedText.startsWith("萬壽路一段")) return "桃園市龜山區";
        return "";
    }

    /**
     * Normalizes the address, finds a leading district name and expands it; returns "" when there
     * is none.
     */
    private static String canonicalLeadingRegion(String address) {
        String text = normalize(address);
        String region = leadingRegion(text);
        return region.isEmpty() ? "" : canonicalRegion(region);
    }

    /**
     * Returns the district name that starts text, but only if the remainder contains 路, 街, 道, 巷 or
     * 弄. Every candidate is a distinct two-character string, so at most one can prefix the text
     * and list order does not change the result. A name followed directly by one of those
     * characters is skipped as part of a road name: "中山路5號" gives "", while "中山北路5號" gives 中山.
     * Text equal to a name alone fails the length check.
     */
    private static String leadingRegion(String text) {
        if (text == null || text.isEmpty()) return "";
        String[] regions = {
                "板橋", "三重", "中和", "永和", "新莊", "新店", "土城", "蘆洲",
                "樹林", "鶯歌", "三峽", "淡水", "汐止", "瑞芳", "五股", "泰山",
                "林口", "八里", "深坑", "石碇", "坪林", "三芝", "石門", "金山",
                "萬里", "平溪", "雙溪", "貢寮", "烏來",
                "中正", "大同", "中山", "松山", "大安", "萬華", "信義", "士林",
                "北投", "內湖", "南港", "文山",
                "桃園", "中壢", "平鎮", "八德", "楊梅", "蘆竹", "大溪",
                "龍潭", "龜山", "大園", "觀音", "新屋", "復興",
                "仁愛", "安樂", "七堵", "暖暖",
                "竹北", "竹東", "新豐", "湖口", "關西", "橫山", "芎林", "寶山",
                "香山"
        };
        for (String region : regions) {
            if (text.startsWith(region) && text.length() > region.length()) {
                String rest = text.substring(region.length());
                char first = rest.charAt(0);
                if (first == '路' || first == '街' || first == '道'
                        || first == '巷' || first == '弄') continue;
                if (rest.contains("路") || rest.contains("街")
                        || rest.contains("道") || rest.contains("巷")
                        || rest.contains("弄")) {
                    return region;
                }
            }
        }
        return "";
    }

    /**
     * Expands a bare two-character name to its full city plus district, township or town; anything
     * else, including full names, gives "". Names also used in Keelung (信義, 中山, 中正) map to Taipei.
     */
    private static String canonicalRegion(String region) {
        switch (region) {
            case "中正": return "台北市中正區";
            case "大同": return "台北市大同區";
            case "中山": return "台北市中山區";
            case "松山": return "台北市松山區";
            case "大安": return "台北市大安區";
            case "萬華": return "台北市萬華區";
            case "信義": return "台北市信義區";
            case "士林": return "台北市士林區";
            case "北投": return "台北市北投區";
            case "內湖": return "台北市內湖區";
            case "南港": return "台北市南港區";
            case "文山": return "台北市文山區";
            case "板橋": case "三重": case "中和": case "永和": case "新莊":
            case "新店": case "土城": case "蘆洲": case "樹林": case "鶯歌":
            case "三峽": case "淡水": case "汐止": case "瑞芳": case "五股":
            case "泰山": case "林口": case "八里": case "深坑": case "石碇":
            case "坪林": case "三芝": case "石門": case "金山": case "萬里":
            case "平溪": case "雙溪": case "貢寮": case "烏來":
                return "新北市" + region + "區";
            case "桃園": case "中壢": case "平鎮": case "八德": case "楊梅":
            case "蘆竹": case "大溪": case "龍潭": case "龜山": case "大園":
            case "觀音": case "新屋": case "復興":
                return "桃園市" + region + "區";
            case "仁愛": case "安樂": case "七堵": case "暖暖":
                return "基隆市" + region + "區";
            case "香山": return "新竹市香山區";
            case "竹北": return "新竹縣竹北市";
            case "竹東": return "新竹縣竹東鎮";
            case "新豐": return "新竹縣新豐鄉";
            case "湖口": return "新竹縣湖口鄉";
            case "關西": return "新竹縣關西鎮";
            case "橫山": return "新竹縣橫山鄉";
            case "芎林": return "新竹縣芎林鄉";
            case "寶山": return "新竹縣寶山鄉";
            default: return "";
        }
    }

    /**
     * Normalizes each alias before storing so that keys compare directly with normalized input in
     * find.
     */
    private static void put(Map<String, GeoPoint> points, double lat, double lon, String... aliases) {
        GeoPoint point = new GeoPoint(lat, lon);
        for (String alias : aliases) {
            points.put(normalize(alias), point);
        }
    }

    private static String normalize(String value) {
        // Never returns null: null becomes "". Replaces 臺 with 台, strips all whitespace including
        // the full-width space, then lowercases, so "臺北 車站" becomes "台北車站".
        return value == null ? "" : value.replace('臺', '台').replaceAll("[\\s　]", "").toLowerCase();
    }
}
