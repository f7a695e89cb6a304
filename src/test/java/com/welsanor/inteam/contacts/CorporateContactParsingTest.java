/*
 * Tests CorporateContact's JSON reading and its Parcelable round trip. They run under Robolectric
 * so that android.os.Parcel is usable.
 */
package com.welsanor.inteam.contacts;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import com.welsanor.contacts.picker.corporate.CorporateContact;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A corporate directory entry is read from the server's JSON and survives the parcel that carries it to the detail. */
@RunWith(RobolectricTestRunner.class)
public class CorporateContactParsingTest {

    @Test
    public void readsEntryAndJoinsSmsNumber() throws Exception {
        CorporateContact contact = CorporateContact.Companion.fromJson(new JSONObject(
                "{\"firstname\":\"Dana\",\"lastname\":\"Smith\",\"jobTitle\":\"Nurse\",\"phone_number\":\"1009\","
                        + "\"sms1\":\"852\",\"sms2\":\"21234567\",\"email\":\"dana@example.com\"}"));
        assertEquals("Dana", contact.getFirstName());
        assertEquals("Nurse", contact.getJobTitle());
        assertEquals("1009", contact.getPhoneNumber());
        // sms1 "852" and sms2 "21234567" are joined behind a plus: "+" + "852" + "21234567" gives
        // "+85221234567". The absent mobile_number reads as "".
        assertEquals("+85221234567", contact.getSmsNumber());
        assertEquals("", contact.getMobileNumber());
        // With no sms1, the SMS number is sms2 alone, without a plus.
        assertEquals("21234567", CorporateContact.Companion.fromJson(new JSONObject("{\"sms2\":\"21234567\"}")).getSmsNumber());
    }

    @Test
    public void parcelRoundTrip() throws Exception {
        CorporateContact contact = CorporateContact.Companion.fromJson(new JSONObject(
                "{\"firstname\":\"Dana\",\"lastname\":\"Smith\",\"mobile_number\":\"555\",\"location\":\"B2\"}"));
        Parcel parcel = Parcel.obtain();
        contact.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start, in the order writeToParcel
        // wrote. Without it, reading would begin at the end of the data.
        parcel.setDataPosition(0);
        CorporateContact back = CorporateContact.CREATOR.createFromParcel(parcel);
        assertEquals("Smith", back.getLastName());
        assertEquals("555", back.getMobileNumber());
        assertEquals("B2", back.getLocation());
    }
}
