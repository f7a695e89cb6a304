/*
 * Holds one corporate contact as seventeen immutable strings that are never null, and lets it move
 * between Android components as a Parcelable. The main constructor rejects null arguments, and the
 * masked constructor and the no-argument constructor replace values with empty strings before
 * reaching it. The nested parser's fromJson builds an instance from a JSON object: absent keys
 * become empty strings, and the id and both pronunciations stay empty. Parceling is delegated to
 * PaperParcelCorporateContact. equals, hashCode and toString cover all seventeen fields, and
 * getDisplayName orders the first and last name by the stored contact sort order.
 */
package com.welsanor.contacts.picker.corporate;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import org.json.JSONException;
import org.json.JSONObject;

import paperparcel.PaperParcel;

import unnamed.ContactSortOptionsFragment;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * The PaperParcel annotation pairs this class with PaperParcelCorporateContact, which provides
 * CREATOR and the body of writeToParcel.
 */
@PaperParcel
public final class CorporateContact implements Parcelable {
    /**
     * Every field is set exactly once in the main constructor. That constructor rejects null, and
     * every other constructor and the parcel creator end in it, so no getter ever returns null.
     */
    private final String firstName;
    private final String lastName;
    private final String otherName;
    private final String nameTitle;
    private final String company;
    private final String department;
    private final String jobTitle;
    private final String phoneNumber;
    private final String mobileNumber;
    private final String otherNumber;
    /**
     * When it comes from fromJson, this is "+" followed by sms1 and then sms2. For example, sms1
     * "44" and sms2 "2071234567" give "+442071234567".
     */
    private final String smsNumber;
    private final String fax;
    private final String email;
    private final String location;
    /**
     * Filled from the constructor parameter named id, and printed under the label "id" by
     * toString. fromJson always leaves it as "".
     */
    private final String contactId;
    /**
     * fromJson also leaves both pronunciations as "". Only the main constructor or a parcel gives
     * them other values.
     */
    private final String firstNamePronunciation;
    private final String lastNamePronunciation;

    /**
     * The single parser instance, called as CorporateContact.Companion.fromJson(json). The marker
     * passed to its constructor is ignored.
     */
    public static final CorporateContact.CorporateContactParser Companion =
            new CorporateContact.CorporateContactParser((DefaultConstructorMarker) null);

    /**
     * This is the same creator object as PaperParcelCorporateContact.CREATOR, so unparceling goes
     * through that class's readFromParcel.
     */
    public static final Parcelable.Creator<CorporateContact> CREATOR = PaperParcelCorporateContact.CREATOR;

    /**
     * get first name of corporate contact
     *
     * @return first name of corporate contact
     */
    public final String getFirstName() {
        return this.firstName;
    }

    /**
     * get last name of corporate contact
     *
     * @return last name of corporate contact
     */
    public final String getLastName() {
        return this.lastName;
    }

    /**
     * get other name of corporate contact
     *
     * @return other name of corporate contact
     */
    public final String getOtherName() {
        return this.otherName;
    }

    /**
     * get name title of corporate contact
     *
     * @return name title of corporate contact
     */
    public final String getNameTitle() {
        return this.nameTitle;
    }

    /**
     * get company of corporate contact
     *
     * @return company of corporate contact
     */
    public final String getCompany() {
        return this.company;
    }

    /**
     * get department of corporate contact
     *
     * @return department of corporate contact
     */
    public final String getDepartment() {
        return this.department;
    }

    /**
     * get job title of corporate contact
     *
     * @return job title of corporate contact
     */
    public final String getJobTitle() {
        return this.jobTitle;
    }

    /**
     * get phone number of corporate contact
     *
     * @return phone number of corporate contact
     */
    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    /**
     * get mobile number of corporate contact
     *
     * @return mobile number of corporate contact
     */
    public final String getMobileNumber() {
        return this.mobileNumber;
    }

    /**
     * get other number of corporate contact
     *
     * @return other number of corporate contact
     */
    public final String getOtherNumber() {
        return this.otherNumber;
    }

    /**
     * get sms number of corporate contact
     *
     * @return sms number of corporate contact
     */
    public final String getSmsNumber() {
        return this.smsNumber;
    }

    /**
     * get fax of corporate contact
     *
     * @return fax of corporate contact
     */
    public final String getFax() {
        return this.fax;
    }

    /**
     * get email of corporate contact
     *
     * @return email of corporate contact
     */
    public final String getEmail() {
        return this.email;
    }

    /**
     * get location of corporate contact
     *
     * @return location of corporate contact
     */
    public final String getLocation() {
        return this.location;
    }

