/*
 * Tests ContactFeedParser directly on XML strings, with no server. A getContact reply whose result
 * is ok yields one object per contact element, and unknown elements inside and between contacts do
 * not add entries. An error result or another action name gives null. An action without a result
 * element throws XmlPullParserException.
 */
package com.welsanor.inteam.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.ContactDetails2;
import unnamed.ContactFeedParser;

/** The legacy getContact feed is read into contacts only when the action reports ok. */
@RunWith(RobolectricTestRunner.class)
public class ContactFeedParsingTest {

    private static List<?> parse(String xml) throws Exception {
        return new ContactFeedParser().parse(new StringReader(xml));
    }

    @Test
    public void readsContactsOfASuccessfulReply() throws Exception {
        List<?> contacts = parse("<response><action><name>getContact</name><result>ok</result></action>"
                + "<data><contact><firstName>Dana</firstName><lastName>Smith</lastName><extra><x/></extra>"
                + "<phoneNumber>1009</phoneNumber><department>Sales</department><recordType>User</recordType></contact>"
                + "<note/><contact><firstName>Erin</firstName><lastName></lastName></contact></data></response>");
        assertEquals(2, contacts.size());
        ContactDetails2 dana = (ContactDetails2) contacts.get(0);
        assertEquals("Dana", dana.getFirstName());
        assertEquals("Smith", dana.getLastName());
        // The feed's fields land in differently named properties: phoneNumber in postalCode,
        // department in city and recordType in nickname. The test pins that mapping.
        assertEquals("1009", dana.getPostalCode());
        assertEquals("Sales", dana.getCity());
        assertEquals("User", dana.getNickname());
        // An empty lastName element is read as an empty string, not as null.
        assertEquals("", ((ContactDetails2) contacts.get(1)).getLastName());
    }

    @Test
    public void failedOrOtherActionGivesNoList() throws Exception {
        assertNull(parse("<response><action><name>getContact</name><result>error</result></action>"
                + "<data><contact><firstName>Dana</firstName></contact></data></response>"));
        assertNull(parse("<response><action><name>addContact</name><result>ok</result></action>"
                + "<data><contact><firstName>Dana</firstName></contact></data></response>"));
    }

    @Test(expected = org.xmlpull.v1.XmlPullParserException.class)
    public void actionWithoutResultIsRefused() throws Exception {
        parse("<response><action><name>getContact</name></action></response>");
    }
}
