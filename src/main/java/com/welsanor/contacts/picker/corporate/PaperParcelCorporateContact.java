/*
 * Reads and writes CorporateContact on an Android Parcel as seventeen strings in one fixed order.
 * CorporateContact's CREATOR and writeToParcel both delegate here. writeToParcel writes the fields
 * through the getters, and readFromParcel reads them back in the same order and passes them to the
 * main constructor. The two lists must stay in step: adding, removing or moving a field on only
 * one side shifts every later value into the wrong field.
 */
package com.welsanor.contacts.picker.corporate;

import android.os.Parcel;
import android.os.Parcelable;

import paperparcel.ParcelAdapters;

final class PaperParcelCorporateContact {
    /**
     * The creator the platform uses to rebuild a contact from a parcel; CorporateContact.CREATOR
     * points here.
     */
    static final Parcelable.Creator<CorporateContact> CREATOR = new Parcelable.Creator<CorporateContact>() {
        @Override
        public CorporateContact createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        // Reads strictly in write order. If any string read here is null, the main constructor's
        // null check throws.
        public CorporateContact readFromParcel(Parcel in) {
            String firstName = ParcelAdapters.stringAdapter.readFrom(in);
            String lastName = ParcelAdapters.stringAdapter.readFrom(in);
            String otherName = ParcelAdapters.stringAdapter.readFrom(in);
            String nameTitle = ParcelAdapters.stringAdapter.readFrom(in);
            String company = ParcelAdapters.stringAdapter.readFrom(in);
            String department = ParcelAdapters.stringAdapter.readFrom(in);
            String jobTitle = ParcelAdapters.stringAdapter.readFrom(in);
            String phoneNumber = ParcelAdapters.stringAdapter.readFrom(in);
            String mobileNumber = ParcelAdapters.stringAdapter.readFrom(in);
            String otherNumber = ParcelAdapters.stringAdapter.readFrom(in);
            String smsNumber = ParcelAdapters.stringAdapter.readFrom(in);
            String fax = ParcelAdapters.stringAdapter.readFrom(in);
            String email = ParcelAdapters.stringAdapter.readFrom(in);
            String location = ParcelAdapters.stringAdapter.readFrom(in);
            String id = ParcelAdapters.stringAdapter.readFrom(in);
            String firstNamePronunciation = ParcelAdapters.stringAdapter.readFrom(in);
            String lastNamePronunciation = ParcelAdapters.stringAdapter.readFrom(in);
            return new CorporateContact(
                    firstName, lastName, otherName,
                    nameTitle, company, department,
                    jobTitle, phoneNumber, mobileNumber,
                    otherNumber, smsNumber, fax,
                    email, location, id, firstNamePronunciation,
                    lastNamePronunciation);
        }

        @Override
        public CorporateContact[] newArray(int size) {
            // Returns an array of the requested size whose entries are all null, as
            // Parcelable.Creator requires.
            return new CorporateContact[size];
        }
    };

    /**
     * The private constructor means the class is never instantiated; only its static members are
     * used.
     */
    private PaperParcelCorporateContact() {
    }

    /**
     * Writes one string per field through the getters. contactId goes in 15th place, between
     * location and the first-name pronunciation, which matches where readFromParcel reads id.
     */
    static void writeToParcel(CorporateContact contact, Parcel out, int flags) {
        ParcelAdapters.stringAdapter.writeTo(contact.getFirstName(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getLastName(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getOtherName(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getNameTitle(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getCompany(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getDepartment(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getJobTitle(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getPhoneNumber(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getMobileNumber(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getOtherNumber(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getSmsNumber(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getFax(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getEmail(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getLocation(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getContactId(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getFirstNamePronunciation(), out, flags);
        ParcelAdapters.stringAdapter.writeTo(contact.getLastNamePronunciation(), out, flags);
    }
}
