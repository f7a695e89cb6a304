package unnamed;

/**
 * A plain record of contact-like fields. The legacy settings screens reuse it for rows that are
 * not people: a schedule entry keeps its start and end time in firstName and lastName, the status
 * text in company, the status id in phone and the time slot id or override label in email.
 */
public class ContactDetails {
    public String firstName;
    public String lastName;
    public String company;
    public String phone;
    public String email;

    public ContactDetails() {
    }

    @Override
    public String toString() {
        return firstName + " - " + lastName + " " + company;
    }
}
