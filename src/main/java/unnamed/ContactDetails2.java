/*
 * Holds one contact's name, phone, address, work, web and other details as plain strings, plus a
 * section-header letter and a display name built by toString. Nothing is validated or required,
 * and setters store whatever they receive, including null. Most getters turn a null field into an
 * empty string. The first name, last name, photo URI and section header getters return the stored
 * value as is, so callers must still null-check those four.
 */
package unnamed;

public class ContactDetails2 {
    private String lastName;
    private String firstName;
    private String phone;
    private String email;
    private String street;
    private String city;
    private String region;
    private String postalCode;
    private String country;
    private String company;
    private String jobTitle;
    private String note;
    private String website;
    private String birthday;
    private String photoUri;
    private String nickname;
    private String sipAddress;
    private String ringtone;
    private String groupName;

    /**
     * No field is set here, so every field starts null until its setter runs.
     */
    public ContactDetails2() {
        // Пустой конструктор
    }

    // Геттеры и сеттеры
    public String getFirstName() {
        // Unlike most getters here, this can return null; toString is the null-safe way to get a
        // printable name.
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        // Same rule as getFirstName: the raw field is returned, null included.
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        // A null phone comes back as "", so callers can't tell an unset phone from one set to an
        // empty string.
        return phone != null ? phone : "";
    }

    public void setPhone(String phone) {
        // Null is accepted here and later reads back as "".
        this.phone = phone;
    }

    public String getEmail() {
        return email != null ? email : "";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStreet() {
        return street != null ? street : "";
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city != null ? city : "";
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region != null ? region : "";
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostalCode() {
        return postalCode != null ? postalCode : "";
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country != null ? country : "";
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCompany() {
        return company != null ? company : "";
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getJobTitle() {
        return jobTitle != null ? jobTitle : "";
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note != null ? note : "";
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getWebsite() {
        return website != null ? website : "";
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getBirthday() {
        return birthday != null ? birthday : "";
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getPhotoUri() {
        // There is no empty-string fallback here, so a missing photo reaches the caller as null
        // and can be tested with a null check.
        return photoUri;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname != null ? nickname : "";
    }

    public void setSipAddress(String sipAddress) {
        this.sipAddress = sipAddress;
    }

    public String getSipAddress() {
        return sipAddress != null ? sipAddress : "";
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public String getRingtone() {
        return ringtone != null ? ringtone : "";
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName != null ? groupName : "";
    }

    /** The letter heading this contact's section of the sorted list, or null inside a section. */
    private String sectionHeader;

    public String getSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(String sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    /** The name the list shows and sorts by: first and last name. */
    @Override
    public String toString() {
        // Null parts count as empty before joining, and trim then removes the spare space. For
        // example, a null first name and last name "Smith" give " Smith", trimmed to "Smith"; both
        // null give "".
        String first = firstName != null ? firstName : "";
        String last = lastName != null ? lastName : "";
        return (first + " " + last).trim();
    }
}
