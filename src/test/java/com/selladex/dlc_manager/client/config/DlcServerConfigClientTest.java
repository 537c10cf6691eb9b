/*
 * Checks how DlcServerConfigClient loads a server's config JSON, lets the screen's options edit
 * it, and writes it back with toJson. The first test feeds section and key names in mixed case and
 * expects canonical camel-case names back, with both edits applied and every other value kept. The
 * second shows the port clamped to 1..65535. It also shows that keys a load lacks or cannot use
 * fall back to the local DlcPathConfig values.
 */
package com.selladex.dlc_manager.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.config.options.ConfigString;

import org.junit.jupiter.api.Test;

class DlcServerConfigClientTest {
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void serverJsonRoundTripsWithEditsAndKeepsUnits() {
        // SERVER, serversupport, ServerPort, Paths and MINSEGMENTMB differ in case from the output
        // names, yet their values reappear below, so these spellings are read.
        DlcServerConfigClient.loadFromJson(json("{\"SERVER\":{\"serversupport\":false,\"ServerPort\":26000,\"serverPassword\":\"pw\"},"
                + "\"ui\":{\"isPresetFuncOn\":false,\"isUpdateManagerOn\":true,\"isEnableAllButtonShown\":false,\"isSelfUpdateAutoCheckOn\":true},"
                + "\"Paths\":{\"dlcRoot\":\"dlc;extra\",\"taczRoot\":\"t\",\"resourcepackRoot\":\"r\",\"datapackRoot\":\"d\"},"
                + "\"downloads\":{\"maxConcurrentDownloads\":5,\"maxSegmentsPerFile\":8,\"MINSEGMENTMB\":16,"
                + "\"maxRetryCount\":2,\"connectTimeoutSeconds\":15,\"taskTimeoutSeconds\":600}}"));
        // edit through the options the screen shows
        ((ConfigBoolean) DlcServerConfigClient.getServerConfigs().get(0)).setBooleanValue(true);
        ((ConfigString) DlcServerConfigClient.getPathConfigs().get(1)).setValueFromString("tacz2");

        JsonObject out = DlcServerConfigClient.toJson();
        // Gson compares JsonObjects by their members, not their order, so ui may be listed in
        // another order. serverSupport true and taczRoot tacz2 come from the two edits: server
        // option 0 and path option 1.
        assertEquals(json("{\"server\":{\"serverSupport\":true,\"serverPort\":26000,\"serverPassword\":\"pw\"},"
                + "\"ui\":{\"isEnableAllButtonShown\":false,\"isUpdateManagerOn\":true,\"isSelfUpdateAutoCheckOn\":true,\"isPresetFuncOn\":false},"
                + "\"paths\":{\"dlcRoot\":\"dlc;extra\",\"taczRoot\":\"tacz2\",\"resourcepackRoot\":\"r\",\"datapackRoot\":\"d\"},"
                + "\"downloads\":{\"maxConcurrentDownloads\":5,\"maxSegmentsPerFile\":8,\"minSegmentMB\":16,"
                + "\"maxRetryCount\":2,\"connectTimeoutSeconds\":15,\"taskTimeoutSeconds\":600}}"), out);
    }

    @Test
    void portIsClampedAndAbsentOrBadValuesShowTheLocalConfig() {
        // -3 is below the range, so the port comes out as 1.
        DlcServerConfigClient.loadFromJson(json("{\"paths\":{\"dlcRoot\":\"other\"},\"server\":{\"serverPort\":-3}}"));
        assertEquals(1, DlcServerConfigClient.toJson().getAsJsonObject("server").get("serverPort").getAsInt());

        // a later load replaces the earlier one: keys it lacks or cannot use show the local config
        DlcServerConfigClient.loadFromJson(json("{\"server\":{\"serverPort\":70000},\"downloads\":{\"maxRetryCount\":\"x\",\"maxSegmentsPerFile\":0}}"));
        JsonObject out = DlcServerConfigClient.toJson();
        JsonObject local = DlcPathConfig.toJson();
        // 70000 is above the range and comes out as 65535.
        assertEquals(65535, out.getAsJsonObject("server").get("serverPort").getAsInt());
        // The string x cannot be used as a count, so the local value shows.
        assertEquals(local.getAsJsonObject("downloads").get("maxRetryCount"), out.getAsJsonObject("downloads").get("maxRetryCount"));
        // Zero is kept as given, not replaced or clamped.
        assertEquals(0, out.getAsJsonObject("downloads").get("maxSegmentsPerFile").getAsInt());
        // This load has no paths section, and dlcRoot other from the first load is gone, so all
        // paths equal the local config.
        assertEquals(local.getAsJsonObject("paths"), out.getAsJsonObject("paths"));
    }
}
