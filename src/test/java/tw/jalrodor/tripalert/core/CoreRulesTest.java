/*
 * Checks the pure rules in the core package without Android. Order text is parsed into pickup,
 * dropoff, fare and timing, and from that come fare bands, fare estimates and pickup minutes. The
 * test also covers whether an alert sounds, district-centre lookup and address reliability, report
 * drafting, and claim detection in chat replies. Each test calls static methods with fixed inputs,
 * and several assert the edge at an exact threshold. Expected coordinates are compared with a 1e-9
 * tolerance.
 */
package tw.jalrodor.tripalert.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreRulesTest {
    // OrderParser

    @Test
    public void parserReadsLabelsFareAndReservation() {
        // The pickup label uses an ASCII colon and the dropoff a full-width one, and the fare has
        // a full-width dollar sign; the pickup's trailing space is trimmed.
        ParsedOrder order = OrderParser.parse("預約 明天 08:30\n上車: 中壢中正路100號 \n下車：台北車站\n＄1200");
        assertEquals("中壢中正路100號", order.getPickup());
        assertEquals("台北車站", order.getDropoff());
        assertEquals(Integer.valueOf(1200), order.getExplicitFare());
        assertEquals("預約 明天 08:30", order.timingLabel());
    }

    @Test
    public void parserTakesPickupOnlyTripsAndNothingWithoutAPickup() {
        ParsedOrder order = OrderParser.parse("即時\n上車：中壢中正路100號");
        assertFalse(order.hasDropoff());
        assertNull(order.getExplicitFare());
        assertFalse(order.isReservation());
        // A dropoff and fare with no pickup give no order at all.
        assertNull(OrderParser.parse("下車：台北車站 $800"));
        assertNull(OrderParser.parse("今天車很多"));
    }

    // FareCalculator, PickupTimeEstimator, AlertDecision

    @Test
    public void fareBandsAndLabelsFollowTheThresholds() {
        // Thresholds are inclusive: 400 is FAT and 1000 is SUPER_FAT, while 399 stays NORMAL.
        assertEquals(FareCalculator.Band.NORMAL, FareCalculator.band(399, 400, 1000));
        assertEquals(FareCalculator.Band.FAT, FareCalculator.band(400, 400, 1000));
        assertEquals(FareCalculator.Band.SUPER_FAT, FareCalculator.band(1000, 400, 1000));
        assertEquals("400+ 近單", FareCalculator.bandLabel(FareCalculator.Band.FAT, 400, 1000));
        assertEquals("1000+ 超肥近單", FareCalculator.bandLabel(FareCalculator.Band.SUPER_FAT, 400, 1000));
    }

    @Test
    public void fareIsBaseFarePlusWholeKilometresRoundedUp() {
        // 10 km × 1.3 = 13 km, so the fare is 100 + 13 × 25 = 425.
        assertEquals(100 + 13 * 25, FareCalculator.estimate(10, 1.3, 100, 25));
        // With factor 0.8 the result is 11 whole km, which is 10.2 rounded up rather than 8.16, so
        // a factor below 1 does not shorten the distance here.
        assertEquals(100 + 11 * 25, FareCalculator.estimate(10.2, 0.8, 100, 25));
        // A NaN or negative distance yields -1 instead of a fare.
        assertEquals(-1, FareCalculator.estimate(Double.NaN, 1.3, 100, 25));
        assertEquals(-1, FareCalculator.estimate(-1, 1.3, 100, 25));
        // 19 road km maps to 32 minutes, and an unknown straight-line distance yields -1.
        assertEquals(32, PickupTimeEstimator.fromRoadKm(19));
        assertEquals(-1, PickupTimeEstimator.fromStraightLineKm(Double.NaN, 1.3));
    }

    @Test
    public void onlyAFatTripWithAKnownNearPickupSounds() {
        // Both limits are inclusive: a fare of 400 at a 400 threshold with 15 minutes at a
        // 15-minute limit sounds.
        assertTrue(AlertDecision.shouldSound(400, 400, 15, 15));
        assertFalse(AlertDecision.shouldSound(399, 400, 5, 15));
        assertFalse(AlertDecision.shouldSound(900, 400, 16, 15));
        // A pickup time of -1 is treated as unknown and never sounds.
        assertFalse(AlertDecision.shouldSound(900, 400, -1, 15));
    }

    // QuickEstimator, DistrictCentroids, AddressConfidence

    @Test
    public void quickEstimateNeedsTwoReliableKnownEndpoints() {
        QuickEstimate quick = QuickEstimator.estimate(
                new ParsedOrder("中壢中正路100號", "台北車站", "", null, ""), 1.3, 100, 25);
        assertEquals(QuickEstimate.Source.DISTRICT_CENTROID, quick.source);
        // 31.2 km × 1.3 = 40.56, rounded up to 41 km, so the fare is 100 + 41 × 25 = 1125.
        assertEquals(31.2, quick.straightLineKm, 0.1);
        assertEquals(1125, quick.estimatedFare);
        // The bare 台北 is not a reliable dropoff, so no estimate is made.
        assertFalse(QuickEstimator.estimate(new ParsedOrder("中壢中正路100號", "台北", "", null, ""), 1.3, 100, 25)
                .hasEstimate());
        // This address passes isReliable below, yet it still yields no estimate.
        assertFalse(QuickEstimator.estimate(new ParsedOrder("中壢中正路100號", "高雄市苓雅區四維三路2號", "", null, ""),
                1.3, 100, 25).hasEstimate());
    }

    @Test
    public void bareShortNamesAreNotReliableAddresses() {
        assertFalse(AddressConfidence.isReliable("中壢"));
        assertFalse(AddressConfidence.isReliable("台北"));
        // Blank text is not reliable.
        assertFalse(AddressConfidence.isReliable(" "));
        assertTrue(AddressConfidence.isReliable("中原大學"));
        assertTrue(AddressConfidence.isReliable("高雄市苓雅區四維三路2號"));
    }

    @Test
    public void districtCentroidsFindTheLongestAlias() {
        // The longest matching alias wins, so the terminal text resolves to the airport entry
        // rather than a shorter 桃園 match.
        GeoPoint terminal = DistrictCentroids.find("桃園機場第二航廈出境");
        assertEquals(25.0777, terminal.lat, 1e-9);
        assertEquals(24.9537, DistrictCentroids.expectedRegion("中壢").lat, 1e-9);
        // Text starting with a road name has no expected region.
        assertNull(DistrictCentroids.expectedRegion("中山路100號"));
        // 中壢市 at the start resolves to the same 中壢 centroid as the bare name.
        assertEquals(24.9537, DistrictCentroids.expectedRegion("中壢市中正路100號").lat, 1e-9);
    }

    @Test
    public void expandLeadingRegionKeepsFullAddressesAndExpandsShortPrefixes() {
        // Addresses that already carry a district are returned unchanged, with or without the
        // city.
        assertEquals("桃園市中壢區中正路100號", DistrictCentroids.expandLeadingRegion("桃園市中壢區中正路100號"));
        assertEquals("中壢區中華路5號", DistrictCentroids.expandLeadingRegion("中壢區中華路5號"));
        assertEquals("桃園中壢區中正路100號", DistrictCentroids.expandLeadingRegion("桃園中壢區中正路100號"));
        assertEquals("中山北路二段10號", DistrictCentroids.expandLeadingRegion("中山北路二段10號"));
        // A bare district prefix becomes the full city and district form.
        assertEquals("桃園市中壢區中正路100號", DistrictCentroids.expandLeadingRegion("中壢中正路100號"));
        // A known road with no region gets its full city and district.
        assertEquals("桃園市龜山區萬壽路一段1號", DistrictCentroids.expandLeadingRegion("萬壽路一段1號"));
    }

    // ReportDraft, OrderClaimDetector

    @Test
    public void regionFromPickupNamesTheDistrictNotTheRoad() {
        // The district is taken even when it comes after the city, so 桃園區 gives 桃園.
        assertEquals("中壢", ReportDraft.regionFromPickup("桃園市中壢區中正路100號"));
        assertEquals("桃園", ReportDraft.regionFromPickup("桃園市桃園區復興路1號"));
        assertEquals("中壢", ReportDraft.regionFromPickup("中壢中正路100號"));
        assertEquals("中壢", ReportDraft.regionFromPickup("中壢中山東路3號"));
        assertEquals("中壢", ReportDraft.regionFromPickup("中壢第一市場"));
        // A landmark maps to its district, 大園, not to the 桃園 in its name.
        assertEquals("大園", ReportDraft.regionFromPickup("高鐵桃園站"));
        assertEquals("中正", ReportDraft.roadFromPickup("中壢中正路100號"));
    }

    @Test
    public void reportTextMentionsTheCleanSender() {
        // The trailing token after the sender's name is dropped from the mention, and the full
        // address is cut down to its region, 中壢.
        assertEquals("@王大明 中壢8", ReportDraft.plainText("王大明 即時3預約1", "桃園市中壢區中正路100號", 8));
        // With an empty sender there is no mention, and the text is appended straight after the
        // region.
        assertEquals("中壢晚5", ReportDraft.plainText("", "中壢中正路100號", "晚5"));
        assertEquals("王大明", ReportDraft.mentionQuery("王大明 即時3預約1"));
    }

    @Test
    public void claimRepliesGiveMinutesOrAnExplicitCue() {
        OrderClaimDetector.Signal mention = OrderClaimDetector.detect("@王大明 中壢8");
        // A leading mention counts as an explicit cue, and the trailing 8 is the minutes.
        assertTrue(mention.valid && mention.explicitCue);
        assertEquals(8, mention.minutes);
        assertTrue(mention.mentionsRegion("中壢"));
        // An empty region is never reported as mentioned.
        assertFalse(mention.mentionsRegion(""));
        // The mention matches the sender whose name carries the extra token.
        assertTrue(mention.mentions("王大明 即時3預約1"));
        assertFalse(mention.mentions("李四"));

        // A bare region with 0 is valid, zero minutes are kept, and it is not an explicit cue.
        OrderClaimDetector.Signal zero = OrderClaimDetector.detect("中壢0");
        assertTrue(zero.valid && !zero.explicitCue);
        assertEquals(0, zero.minutes);
        // Minutes are read through a space and the 分 unit.
        assertEquals(8, OrderClaimDetector.detect("中壢 8分").minutes);
        assertTrue(OrderClaimDetector.detect("我接").explicitCue);
    }

    @Test
    public void chatAndOrderPostsAreNoClaims() {
        assertFalse(OrderClaimDetector.detect("今天好冷").valid);
        // Text with an order label is not a claim, even when it ends in a number.
        assertFalse(OrderClaimDetector.detect("上車：中壢中正路100號 8").valid);
        // A place name that ends in digits is not read as minutes.
        assertFalse(OrderClaimDetector.detect("台北101").valid);
        // A long chat message ending in a number is not a claim.
        assertFalse(OrderClaimDetector.detect("有沒有人要去機場？大概十點左右出發，回程也可以一起算，車資再另外討論 5").valid);
    }
}
