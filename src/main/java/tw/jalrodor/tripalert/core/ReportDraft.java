/*
 * Builds short report text from a pickup address and a sender name: an area name, a road name, an
 * @mention line and a mention search key. regionFromPickup tries fixed landmarks, then district
 * patterns, then known area names, then more landmarks, and roadFromPickup reuses it to cut the
 * text before looking for a road. Address input first goes through compact, so 臺 versus 台 and
 * whitespace do not affect matching.
 */
package tw.jalrodor.tripalert.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReportDraft {
    /**
     * Group 1 is a one-to-four character name before 區, 鄉, 鎮 or 市 (but not 市場), optionally after a
     * county prefix; group 2 is that suffix.
     */
    private static final Pattern ADMIN_REGION = Pattern.compile(
            "(?:^|[縣市])(?:台北|新北|桃園|基隆|新竹|台中|台南|高雄)?([\\p{IsHan}&&[^縣市]]{1,4})(?=(區|鄉|鎮|市(?!場)))");
    private static final Pattern ROAD_SUFFIX = Pattern.compile("[東西南北]?[路街道巷弄]");
    private static final Pattern MENTION_TOKEN = Pattern.compile(
            "[\\p{IsHan}A-Za-z0-9]{2,12}");
    private static final Pattern ROAD_NAME = Pattern.compile(
            "([\\p{IsHan}A-Za-z0-9]{1,12}?)(?:大道|路|街|道)");
    private static final String[] REGIONS = {
            "板橋", "三重", "中和", "永和", "新莊", "新店", "土城", "蘆洲", "樹林", "鶯歌",
            "三峽", "淡水", "汐止", "瑞芳", "五股", "泰山", "林口", "八里", "深坑", "石碇",
            "坪林", "三芝", "石門", "金山", "萬里", "平溪", "雙溪", "貢寮", "烏來", "中正",
            "大同", "中山", "松山", "大安", "萬華", "信義", "士林", "北投", "內湖", "南港",
            "文山", "桃園", "中壢", "平鎮", "八德", "楊梅", "蘆竹", "大溪", "龍潭", "龜山",
            "大園", "觀音", "新屋", "復興", "仁愛", "安樂", "七堵", "暖暖", "竹北", "竹東",
            "新豐", "湖口", "關西", "橫山", "芎林", "寶山", "香山"
    };

    private ReportDraft() {
    }

    public static String regionFromPickup(String pickup) {
        String compact = compact(pickup);
        if (compact.isEmpty()) return "";
        if (compact.contains("中原大學") || compact.contains("萬能科大")
                || compact.contains("萬能科技大學")) return "中壢";
        if (compact.contains("遠雄大溪地")) return "大溪";
        if (compact.contains("桃園監獄")) return "桃園";
        if (compact.contains("桃園高鐵") || compact.contains("高鐵桃園站")
                || compact.startsWith("A18")) return "大園";

        // Example: "桃園市中壢區中正路" first yields 桃園 before 市, which is skipped, then 中壢 before 區, which
        // is kept.
        Matcher matcher = ADMIN_REGION.matcher(compact);
        String adminRegion = "";
        // Later matches overwrite earlier ones, so the last non-county name wins; county or
        // municipality names such as 桃園(市) are skipped, also right before a district as in
        // 桃園中壢區, but not the district 桃園區.
        while (matcher.find()) {
            String candidate = matcher.group(1);
            if (!isCountyOrMunicipality(candidate) || "區".equals(matcher.group(2))) adminRegion = candidate;
        }
        if (!adminRegion.isEmpty()) return adminRegion;

        String best = "";
        int bestIndex = -1;
        // Example: in "新莊中正路" the 中正 hit is followed by 路 and dropped, leaving 新莊 at index 0.
        for (String region : REGIONS) {
            int index = compact.lastIndexOf(region);
            // A name followed by a road suffix, as in "中正路" or "中山北路", names the road, not the area.
            while (index >= 0 && ROAD_SUFFIX.matcher(compact)
                    .region(index + region.length(), compact.length()).lookingAt()) {
                index = compact.lastIndexOf(region, index - 1);
            }
            // The latest position wins; an unfound region has index -1 and can still pass the
            // equal-index test, so only bestIndex shows whether a region was found.
            if (index > bestIndex || (index == bestIndex && region.length() > best.length())) {
                bestIndex = index;
                best = region;
            }
        }
        if (bestIndex >= 0) return best;
        if (compact.contains("治平高中")) return "中壢";
        if (compact.contains("台北車站") || compact.contains("台北轉運站")
                || compact.contains("北車")) return "台北";
        if (compact.contains("桃園機場") || compact.contains("桃機")) return "桃機";
        return "";
    }

    public static String roadFromPickup(String pickup) {
        String text = compact(pickup);
        if (text.isEmpty()) return "";
        // Takes a name right after 區, 鄉 or 鎮 and ending in 大道, 路, 街 or 道; the lazy group takes the
        // shortest such name, so "中壢區中山北路" gives 中山北.
        Matcher adminRoad = Pattern
                .compile("(?:區|鄉|鎮)([\\p{IsHan}A-Za-z0-9]{1,12}?)(?:大道|路|街|道)")
                .matcher(text);
        if (adminRoad.find()) return adminRoad.group(1);
        String region = regionFromPickup(text);
        // Otherwise drops everything up to the last mention of the region plus one admin suffix;
        // for "桃園市中壢中正路" the region is 中壢, leaving "中正路", so the road is 中正.
        if (!region.isEmpty()) {
            int index = text.lastIndexOf(region);
            if (index >= 0) {
                text = text.substring(index + region.length())
                        .replaceFirst("^(?:區|鄉|鎮|市)", "");
            }
        }
        Matcher m = ROAD_NAME.matcher(text);
        if (m.find()) {
            // A leading county or city name, with or without 市 or 縣, is removed from the road
            // name.
            return m.group(1)
                    .replaceFirst("^(?:台北|新北|桃園|基隆|新竹|台中|台南|高雄)(?:市|縣)?", "");
        }
        return "";
    }

    public static String plainText(String sender, String pickup, int minutes) {
        return plainText(sender, pickup, String.valueOf(minutes));
    }

    public static String plainText(String sender, String pickup, String minutesText) {
        String who = cleanSender(sender);
        String from = regionFromPickup(pickup);
        String body = from + (minutesText == null ? "" : minutesText.trim());
        return who.isEmpty() ? body : "@" + who + " " + body;
    }

    /**
     * Uses the first run of 2 to 12 Han, Latin or digit characters still at least 2 long after
     * normalizing, cut to 4 characters; if none qualifies, the whole normalized name is cut to 4.
     */
    public static String mentionQuery(String senderName) {
        String name = cleanSender(senderName);
        Matcher matcher = MENTION_TOKEN.matcher(name);
        while (matcher.find()) {
            String token = normalizeForMatch(matcher.group());
            if (token.length() >= 2) return token.length() <= 4 ? token : token.substring(0, 4);
        }
        String fallback = normalizeForMatch(name);
        return fallback.length() <= 4 ? fallback : fallback.substring(0, 4);
    }

    public static String normalizeForMatch(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT)
                .replaceAll("[⁰¹²³⁴⁵⁶⁷⁸⁹]", "")
                .replaceAll("[^\\p{L}\\p{N}]", "");
    }

    public static String cleanSender(String senderName) {
        if (senderName == null) return "";
        // Newlines become spaces and whitespace runs shrink to one, then a trailing 即時 n 預約 n
        // counter and a trailing run of two or more dots or ellipses are removed.
        return senderName.replace('\n', ' ').replace('\r', ' ')
                .replaceAll("\\s{2,}", " ")
                .replaceAll("\\s*(?:即時(?:單)?\\s*\\d+\\s*預約(?:單)?\\s*\\d+)\\s*$", "")
                .replaceAll("[.…]{2,}$", "")
                .trim();
    }

    private static boolean isCountyOrMunicipality(String value) {
        return value.equals("台北") || value.equals("臺北") || value.equals("新北")
                || value.equals("桃園") || value.equals("基隆") || value.equals("新竹")
                || value.equals("台中") || value.equals("臺中") || value.equals("台南")
                || value.equals("臺南") || value.equals("高雄");
    }

    private static String compact(String value) {
        // The full-width space is listed separately because \s in Java matches only ASCII
        // whitespace by default.
        return value == null ? "" : value.replace('臺', '台').replaceAll("[\\s　]", "");
    }
}
