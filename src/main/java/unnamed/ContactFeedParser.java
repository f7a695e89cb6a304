/*
 * Parses an XML response string into a list of ContactDetails2 objects. parse sets up a pull
 * parser without namespace processing, moves to the root response element and hands off to
 * readFeed, closing the reader afterwards even on failure. readFeed reads an action element to
 * decide success, then readData collects each contact element through readContact. Each reader
 * loops until its own end tag and hands unknown elements to skip, so after any helper returns, the
 * parser sits on the closing tag of the element just handled.
 */
package unnamed;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactFeedParser {

    /**
     * A null namespace makes each require call accept the named tag in any namespace, which fits
     * the parser having namespace processing turned off.
     */
    private static final String NAMESPACE = null;

    /**
     * Returns null rather than an empty list when there is no usable data section; throws
     * XmlPullParserException if the root is not response or an action block lacks its name or
     * result.
     */
    public List parse(StringReader sr) throws XmlPullParserException, IOException {
        Logger2.debug("parse");
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(sr);
            // nextTag skips the prolog and leading whitespace so the parser sits on the root start
            // tag that readFeed requires.
            parser.nextTag();
            return readFeed(parser);
        } finally {
            // The reader is closed here whether parsing succeeded or threw.
            sr.close();
        }
    }

    private List readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        Logger2.debug("readFeed");
        // Stays null unless a data element follows a successful action, so callers must handle
        // null.
        List contacts = null;
        boolean success = false;
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "response");
        // Each pass consumes one child of response; nested content is consumed by the helpers, so
        // the first END_TAG seen here is the closing response tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the action tag
            if (name.equals("action")) {
                // Order matters: success is set only by an earlier action element, so a data
                // element before it, or after a failed action, falls to skip. A second action
                // overwrites the flag, and a second data element replaces the list.
                success = readAction(parser);
            } else if (name.equals("data") && success) {
                contacts = readData(parser);
            } else {
                skip(parser);
            }
        }
        Logger2.debug("read feed done");
        return contacts;
    }

    /**
     * Returns true only for the name "getContact" with the result "ok"; for example, "getContact"
     * with "error" gives false, and a missing name or result throws.
     */
    private boolean readAction(XmlPullParser parser) throws XmlPullParserException, IOException {
        String actionName = null;
        String actionResult = null;
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "action");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("name")) {
                // readText leaves the parser on this child's end tag, so the loop's next call
                // moves on to the following sibling.
                actionName = readText(parser);
            } else if (name.equals("result")) {
                actionResult = readText(parser);
            } else {
                skip(parser);
            }
        }
        if (actionName == null) {
            throw new XmlPullParserException("null action name");
        }
        if (actionResult == null) {
            throw new XmlPullParserException("null action result");
        }
        return actionName.equals("getContact") && actionResult.equals("ok");
    }

    private List readData(XmlPullParser parser) throws XmlPullParserException, IOException {
        Logger2.debug("readData");
        // Starts empty, so a data element with no contact children yields an empty list rather
        // than null.
        List contacts = new ArrayList();
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "data");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("contact")) {
                contacts.add(readContact(parser));
            } else {
                skip(parser);
            }
        }
        return contacts;
    }

    private ContactDetails2 readContact(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "contact");
        // Each recognised child tag fills one setter of the new object; tags not listed in the
        // switch are skipped, and the matching property is left untouched.
        ContactDetails2 contact = new ContactDetails2();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "index":
                    contact.setPhotoUri(readTextField(name, parser));
                    break;
                case "firstName":
                    contact.setFirstName(readTextField(name, parser));
                    break;
                case "lastName":
                    contact.setLastName(readTextField(name, parser));
                    break;
                case "firstName_p":
                    contact.setRingtone(readTextField(name, parser));
                    break;
                case "lastName_p":
                    contact.setGroupName(readTextField(name, parser));
                    break;
                case "otherName":
                    contact.setPhone(readTextField(name, parser));
                    break;
                case "nameTitle":
                    contact.setEmail(readTextField(name, parser));
                    break;
                case "company":
                    contact.setStreet(readTextField(name, parser));
                    break;
                case "department":
                    contact.setCity(readTextField(name, parser));
                    break;
                case "jobTitle":
                    contact.setRegion(readTextField(name, parser));
                    break;
                case "phoneNumber":
                    contact.setPostalCode(readTextField(name, parser));
                    break;
                case "mobileNumber":
                    contact.setCountry(readTextField(name, parser));
                    break;
                case "otherNumber":
                    contact.setCompany(readTextField(name, parser));
                    break;
                case "fax":
                    contact.setNote(readTextField(name, parser));
                    break;
                case "email":
                    contact.setWebsite(readTextField(name, parser));
                    break;
                case "location":
                    contact.setBirthday(readTextField(name, parser));
                    break;
                case "recordType":
                    contact.setNickname(readTextField(name, parser));
                    break;
                case "recordOwner":
                    contact.setSipAddress(readTextField(name, parser));
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return contact;
    }

    /**
     * Requires the parser to be on the start tag of field and leaves it on the matching end tag;
     * the second require throws if the element held nested markup instead of plain text.
     */
    private String readTextField(String field, XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, field);
        String txt = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, field);
        return txt;
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Defaults to the empty string, so an empty element such as <name/> or <name></name> reads
        // as "" rather than null.
        String txt = "";
        // When the next event is TEXT, nextTag moves past it to the closing tag; otherwise the
        // parser is already on whatever event followed the start tag.
        if (parser.next() == XmlPullParser.TEXT) {
            txt = parser.getText();
            parser.nextTag();
        }
        return txt;
    }
    
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on a start tag; any other position raises IllegalStateException.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts open elements, and text events leave it unchanged. For <a><b/></a> starting
        // at a, depth goes from 1 to 2 at b's start, back to 1 at b's end and to 0 at a's end,
        // leaving the parser on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
    
    /**
     * Matches case-insensitively, so "PHONE_NUMBER" and "phone_number" both return true; the blank
     * lines only group the names, since every listed case falls through to the same return.
     */
    public static boolean isContactField(String name) {
        switch(name.toLowerCase()) {
            case "id":
            case "firstname":
            case "lastname":
            case "firstname_p":
            case "lastname_p":
            case "im_user":
            case "othername":
            case "nametitle":
                
            case "company":
            case "department":
            case "jobtitle":
                
            case "phone_number":
            case "mobile_number":
            case "other_number":
            case "sms_number":
            case "fax":
                
            case "email":
            case "location":
            
            case "recordtype":
            case "recordowner":
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Lowercases first, so unlisted names come back lowercased: "JobTitle" becomes "jobtitle",
     * while "MOBILE_NUMBER" becomes "MobileNumber".
     */
    public static String normalizeFieldName(String name) {
        name = name.toLowerCase();
        switch(name) {
            case "firstname_p":
                return "FirstNamePronunciation";
            case "lastname_p":
                return "LastNamePronunciation";
            case "im_user":
                return "imUser";
            case "phone_number":
                return "PhoneNumber";
            case "mobile_number":
                return "MobileNumber";
            case "other_number":
                return "OtherNumber";
            case "sms_number":
                return "SMSNumber";
            default:
                return name;
        }
    }
}
