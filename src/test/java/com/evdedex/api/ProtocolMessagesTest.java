/*
 * A Robolectric test of the JSON protocol classes. The first test serialises each request with id
 * 42 and compares its envelope and body. The second parses hand-written responses and one push.
 * The third covers the CSAT shown-state rules and status parsing. The fixtures use single quotes,
 * which the json helper turns into double quotes.
 */
package com.evdedex.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evdedex.api.ams.aam.BaseGenerateURLResponse;
import com.evdedex.api.ams.aam.ContentEventNotification;
import com.evdedex.api.ams.cm.GeneratedUploadTokenField;
import com.evdedex.api.ams.cm.types.CSAT;
import com.evdedex.api.ams.cm.types.CSAT.CSAT_SHOW_STATUS;
import com.evdedex.api.ams.cm.types.CsatStatus;
import com.evdedex.api.ams.cm.types.RequestConversation;
import com.evdedex.api.ams.ms.BaseGenerateURL;
import com.evdedex.api.ams.ms.GenerateURLForDownloadFile;
import com.evdedex.api.ams.ms.GenerateURLForUploadFile;
import com.evdedex.api.ams.ms.OnlineEventDistribution;
import com.evdedex.api.ams.ms.PublishEvent;
import com.evdedex.api.ams.ms.QueryMessages;
import com.evdedex.api.ams.ms.types.ContentType;
import com.evdedex.api.ams.ms.types.events.TextPublishMessage;
import com.evdedex.infra.model.types.ChatState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolMessagesTest {

    /** Every request writes {"kind":"req","id":N,"type":..,"body":{..}}, QueryMessages leaving out its -1 limits. */
    @Test
    public void requestsWriteTheWireFormat() throws Exception {
        // Both GetClock and ReqBody write an empty body object.
        assertWire(".GetClock", "{}", new GetClock());
        assertWire(".ReqBody", "{}", new ReqBody());
        // A null expected body skips the body comparison, so only the envelope of
        // RequestConversation is checked.
        assertWire(".ams.cm.types.RequestConversation", null, new RequestConversation());
        // A content event carries dialogId and eventId, plus an event holding its type, content
        // type and message text.
        assertWire(".ams.ms.PublishEvent", "{'dialogId':'conv-1','eventId':'ev-1','event':{'type':'ContentEvent','contentType':'text/plain','message':'hi'}}",
                new PublishEvent("conv-1", new TextPublishMessage("hi"), PublishEvent.Type.ContentEvent, ContentType.text_plain, "ev-1"));
        // This chat-state event is written with no eventId field.
        assertWire(".ams.ms.PublishEvent", "{'dialogId':'conv-1','event':{'type':'ChatStateEvent','chatState':'COMPOSING'}}",
                new PublishEvent("conv-1", PublishEvent.Type.ChatStateEvent, ChatState.COMPOSING));
        // The status goes out as a string and the int array goes out as sequenceList.
        assertWire(".ams.ms.PublishEvent", "{'dialogId':'conv-1','event':{'type':'AcceptStatusEvent','status':'READ','sequenceList':[3,5]}}",
                new PublishEvent("conv-1", PublishEvent.Type.AcceptStatusEvent, "READ", new int[]{3, 5}));
        // Of the three -1 arguments, only newerThanSequence reaches the body, and it is written as
        // -1.
        assertWire(".ams.ms.QueryMessages", "{'dialogId':'conv-1','newerThanSequence':-1}", new QueryMessages("conv-1", -1, -1, -1));
        // fileSize must come out as the string '2048', because a number 2048 would print
        // differently and fail the comparison.
        assertWire(".ams.ms.GenerateURLForUploadFile", "{'fileType':'JPG','fileSize':'2048'}", new GenerateURLForUploadFile("JPG", 2048));
        assertWire(".ams.ms.GenerateURLForDownloadFile", "{'relativePath':'/a/b.jpg'}", new GenerateURLForDownloadFile("/a/b.jpg"));
        // The ids are nested under uploadable with type SecureForm. Note the argument order:
        // dialog, then form, then invitation.
        assertWire(".ams.ms.token.GenerateUploadToken", "{'uploadable':{'type':'SecureForm','dialogId':'conv-1','formId':'form-1','invitationId':'inv-1'}}",
                new GeneratedUploadTokenField("conv-1", "form-1", "inv-1"));
    }

    /** Every response and push reads its fields back from the wire format. */
    @Test
    public void responsesReadTheWireFormat() throws Exception {
        // reqId and code come from the top level of the envelope. currentTime comes from the body
        // and needs a long, because 1700000000000 is far beyond the int range.
        GetClock.Response clock = new GetClock.Response(json("{'kind':'resp','reqId':3,'code':200,'type':'.GetClock$Response','body':{'currentTime':1700000000000}}"));
        assertEquals(3, clock.reqId);
        assertEquals(200, clock.code);
        assertEquals(1700000000000L, clock.getBody().currentTime);
        // A StringResp body is a plain string, not an object.
        assertEquals("failed", new ReqBody.StringResp(json("{'reqId':4,'code':400,'body':'failed'}")).getBody());
        assertEquals("conv-9", new RequestConversation.Response(json("{'body':{'conversationId':'conv-9'}}")).getBody().conversationId);
        assertEquals(7, new PublishEvent.Response(json("{'body':{'sequence':7}}")).getBody().sequence);
        // A body with no sequence reads as -1.
        assertEquals(-1, new PublishEvent.Response(json("{'body':{}}")).getBody().sequence);

        // Two events: a content event from agent-7, then a READ status for sequence 0 that has no
        // originator.
        ContentEventNotification[] events = new QueryMessages.Response(json("{'body':[{'sequence':0,'originatorId':'agent-7','event':"
                + "{'type':'ContentEvent','contentType':'text/plain','message':'hello'}},{'sequence':1,'event':{'type':'AcceptStatusEvent','status':'READ','sequenceList':[0]}}]}")).getBody();
        assertEquals(2, events.length);
        assertEquals("agent-7", events[0].originatorId);
        assertEquals("hello", events[0].event.message.getMessageText());
        assertEquals("READ", events[1].event.status);
        assertArrayEquals(new int[]{0}, events[1].event.sequenceList);

        // The signature and expiry come from the nested queryParams object and land in tempUrlSig
        // and tempUrlExpires.
        BaseGenerateURLResponse url = new BaseGenerateURL.Response(json("{'body':{'relativePath':'/a/b.jpg','queryParams':{'temp_url_sig':'sig','temp_url_expires':'99'}}}")).getBody();
        assertEquals("/a/b.jpg|sig|99", url.relativePath + "|" + url.tempUrlSig + "|" + url.tempUrlExpires);
        // The token object sits under the body's token key, and all three of its fields are read
        // back.
        GeneratedUploadTokenField.Response.Body token = new GeneratedUploadTokenField.Response(json("{'body':{'token':{'type':'SecureForm','readOtk':'r','writeOtk':'w'}}}")).getBody();
        assertEquals("SecureForm|r|w", token.type + "|" + token.readOtk + "|" + token.writeOtk);

        // A notification has no reqId, and the parsed push reports -1 for it.
        OnlineEventDistribution push = new OnlineEventDistribution(json("{'kind':'notification','type':'.ams.ms.OnlineEventDistribution','body':"
                + "{'sequence':-1,'dialogId':'conv-9','event':{'type':'ChatStateEvent','chatState':'COMPOSING'}}}"));
        assertEquals(-1, push.reqId);
        assertEquals("conv-9", push.getBody().dialogId);
        assertEquals(ChatState.COMPOSING, push.getBody().event.chatState);
    }

    /** CSAT counts as shown with a rate above 0, a SKIPPED status or a confirmation; CsatStatus and the shown values map as their rules say. */
    @Test
    public void csatShownStateAndStatusRules() throws Exception {
        // An object with no csat key at all reads as NOT_SHOWN. The later cases use the csat
        // helper to nest their fields.
        assertEquals(CSAT_SHOW_STATUS.NOT_SHOWN, new CSAT(json("{}")).isShowedCsat());
        // A rate of 0 is not above 0, and FILLED is neither SKIPPED nor a confirmation, so the
        // result is still NOT_SHOWN.
        assertEquals(CSAT_SHOW_STATUS.NOT_SHOWN, csat("{'csatRate':0,'status':'FILLED'}").isShowedCsat());
        // Explicit JSON nulls count the same as absent fields.
        assertEquals(CSAT_SHOW_STATUS.NOT_SHOWN, csat("{'csatRate':null,'csatResolutionConfirmation':null,'status':null}").isShowedCsat());
        assertEquals(CSAT_SHOW_STATUS.SHOWN, csat("{'csatRate':4}").isShowedCsat());
        assertEquals(CSAT_SHOW_STATUS.SHOWN, csat("{'status':'SKIPPED'}").isShowedCsat());
        assertEquals(CSAT_SHOW_STATUS.SHOWN, csat("{'csatResolutionConfirmation':'yes'}").isShowedCsat());
        // An empty status string maps to CsatStatus.EMPTY rather than being refused.
        assertEquals(CsatStatus.EMPTY, csat("{'status':''}").csatStatus);
        // Code 2 maps to NO_NEED_TO_SHOW, and an unknown code such as 7 gives NO_VALUE instead of
        // throwing.
        assertEquals(CSAT_SHOW_STATUS.NO_NEED_TO_SHOW, CSAT_SHOW_STATUS.getShownCsatForValue(2));
        assertEquals(CSAT_SHOW_STATUS.NO_VALUE, CSAT_SHOW_STATUS.getShownCsatForValue(7));
        try {
            csat("{'status':'UNKNOWN'}");
            fail("an unknown status is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Joins kind, id and type into one string, so a failure shows all three. The type must match
     * exactly, including its leading dot.
     */
    private static void assertWire(String type, String body, AbstractRequest request) throws Exception {
        JSONObject json = new JSONObject(request.toJsonString(42));
        assertEquals("req|42|" + type, json.getString("kind") + "|" + json.getLong("id") + "|" + json.getString("type"));
        if (body != null) {
            // Both sides go through a JSONObject before toString, so value types must match, but
            // spacing in the fixture does not.
            assertEquals(json(body).toString(), json.getJSONObject("body").toString());
        }
    }

    private static CSAT csat(String csat) throws Exception {
        // Nests the fragment under a csat key, so each case writes only the inner object.
        return new CSAT(json("{'csat':" + csat + "}"));
    }

    private static JSONObject json(String text) throws Exception {
        // Every single quote becomes a double quote, so no fixture can contain a literal
        // apostrophe.
        return new JSONObject(text.replace('\'', '"'));
    }
}