    /**
     * get id of corporate contact
     *
     * @return id of corporate contact
     */
    public final String getContactId() {
        return this.contactId;
    }

    /**
     * get first name pronunciation of corporate contact
     *
     * @return first name pronunciation of corporate contact
     */
    public final String getFirstNamePronunciation() {
        return this.firstNamePronunciation;
    }

    /**
     * get last name pronunciation of corporate contact
     *
     * @return last name pronunciation of corporate contact
     */
    public final String getLastNamePronunciation() {
        return this.lastNamePronunciation;
    }

    /**
     * get display name of corporate contact
     *
     * @param context context
     * @return corporate contact display name
     */
    public final String getDisplayName(Context context) {
        // A sort order of 0 puts the first name first, and any other value puts the last name
        // first. For example, "Ann" and "Lee" give "Ann Lee" or "Lee Ann". Html.fromHtml drops
        // markup and decodes entities, so "O&amp;Neil" shows as "O&Neil".
        Intrinsics.checkParameterIsNotNull(context, "context");
        boolean displayName;
        if (ContactSortOptionsFragment.loadSortOrder(context) == 0) {
            displayName = true;
        } else {
            displayName = false;
        }

        // Each branch below replaces this initial empty string.
        String displayNameString = "";
        // display name with first name first
        if (displayName) {
            displayNameString = Html.fromHtml(firstName + " " + lastName).toString();
        }
        // otherwise display last name first
        else {
            displayNameString = Html.fromHtml(lastName + " " + firstName).toString();
        }
        return displayNameString;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkParameterIsNotNull(dest, "dest");
        // The order in which fields go onto the parcel is fixed by
        // PaperParcelCorporateContact.writeToParcel. dest must not be null.
        PaperParcelCorporateContact.writeToParcel(this, dest, flags);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        // The same instance is equal right away. Otherwise only another CorporateContact whose
        // seventeen fields all match is equal; Intrinsics.areEqual compares them, and two nulls
        // count as a match. Any other type, and null, gives false.
        if (this != other) {
            if (other instanceof CorporateContact) {
                CorporateContact contact = (CorporateContact) other;
                if (Intrinsics.areEqual((Object) this.firstName, (Object) contact.firstName)
                        && Intrinsics.areEqual((Object) this.lastName, (Object) contact.lastName)
                        && Intrinsics.areEqual((Object) this.otherName, (Object) contact.otherName)
                        && Intrinsics.areEqual((Object) this.nameTitle, (Object) contact.nameTitle)
                        && Intrinsics.areEqual((Object) this.company, (Object) contact.company)
                        && Intrinsics.areEqual((Object) this.department, (Object) contact.department)
                        && Intrinsics.areEqual((Object) this.jobTitle, (Object) contact.jobTitle)
                        && Intrinsics.areEqual((Object) this.phoneNumber, (Object) contact.phoneNumber)
                        && Intrinsics.areEqual((Object) this.mobileNumber, (Object) contact.mobileNumber)
                        && Intrinsics.areEqual((Object) this.otherNumber, (Object) contact.otherNumber)
                        && Intrinsics.areEqual((Object) this.smsNumber, (Object) contact.smsNumber)
                        && Intrinsics.areEqual((Object) this.fax, (Object) contact.fax)
                        && Intrinsics.areEqual((Object) this.email, (Object) contact.email)
                        && Intrinsics.areEqual((Object) this.location, (Object) contact.location)
                        && Intrinsics.areEqual((Object) this.contactId, (Object) contact.contactId)
                        && Intrinsics.areEqual((Object) this.firstNamePronunciation, (Object) contact.firstNamePronunciation)
                        && Intrinsics.areEqual((Object) this.lastNamePronunciation, (Object) contact.lastNamePronunciation)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Fields are folded in declaration order as result = (result + h) * 31, where h is 0 for
        // null, and the last field is added without a final multiply. The fields are the same as
        // in equals, so equal contacts have equal hashes. With just two fields "a" (97) and "b"
        // (98), the result would be 97 * 31 + 98 = 3105. int overflow wraps around.
        String value = this.firstName;
        int result = (value != null ? value.hashCode() : 0) * 31;
        value = this.lastName;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.otherName;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.nameTitle;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.company;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.department;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.jobTitle;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.phoneNumber;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.mobileNumber;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.otherNumber;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.smsNumber;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.fax;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.email;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.location;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.contactId;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.firstNamePronunciation;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.lastNamePronunciation;
        return result + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints every field, phone numbers and email included, and labels contactId as "id".
        return "CorporateContact(firstName=" + this.firstName + ", lastName=" + this.lastName + ", otherName=" + this.otherName + ", nameTitle=" + this.nameTitle + ", company=" + this.company + ", department=" + this.department + ", jobTitle=" + this.jobTitle + ", phoneNumber=" + this.phoneNumber + ", mobileNumber=" + this.mobileNumber + ", otherNumber=" + this.otherNumber + ", smsNumber=" + this.smsNumber + ", fax=" + this.fax + ", email=" + this.email + ", location=" + this.location + ", id=" + this.contactId + ", firstNamePronunciation=" + this.firstNamePronunciation + ", lastNamePronunciation=" + this.lastNamePronunciation + ")";
    }

    /**
     * All paths that create an instance end here. Every argument is checked before any field is
     * assigned, so a null argument throws and no partly filled contact is ever created.
     */
    public CorporateContact(String firstName, String lastName,
                            String otherName, String nameTitle,
                            String company, String department,
                            String jobTitle, String phoneNumber,
                            String mobileNumber, String otherNumber,
                            String smsNumber, String fax,
                            String email, String location,
                            String id, String firstNamePronunciation,
                            String lastNamePronunciation) {
        super();
        // checkParameterIsNotNull throws on null, and its message names the parameter.
        Intrinsics.checkParameterIsNotNull(firstName, "firstName");
        Intrinsics.checkParameterIsNotNull(lastName, "lastName");
        Intrinsics.checkParameterIsNotNull(otherName, "otherName");
        Intrinsics.checkParameterIsNotNull(nameTitle, "nameTitle");
        Intrinsics.checkParameterIsNotNull(company, "company");
        Intrinsics.checkParameterIsNotNull(department, "department");
        Intrinsics.checkParameterIsNotNull(jobTitle, "jobTitle");
        Intrinsics.checkParameterIsNotNull(phoneNumber, "phoneNumber");
        Intrinsics.checkParameterIsNotNull(mobileNumber, "mobileNumber");
        Intrinsics.checkParameterIsNotNull(otherNumber, "otherNumber");
        Intrinsics.checkParameterIsNotNull(smsNumber, "smsNumber");
        Intrinsics.checkParameterIsNotNull(fax, "fax");
        Intrinsics.checkParameterIsNotNull(email, "email");
        Intrinsics.checkParameterIsNotNull(location, "location");
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(firstNamePronunciation, "firstNamePronunciation");
        Intrinsics.checkParameterIsNotNull(lastNamePronunciation, "lastNamePronunciation");
        this.firstName = firstName;
        this.lastName = lastName;
        this.otherName = otherName;
        this.nameTitle = nameTitle;
        this.company = company;
        this.department = department;
        this.jobTitle = jobTitle;
        this.phoneNumber = phoneNumber;
        this.mobileNumber = mobileNumber;
        this.otherNumber = otherNumber;
        this.smsNumber = smsNumber;
        this.fax = fax;
        this.email = email;
        this.location = location;
        this.contactId = id;
        this.firstNamePronunciation = firstNamePronunciation;
        this.lastNamePronunciation = lastNamePronunciation;
    }

    // each bit set in mask replaces the matching argument with an empty string
    public CorporateContact(String firstName, String lastName, String otherName, String nameTitle, String company, String department, String jobTitle, String phoneNumber, String mobileNumber, String otherNumber, String smsNumber, String fax, String email, String location, String id, String firstNamePronunciation, String lastNamePronunciation, int mask, DefaultConstructorMarker marker) {
        // Each field has one bit, 1 through 65536, in parameter order. For example, mask 3 sets
        // firstName and lastName to "" and keeps the other arguments. The marker is not used.
        this((mask & 1) != 0 ? "" : firstName,
                (mask & 2) != 0 ? "" : lastName,
                (mask & 4) != 0 ? "" : otherName,
                (mask & 8) != 0 ? "" : nameTitle,
                (mask & 16) != 0 ? "" : company,
                (mask & 32) != 0 ? "" : department,
                (mask & 64) != 0 ? "" : jobTitle,
                (mask & 128) != 0 ? "" : phoneNumber,
                (mask & 256) != 0 ? "" : mobileNumber,
                (mask & 512) != 0 ? "" : otherNumber,
                (mask & 1024) != 0 ? "" : smsNumber,
                (mask & 2048) != 0 ? "" : fax,
                (mask & 4096) != 0 ? "" : email,
                (mask & 8192) != 0 ? "" : location,
                (mask & 16384) != 0 ? "" : id,
                (32768 & mask) != 0 ? "" : firstNamePronunciation,
                (mask & 65536) != 0 ? "" : lastNamePronunciation);
    }

    public CorporateContact() {
        // 131071 is 2^17 - 1, which sets all seventeen bits. Every null here is therefore replaced
        // by "", the null checks pass, and the result is a contact whose fields are all empty.
        this((String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, 131071, (DefaultConstructorMarker) null);
    }

    /**
     * Holds no state. Its only job is fromJson, so the one shared instance can be used anywhere.
     */
    public static final class CorporateContactParser {
        private CorporateContactParser() {
        }

        public CorporateContactParser(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * For each listed key that is present, the string is copied; absent keys keep "". Keys are
         * matched exactly as written: "jobTitle" is camel case, while "phone_number" uses
         * underscores. A JSONException from getString is passed on to the caller.
         */
        public final CorporateContact fromJson(JSONObject jsonObject) throws JSONException {
            Intrinsics.checkParameterIsNotNull(jsonObject, "jsonObject");
            String firstName = "";
            String lastName = "";
            String otherName = "";
            String nameTitle = "";
            String company = "";
            String department = "";
            String jobTitle = "";
            String phoneNumber = "";
            String mobileNumber = "";
            String otherNumber = "";
            String smsNumber = "";
            String fax = "";
            String email = "";
            String location = "";
            // The "+" is added only when sms1 is present. If only sms2 is present, smsNumber is
            // sms2 unchanged, so "123" stays "123". If neither is present, it stays "".
            String smsPlus = "+";
            if (jsonObject.has("firstname")) {
                firstName = jsonObject.getString("firstname");
            }

            if (jsonObject.has("lastname")) {
                lastName = jsonObject.getString("lastname");
            }

            if (jsonObject.has("othername")) {
                otherName = jsonObject.getString("othername");
            }

            if (jsonObject.has("nametitle")) {
                nameTitle = jsonObject.getString("nametitle");
            }

            if (jsonObject.has("company")) {
                company = jsonObject.getString("company");
            }

            if (jsonObject.has("department")) {
                department = jsonObject.getString("department");
            }

            if (jsonObject.has("jobTitle")) {
                jobTitle = jsonObject.getString("jobTitle");
            }

            if (jsonObject.has("phone_number")) {
                phoneNumber = jsonObject.getString("phone_number");
            }

            if (jsonObject.has("mobile_number")) {
                mobileNumber = jsonObject.getString("mobile_number");
            }

            if (jsonObject.has("other_number")) {
                otherNumber = jsonObject.getString("other_number");
            }

            if (jsonObject.has("sms1")) {
                smsNumber =  smsPlus + jsonObject.getString("sms1");
            }

            if (jsonObject.has("sms2")) {
                // sms2 is appended to whatever is already in smsNumber: "+" plus sms1, or "" if
                // sms1 is missing.
                smsNumber += jsonObject.getString("sms2");
            }

            if (jsonObject.has("fax")) {
                fax = jsonObject.getString("fax");
            }

            if (jsonObject.has("email")) {
                email = jsonObject.getString("email");
            }

            if (jsonObject.has("location")) {
                location = jsonObject.getString("location");
            }

            // These checks run before construction. The constructor then checks all seventeen
            // values again, smsNumber included.
            Intrinsics.checkExpressionValueIsNotNull(firstName, "firstName");
            Intrinsics.checkExpressionValueIsNotNull(lastName, "lastName");
            Intrinsics.checkExpressionValueIsNotNull(otherName, "otherName");
            Intrinsics.checkExpressionValueIsNotNull(nameTitle, "nameTitle");
            Intrinsics.checkExpressionValueIsNotNull(company, "company");
            Intrinsics.checkExpressionValueIsNotNull(department, "department");
            Intrinsics.checkExpressionValueIsNotNull(jobTitle, "jobTitle");
            Intrinsics.checkExpressionValueIsNotNull(phoneNumber, "phoneNumber");
            Intrinsics.checkExpressionValueIsNotNull(mobileNumber, "mobileNumber");
            Intrinsics.checkExpressionValueIsNotNull(otherNumber, "otherNumber");
            Intrinsics.checkExpressionValueIsNotNull(fax, "fax");
            Intrinsics.checkExpressionValueIsNotNull(email, "email");
            Intrinsics.checkExpressionValueIsNotNull(location, "location");
            // The id and both pronunciations are always "" here, because no JSON key is read for
            // them.
            return new CorporateContact(firstName, lastName, otherName,
                    nameTitle, company, department, jobTitle, phoneNumber, mobileNumber,
                    otherNumber, smsNumber, fax, email, location,
                    "", "", "");
        }
    }
}
