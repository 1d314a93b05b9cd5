/*
 * Pins the JSON form of the app's network models by building objects and comparing exact
 * serialized strings, and by parsing sample replies into fields. The expected strings fix key
 * spelling and order: cloud models keep their Java field names, the keymaster request writes
 * vigEmail as vig_email, and the relay hello uses dashed keys such as sensale-connect-to.
 */
package app.net.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

public class ModelJsonTest {

    @Test
    public void cloudRequestKeepsJavaFieldNamesAndNestsTheConfig() {
        ServerRequest2 req = new ServerRequest2();
        req.command = "system_config_set";
        req.device_app_name = "Unica";
        req.cfg_file = new ServerRequest2.CfgFile();
        req.cfg_file.master_video_account = "a@b.c";
        req.cfg_file.zone_video_mapping_array = new ArrayList<>();
        ServerRequest2.CfgFile.ZoneVideoMapping m = new ServerRequest2.CfgFile.ZoneVideoMapping();
        m.zone_id = 3;
        m.video_device_sn = "SN1";
        req.cfg_file.zone_video_mapping_array.add(m);
        // The expected key order differs from the order in which the fields were set, so this also
        // fixes the order toJson writes, with nested objects and arrays inline.
        assertEquals("{\"device_app_name\":\"Unica\",\"command\":\"system_config_set\",\"cfg_file\":"
                + "{\"master_video_account\":\"a@b.c\",\"zone_video_mapping_array\":"
                + "[{\"zone_id\":3,\"video_device_sn\":\"SN1\"}]}}", req.toJson());
    }

    @Test
    public void cloudResponseReadsTunnelParamsAndTheConfigItCaches() {
        ServerResponse2 res = ServerResponse2.fromJson("{\"command\":\"tunnel_params\",\"ip_address\":\"127.0.0.1\","
                + "\"port\":8003,\"error_code\":\"200\",\"cfg_file\":{\"master_video_account\":\"x\"}}");
        assertEquals("tunnel_params", res.command);
        assertEquals(Integer.valueOf(8003), res.port);
        assertEquals("200", res.error_code);
        assertEquals("x", res.cfg_file.master_video_account);
        // Writing, parsing and writing again must give the same text, so no field read here is
        // lost on the way out.
        assertEquals(res.toJson(), ServerResponse2.fromJson(res.toJson()).toJson());
    }

    @Test
    public void keymasterRequestUsesUnderscoresAndResponseDashes() {
        KeymasterRequest req = new KeymasterRequest();
        req.vigEmail = "v@x.it";
        req.accid = "acc";
        req.authorized = true;
        // Only the three fields that were set appear, in alphabetical order rather than the order
        // they were set.
        assertEquals("{\"accid\":\"acc\",\"authorized\":true,\"vig_email\":\"v@x.it\"}", req.toJson());

        KeymasterResponse res = KeymasterResponse.fromJson("{\"result\":\"OK\",\"token\":\"t\",\"token_expire\":600,"
                + "\"clientlist\":[{\"id\":\"p1\",\"status\":\"pending\"}],\"addcam\":true}");
        assertEquals("OK", res.result);
        assertEquals(Integer.valueOf(600), res.token_expire);
        assertEquals("pending", res.clientlist.get(0).status);
        assertEquals(true, res.addcam);
        // adduser is absent from the reply yet reads false, unlike the null that an absent
        // zone_info gives.
        assertEquals(false, res.adduser);
    }

    @Test
    public void relayHelloAndRepliesUseDashesWithNestedAuth3() {
        ServerRequest hello = new ServerRequest();
        hello.auth3 = new ServerRequest.AuthInfo();
        hello.auth3.uid = "u1";
        hello.auth3.sid = "s=1";
        hello.sensaleConnectTo = "D7";
        assertEquals("{\"auth3\":{\"uid\":\"u1\",\"sid\":\"s=1\"},\"sensale-connect-to\":\"D7\"}", hello.toJson());

        ServerResponse welcome = ServerResponse.fromStream(new ByteArrayInputStream(
                ("{\"result\":\"OK\",\"sensale-list\":[{\"id\":\"D7\",\"descr\":\"Home\",\"codper\":\"12\"}],"
                        + "\"auth3\":{\"uid\":\"u1\",\"new-sid\":\"s2\"}}").getBytes(StandardCharsets.UTF_8)));
        assertEquals("OK", welcome.result);
        // codper stays the string "12" and is not turned into a number.
        assertEquals("12", welcome.sensaleList[0].codper);
        // The dashed key new-sid fills the field newSid.
        assertEquals("s2", welcome.auth3.newSid);
    }

    @Test
    public void zoneInfoOfANotificationIsOptional() {
        ZoneInfoResponse info = ZoneInfoResponse.fromJson("{\"zone_info\":{\"type\":\"zone\",\"index\":4}}");
        assertEquals(Integer.valueOf(4), info.zone_info.index);
        // An empty object parses without error and leaves zone_info null.
        assertNull(ZoneInfoResponse.fromJson("{}").zone_info);
    }
}
